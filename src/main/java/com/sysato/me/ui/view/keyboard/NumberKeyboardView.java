/*
 * Builds the whole keyboard in code from KEYS as four equal-height rows of three equal-width keys,
 * storing each key's label as its tag so that onClick can tell the keys apart. setStyle decides
 * whether the bottom-left key works as a decimal point. The view passed to setEditText decides
 * whether keys edit text directly or are sent as key events.
 */
package com.sysato.me.ui.view.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 应用内数字键盘: 1-9, 0, 删除, 以及 DOUBLE 样式下的小数点. Keys go to the view given by setEditText: an
 * EditText gets the text edited at its cursor, any other view (PaymentPasswordInputView) the key events.
 */
public class NumberKeyboardView extends LinearLayout implements View.OnClickListener {

    public enum KeyboardStyle {
        INT, DOUBLE
    }

    /**
     * This string is both the label and the tag of the delete key, and onClick compares tags
     * against it.
     */
    private static final String DELETE = "删除";
    private static final String[][] KEYS = {
            {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {".", "0", DELETE}};

    private View target;
    private KeyboardStyle style = KeyboardStyle.INT;
    /**
     * Found while the keys are built, and it must exist before setStyle runs at the end of the
     * constructor.
     */
    private TextView dotKey;

    public NumberKeyboardView(Context context) {
        this(context, null);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.parseColor("#D2D5DB"));
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (String key : row) {
                TextView button = new TextView(context);
                button.setText(key);
                button.setTag(key);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(22);
                button.setTextColor(Color.BLACK);
                button.setBackgroundColor(DELETE.equals(key) || ".".equals(key) ? Color.parseColor("#E8E9EC") : Color.WHITE);
                button.setOnClickListener(this);
                // Width 0 with weight 1 splits each row evenly, and the 1-pixel margins let the
                // gray background show between keys.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(1, 1, 1, 1);
                line.addView(button, lp);
                if (".".equals(key)) {
                    dotKey = button;
                }
            }
            addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        setStyle(KeyboardStyle.INT);
    }

    public void setEditText(View target) {
        this.target = target;
    }

    public void setStyle(KeyboardStyle style) {
        this.style = style;
        // In INT style the key is blank and disabled, and onClick ignores it as well.
        dotKey.setText(style == KeyboardStyle.DOUBLE ? "." : "");
        dotKey.setEnabled(style == KeyboardStyle.DOUBLE);
    }

    @Override
    public void onClick(View view) {
        String key = (String) view.getTag();
        // With no target, every key does nothing.
        if (target == null || (".".equals(key) && style != KeyboardStyle.DOUBLE)) {
            return;
        }
        if (target instanceof EditText) {
            EditText edit = (EditText) target;
            Editable text = edit.getText();
            // The selection ends are put in order and clamped at 0, because they can be reversed,
            // or -1 when the field has no cursor.
            int start = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
            int end = Math.max(0, Math.max(edit.getSelectionStart(), edit.getSelectionEnd()));
            if (DELETE.equals(key)) {
                // Delete removes a selected range, or else the one character before the cursor.
                // With text 12345 and the cursor at 3 it removes the 3, leaving 1245; at position
                // 0 nothing changes.
                if (end > start) {
                    text.delete(start, end);
                } else if (start > 0) {
                    text.delete(start - 1, start);
                }
            } else {
                text.replace(start, end, key);
            }
        } else {
            int code = DELETE.equals(key) ? KeyEvent.KEYCODE_DEL
                    : ".".equals(key) ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + (key.charAt(0) - '0');
            target.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }
}
