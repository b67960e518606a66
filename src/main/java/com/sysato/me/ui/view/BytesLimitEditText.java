/*
 * Limits an EditText by UTF-8 byte count rather than character count. It also stops a scrolling
 * parent from taking move gestures when the field already had focus at touch-down. The watcher
 * records the old text and the replaced range in beforeTextChanged, then the new text and the
 * inserted range in onTextChanged. In afterTextChanged it trims only the inserted part so the
 * total fits, rewrites the text and places the cursor after the kept insertion.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

public class BytesLimitEditText extends EditText {

    private ByteLimitWatcher byteWatcher;
    private final int defaultMaxBytes = 99999;
    private Boolean focusOnDown;
    private ViewParent parentView;

    private int maxBytes = defaultMaxBytes;

    public BytesLimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The watcher starts with the default limit of 99999 bytes. setMaxBytes passes a new value
        // straight through, without the constructor's lower bound of 1.
        byteWatcher = new ByteLimitWatcher(this, maxBytes);
        addTextChangedListener(byteWatcher);
    }

    public BytesLimitEditText(Context context) {
        this(context, null, 0);
    }


    public BytesLimitEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.editTextStyle);
    }

    public void setMaxBytes(int maxBytes) {
        this.maxBytes = maxBytes;
        byteWatcher.setLimit(this.maxBytes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        parentView = this.getParent();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is sampled only once per gesture, at the first down event, and cleared
                // again on up.
                if (focusOnDown == null)
                    focusOnDown = this.hasFocus();
                break;
            case MotionEvent.ACTION_MOVE:
                if (parentView != null) {
                    // If the field had focus at touch-down, the parent is told not to intercept,
                    // so drags act on the text and not on the container.
                    if (focusOnDown) {
                        parentView.requestDisallowInterceptTouchEvent(true);
                    } else {
                        parentView.requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                focusOnDown = null;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The class is static and holds the field through a WeakReference, so the watcher keeps no
     * strong link back to the view.
     */
    static class ByteLimitWatcher implements TextWatcher {
        private final Charset utf8 = Charset.forName("UTF-8");
        private String removedText;
        private String insertedText;
        private String oldText;
        private String newText;
        private int editStart;
        private WeakReference<EditText> textRef;
        private int limit;

        public ByteLimitWatcher(EditText textView, int maxBytes) {
            if (textView != null)
                textRef = new WeakReference<EditText>(textView);
            // Limits of 1 or less are raised to 1.
            if (maxBytes <= 1)
                limit = 1;
            else
                limit = maxBytes;
        }

        public void setLimit(int newLimit) {
            limit = newLimit;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            newText = charSequence.toString();

            // insertedText is the span of the new text that replaced the old range, starting at
            // start and count characters long.
            if (count != 0)
                insertedText = charSequence.subSequence(start, start + count).toString();
            else
                insertedText = "";
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                      int after) {
            editStart = start;
            oldText = charSequence.toString();

            if (count != 0)
                removedText = charSequence.subSequence(start, start + count).toString();
            else
                removedText = "";
        }

        @Override
        public void afterTextChanged(Editable editable) {
            applyLimit();
        }

        private void applyLimit() {
            int insertedTextByteNum = byteCount(insertedText);
            int removedTextByteNum = byteCount(removedText);

            String finalText = newText;
            String cutData = "";
            String firstPart = newText;

            EditText textView = textRef.get();

            if (textView != null && newText != null) {
                // Trimming runs when the edit adds more bytes than it removed, or when the
                // insertion alone exceeds the limit. For example, with limit 10 and 8 bytes
                // already present, typing a 3-byte character inserts 3 > 0 removed bytes, so it
                // goes through truncateToLimit.
                if (insertedTextByteNum > removedTextByteNum || insertedTextByteNum > limit) {
                    firstPart = newText.substring(0, editStart);
                    cutData = truncateToLimit();
                    // secondPart is everything after the inserted range, kept unchanged.
                    String secondPart = newText.substring(editStart + insertedText.length());
                    finalText = new StringBuilder(firstPart).append(cutData).append(secondPart).
                            toString();
                }

                // setText re-enters the watcher with the whole text as the insertion. Because that
                // text now fits the limit, truncateToLimit returns it unchanged and no further
                // setText happens.
                if (finalText != null && !finalText.equals(newText)) {
                    textView.setText(finalText);
                    // The cursor goes right after the kept part of the insertion.
                    int newPosition = firstPart.length() + cutData.length();
                    textView.setSelection(newPosition);
                }
            }
        }

        private String truncateToLimit() {
            String tailData = insertedText;

            // If the whole new text fits the limit, the insertion is kept as is.
            if (limit - byteCount(newText) >= 0)
                tailData = insertedText;
            else {
                // The allowance is the limit minus the bytes that survive around the edit. For
                // example, limit 10, 8 old bytes and 0 removed gives 2 bytes.
                int allowByteLen = Math.max(0, limit - (byteCount(oldText) - byteCount(removedText)));
                byte[] rawBytes = encodeUtf8(insertedText);
                // Up to allowance + 2 bytes of the insertion are decoded, which can end in a
                // partial character. The loop then drops characters until the result fits. For
                // example, inserting a 6-byte, two-character string with an allowance of 2 decodes
                // 4 bytes, and the loop drops characters down to "". The loop always removes at
                // least one character before testing.
                byte[] bkBuf = new byte[allowByteLen + 2];
                int bytesCount = (allowByteLen + 2) >= byteCount(insertedText) ?
                        byteCount(insertedText) : allowByteLen + 2;
                System.arraycopy(rawBytes, 0, bkBuf, 0, bytesCount);
                tailData = new String(bkBuf, utf8);

                do {
                    if (tailData.length() == 1)
                        tailData = "";
                    else
                        tailData = tailData.substring(0, tailData.length() - 1);
                } while (byteCount(tailData) > allowByteLen);
            }

            return tailData;
        }

        private byte[] encodeUtf8(String string) {
            // Null or empty strings count as 0 bytes; encodeUtf8 returns null for them.
            return !TextUtils.isEmpty(string) ? string.getBytes(utf8) : null;
        }

        private int byteCount(String string) {
            return !TextUtils.isEmpty(string) ? encodeUtf8(string).length : 0;
        }
    }
}
