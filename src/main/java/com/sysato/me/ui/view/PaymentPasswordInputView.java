/*
 * A digit-only PIN entry row. It keeps typed digits in passwordBuilder and shows one masked cell
 * per expected digit, separated by dividers. It calls OnPasswordCompleteListener when the count
 * reaches passwordLength. onKeyDown is the input path: delete removes the last digit, digits are
 * appended until the row is full, and other keys go to LinearLayout. refreshDots rebuilds the
 * cells for the current length, and updateDots copies the typed digits into them.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付密码输入控件.
 */
public class PaymentPasswordInputView extends LinearLayout {

    /* members */
    private int passwordLength = 6;
    /**
     * setPasswordCount does not clear it, so digits typed before a length change are kept.
     */
    private StringBuilder passwordBuilder = new StringBuilder();
    private OnPasswordCompleteListener inputListener;
    private List<TextView> dotViews = new ArrayList<TextView>();


    /**
     * 设置密码输入结束后的事件监听.
     */
    public void setInputListener(OnPasswordCompleteListener l) {

        inputListener = l;
    }


    /**
     * 设置密码长度.
     */
    public void setPasswordCount(int num) {

        // The cells are rebuilt for the new length; a length of 4 gives 4 cells and 3 dividers.
        passwordLength = num;
        refreshDots();
    }


    /**
     * 获取输入的密码.
     */
    public String getPassword() {

        return passwordBuilder.toString();
    }


    /* override public methods */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        boolean result = true;

        // Delete with nothing typed falls through to the final branch and is handled by
        // LinearLayout.
        if (keyCode == KeyEvent.KEYCODE_DEL && passwordBuilder.length() > 0) {

            passwordBuilder.deleteCharAt(passwordBuilder.length() - 1);
            updateDots();

        /* 0-9 digits */
        } else if ( (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) ||
                (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ) {

            // Once full, further digits go to the superclass and are not appended, so the listener
            // fires only as the last digit arrives.
            if (passwordBuilder.length() >= passwordLength) {

                result = super.onKeyDown(keyCode, keyEvent);

            } else {

                // Appends the key's display label character rather than mapping the key code to a
                // digit.
                passwordBuilder.append(keyEvent.getDisplayLabel());
                updateDots();

                // With the default length of 6, the listener fires when the sixth digit is typed.
                if (passwordBuilder.length() == passwordLength && inputListener != null) {

                    inputListener.onPasswordComplete();
                }
            }

        } else {

            result = super.onKeyDown(keyCode, keyEvent);
        }

        return result;
    }


    /* Constructor */
    public PaymentPasswordInputView(Context context) {
        this(context, null);
    }


    public PaymentPasswordInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public PaymentPasswordInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();

        this.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_search_editview_bg));
    }


    private void init() {

        setOrientation(HORIZONTAL);
        refreshDots();
    }


    private void refreshDots() {

        // Removes the dividers as well as the cells, then adds a divider between each pair of
        // cells.
        removeAllViews();
        dotViews.clear();

        for (int i = 0; i < passwordLength; i++) {

            TextView view = createDotView();
            dotViews.add(view);

            addView(view);

            if (i < passwordLength - 1) {

                addView(createDivider());
            }
        }
    }


    private void updateDots() {

        String str = getPassword();
        int i = 0;

        for (final TextView view : dotViews) {

            // With "12" typed and 6 cells, cells 0 and 1 get '1' and '2' (shown masked), and the
            // other four are cleared.
            if (i < str.length()) {

                view.setText(str.subSequence(i, i + 1));

            } else {

                // Clearing is posted to the view's message queue, while filled cells are set
                // immediately.
                view.post(new Runnable() {

                    public void run() {

                        view.setText(null);
                        view.invalidate();
                    }
                });
            }

            i++;
        }
    }

    private TextView createDotView() {

        TextView view = new TextView(getContext());

        // Masks each cell's character as a password dot.
        view.setTransformationMethod(PasswordTransformationMethod.getInstance());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

        LayoutParams params = createDotParams();
        view.setLayoutParams(params);

        return view;
    }

    private LinearLayout.LayoutParams createDotParams() {

        // A width of 0 with weight 1 makes all cells share the row width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        return params;
    }

    private View createDivider() {

        View view = new View(getContext());

        view.setBackgroundColor(getResources().getColor(R.color.list_divider));
        // Each divider is as wide as list_divider_height and as tall as the row.
        view.setLayoutParams(new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.list_divider_height),
                LayoutParams.MATCH_PARENT));

        return view;
    }


    /**
     * 密码输入结束后的监听接口器.
     */
    public static interface OnPasswordCompleteListener {

        /**
         * 输入结束后的回调函数.
         */
        public void onPasswordComplete();
    }
}
