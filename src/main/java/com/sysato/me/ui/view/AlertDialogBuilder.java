/*
 * A modal dialog with an optional icon, title and message, plus either a cancel icon, a left/right
 * button pair or a single button, set up through chained setters that may be called before or
 * after it is shown. Each setter stores its value in a field and updates the matching view only
 * once the views exist. onCreate inflates the layout, looks up the views and replays every stored
 * value through the same setters. The button row layout is worked out from all three button texts
 * together, and every click goes through one onClick that calls the matching listener with the
 * dialog.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class AlertDialogBuilder extends Dialog implements View.OnClickListener {

    /**
     * Callback for a button press; it receives the dialog itself so the handler can dismiss it or
     * read its state.
     */
    public interface OnDialogClickListener
    {
        public void onClick(Dialog dialog);
    }

    /**
     * Values set before the dialog is created live only in these fields until onCreate pushes them
     * into the views.
     */
    private String title;
    private String content;
    private String leftText;
    private String rightText;
    private String signalText;
    private OnDialogClickListener leftListener;
    private OnDialogClickListener rightListener;
    private OnDialogClickListener signalListener;
    /**
     * View references stay null until findCommonViews runs, and each setter checks for null before
     * touching them.
     */
    private ImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private TextView leftButton;
    private TextView rightButton;
    private TextView signalButton;
    private View buttonsLayout;
    private View doubleButtonsLayout;
    private ImageView cancelButton;
    private Drawable iconDrawable;

    /**
     * The window takes the alert_dialog style from the app's resources.
     */
    public AlertDialogBuilder(Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findCommonViews, since the lookups search the content
        // view. The setters that follow re-apply values given before show, which had no view to
        // land in until now.
        setContentView(R.layout.dialog_warning);
        findCommonViews();
        setTitleText(title);
        setContent(content);
        setLeftText(leftText);
        setRightText(rightText);
        setSignalText(signalText);
        setIconDrawable(iconDrawable);
    }

    /**
     * Registers this dialog as the click listener for the cancel icon and all three buttons, so
     * onClick can tell them apart by view id.
     */
    private void findCommonViews() {
        cancelButton = (ImageView)findViewById(R.id.iv_warning_dialog_cancle);
        cancelButton.setOnClickListener(this);
        iconView = (ImageView)findViewById(R.id.iv_warning_dialog_icon);
        titleView = (TextView)findViewById(R.id.tv_warning_dialog_title);
        contentView = (TextView)findViewById(R.id.tv_warning_dialog_content);
        buttonsLayout = findViewById(R.id.ll_warning_dialog_btns);
        doubleButtonsLayout = findViewById(R.id.ll_warning_double_btns);
        leftButton = (TextView)findViewById(R.id.tv_warning_left_btn);
        leftButton.setOnClickListener(this);
        rightButton = (TextView)findViewById(R.id.tv_warning_right_btn);
        rightButton.setOnClickListener(this);
        signalButton = (TextView)findViewById(R.id.tv_warning_signal_btn);
        signalButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The cancel icon only dismisses. The left and right buttons call their listener but leave
        // the dialog open, so that listener must dismiss it if needed. The single button calls its
        // listener, if one is set, and then always dismisses.
        switch (view.getId()) {
            case R.id.iv_warning_dialog_cancle:
                dismiss();
                break;
            case R.id.tv_warning_left_btn:
                if(leftListener != null) {
                    leftListener.onClick(this);
                }
                break;
            case R.id.tv_warning_right_btn:
                if(rightListener != null) {
                    rightListener.onClick(this);
                }
                break;
            case R.id.tv_warning_signal_btn:
                if(signalListener != null) {
                    signalListener.onClick(this);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * A null drawable hides the icon view entirely instead of showing an empty slot.
     */
    public AlertDialogBuilder setIconDrawable(Drawable drawable) {
        iconDrawable = drawable;
        if(iconView != null) {
            if(iconDrawable == null) {
                iconView.setVisibility(View.GONE);
            }
            else {
                iconView.setImageDrawable(iconDrawable);
                iconView.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }

    public AlertDialogBuilder setTitleText(String title) {
        this.title = title;
        if(titleView != null) {
            titleView.setText(this.title);
            // A null or empty title hides the title view, so the layout closes up around it.
            titleView.setVisibility(TextUtils.isEmpty(this.title) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public AlertDialogBuilder setContent(String content) {
        this.content = content;
        if(contentView != null) {
            contentView.setText(this.content);
            contentView.setVisibility(TextUtils.isEmpty(this.content) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    /**
     * An empty left label hides just that button, and then the whole button row is worked out
     * again.
     */
    public AlertDialogBuilder setLeftText(String leftText) {
        this.leftText = leftText;
        if(leftButton != null) {
            leftButton.setVisibility(TextUtils.isEmpty(this.leftText)?View.GONE:View.VISIBLE);
            leftButton.setText(this.leftText);
            updateButtonVisibility();
        }
        return this;
    }

    public AlertDialogBuilder setLeftListener(OnDialogClickListener listener) {
        this.leftListener = listener;
        return this;
    }

    public AlertDialogBuilder setRightText(String rightText) {
        this.rightText = rightText;
        if(rightButton != null) {
            rightButton.setText(this.rightText);
            updateButtonVisibility();
        }
        return this;
    }

    public AlertDialogBuilder setRightListener(OnDialogClickListener listener) {
        this.rightListener = listener;
        return this;
    }

    /**
     * A non-empty label here switches the row to single-button mode, whatever the left and right
     * labels are.
     */
    public AlertDialogBuilder setSignalText(String signalText) {
        this.signalText = signalText;
        if(signalButton != null) {
            signalButton.setText(this.signalText);
            updateButtonVisibility();
        }
        return this;
    }

    public AlertDialogBuilder setSignalListener(OnDialogClickListener listener) {
        this.signalListener = listener;
        return this;
    }

    /**
     * Chooses among three layouts. Example: left "Cancel", right "OK" and an empty signal text
     * give the button pair with the cancel icon hidden; a signal text of "Got it" shows only the
     * single button; all three empty hides the row and shows the cancel icon so the dialog can
     * still be closed. It uses view fields without null checks, so it is only reached from setters
     * whose view null check has passed.
     */
    private void updateButtonVisibility() {
        if(TextUtils.isEmpty(leftText) && TextUtils.isEmpty(rightText) && TextUtils.isEmpty(signalText)) {
            buttonsLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }
        else {

            buttonsLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(signalText)) {
                doubleButtonsLayout.setVisibility(View.GONE);
                signalButton.setVisibility(View.VISIBLE);
            }
            else {
                doubleButtonsLayout.setVisibility(View.VISIBLE);
                signalButton.setVisibility(View.GONE);
            }
        }
    }
}
