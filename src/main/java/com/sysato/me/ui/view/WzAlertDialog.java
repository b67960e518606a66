/*
 * Builds and shows an alert dialog with a title, a message or a custom middle view, and either two
 * side buttons or one center button. WzAlertDialogBuilder records settings in AlertParams;
 * create() constructs the dialog and apply() pushes every setting through the dialog's setters.
 * The dialog inflates its layout in the constructor, so those setters work before the dialog is
 * shown. All three buttons share one click handler, which calls the matching AlertButtonListener
 * or, when none is set, dismisses the dialog.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class WzAlertDialog extends Dialog implements View.OnClickListener {
    
    /**
     * Receives the dialog and the clicked button. The dialog stays open unless the listener
     * dismisses it.
     */
    public interface AlertButtonListener {
        
        public void onClick(Dialog dialog, View contentView);
    }
    
    /**
     * Holder for builder settings; the defaults give a visible title, two buttons and a dialog
     * that cannot be cancelled.
     */
    private static class AlertParams {
        
        public boolean titleHidden = false;
        
        public boolean singleButtonMode = false;
        
        public boolean cancelable = false;
        
        // Base alert parameters.
        public String title = null;
        
        public String message = null;
        
        public View contentView = null;
        
        /** The title text size. No changes if null. */
        public Float textSize = null;
        
        /** The title text color. No changes if null. */
        public Integer textColor = null;
        
        /** Whether to bold the text. No changes if null. */
        public Boolean textBold = null;
        
        // Left button.
        public String leftText = null;
        
        public AlertButtonListener leftListener = null;
        
        // Right button.
        public String rightText = null;
        
        public AlertButtonListener rightListener = null;
        
        // Center button.
        public String centerText = null;
        
        public AlertButtonListener centerListener = null;
        
        /**
         * Every field is applied, nulls included. setMessage runs before setMiddleView so that a
         * content view can then hide the message. Title styling comes last and is skipped for each
         * field that is null.
         */
        public void apply(WzAlertDialog dialog) {
            
            dialog.setCancelable(cancelable);
            dialog.setTitleHidden(titleHidden);
            dialog.setSingleButtonMode(singleButtonMode);
            
            // Base alert parameters.
            dialog.setTitle(title);
            dialog.setMessage(message);
            
            dialog.setLeftText(leftText);
            dialog.setLeftListener(leftListener);
            dialog.setRightText(rightText);
            dialog.setRightListener(rightListener);
            dialog.setCenterText(centerText);
            dialog.setCenterListener(centerListener);
            
            dialog.setMiddleView(contentView);
            
            dialog.setTitleTextSize(textSize);
            dialog.setTitleColor(textColor);
            dialog.setTitleBold(textBold);
        }
    }
    
    /**
     * Fluent builder in which each setter returns this for chaining. The Res variants resolve
     * their strings through the builder's context at call time.
     */
    public static class WzAlertDialogBuilder {
        
        private AlertParams params;
        
        private Context context;
        
        public WzAlertDialogBuilder(Context context) {
            params = new AlertParams();
            this.context = context;
        }
        
        public WzAlertDialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }
        
        public WzAlertDialogBuilder setTitleHidden(boolean titleHidden) {
            params.titleHidden = titleHidden;
            return this;
        }
        
        public WzAlertDialogBuilder setSingleButtonMode(boolean singleButtonMode) {
            params.singleButtonMode = singleButtonMode;
            return this;
        }
        
        public WzAlertDialogBuilder setTitle(String title) {
            params.title = title;
            return this;
        }
        
        public WzAlertDialogBuilder setTitleRes(int resId) {
            return setTitle(context.getString(resId));
        }
        
        public WzAlertDialogBuilder setMessage(String message) {
            params.message = message;
            return this;
        }
        
        public WzAlertDialogBuilder setLeftButton(String text, AlertButtonListener listener) {
            params.leftText = text;
            params.leftListener = listener;
            return this;
        }
        
        public WzAlertDialogBuilder setLeftButtonRes(int resId, AlertButtonListener listener) {
            return setLeftButton(context.getString(resId), listener);
        }
        
        public WzAlertDialogBuilder setRightButton(String text, AlertButtonListener listener) {
            params.rightText = text;
            params.rightListener = listener;
            return this;
        }
        
        public WzAlertDialogBuilder setRightButtonRes(int resId, AlertButtonListener listener) {
            return setRightButton(context.getString(resId), listener);
        }
        
        public WzAlertDialogBuilder setCenterButton(String text, AlertButtonListener listener) {
            params.centerText = text;
            params.centerListener = listener;
            return this;
        }
        
        public WzAlertDialogBuilder setCenterButtonRes(int resId, AlertButtonListener listener) {
            return setCenterButton(context.getString(resId), listener);
        }
        
        /**
         * The view is added to the dialog's middle layout in place of the message.
         */
        public WzAlertDialogBuilder setContentView2(View view) {
            params.contentView = view;
            return this;
        }
        
        /**
         * Title size in TextView's default unit, scaled pixels.
         */
        public WzAlertDialogBuilder setTextSize(float textSize) {
            params.textSize = textSize;
            return this;
        }
        
        public WzAlertDialogBuilder setTextColor(int textColor) {
            params.textColor = textColor;
            return this;
        }
        
        public WzAlertDialogBuilder setTextBold(boolean textBold) {
            params.textBold = textBold;
            return this;
        }
        
        /**
         * Each call makes a new dialog from the same params.
         */
        public WzAlertDialog create() {
            WzAlertDialog dialog = new WzAlertDialog(context, params.titleHidden);
            params.apply(dialog);
            return dialog;
        }
        
        public WzAlertDialog show() {
            WzAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
    
    private Context context;
    
    private boolean titleHidden = false;
    
    private boolean singleButtonMode = false;
    
    private TextView titleView;
    
    private View dividerView;
    
    private TextView messageView;
    
    private AlertButtonListener leftListener;
    
    private AlertButtonListener rightListener;
    
    private AlertButtonListener centerListener;
    
    private Button leftButton;
    
    private Button rightButton;
    
    private Button centerButton;
    
    private LinearLayout middleLayout;
    
    /**
     * Uses the custom_dialog style.
     */
    public WzAlertDialog(Context context) {
        this(context, R.style.custom_dialog);
    }
    
    /**
     * The layout is inflated here, so every setter can reach its views right after construction.
     */
    public WzAlertDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initViews();
    }
    
    /**
     * The title is hidden after construction when requested; initViews has already run by then.
     */
    public WzAlertDialog(Context context, boolean titleHidden) {
        this(context);
        setTitleHidden(titleHidden);
    }
    
    /**
     * At construction both flags still hold their false defaults, so the dialog starts with a
     * visible title and left and right buttons; the setters change this afterwards.
     */
    private void initViews() {
        setContentView(R.layout.wz_alert_dialog);
        
        titleView = (TextView) findViewById(R.id.wz_alert_dialog_title);
        dividerView = findViewById(R.id.wz_alert_dialog_divider);
        
        messageView = (TextView) findViewById(R.id.wz_alert_dialog_info);
        middleLayout = (LinearLayout) findViewById(R.id.wz_alert_dialog_middle_layout);
        
        if (titleHidden) {
            titleView.setVisibility(View.GONE);
            // INVISIBLE keeps the divider's space in the layout.
            dividerView.setVisibility(View.INVISIBLE);
        }
        
        leftButton = (Button) findViewById(R.id.wz_alert_dialog_left_btn);
        leftButton.setOnClickListener(this);
        
        rightButton = (Button) findViewById(R.id.wz_alert_dialog_right_btn);
        rightButton.setOnClickListener(this);
        
        centerButton = (Button) findViewById(R.id.wz_alert_dialog_center_btn);
        centerButton.setOnClickListener(this);
        
        if (singleButtonMode) {
            centerButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
        else {
            centerButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Only hides the title and divider; passing false leaves their current visibility unchanged.
     */
    public void setTitleHidden(boolean titleHidden) {
        this.titleHidden = titleHidden;
        if (this.titleHidden) {
            titleView.setVisibility(View.GONE);
            dividerView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Switches between a center-only layout and a left-plus-right layout; it can be called at any
     * time.
     */
    public void setSingleButtonMode(boolean singleButtonMode) {
        this.singleButtonMode = singleButtonMode;
        if (this.singleButtonMode) {
            centerButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
        else {
            centerButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }
    }
    
    public void setTitle(String title) {
        titleView.setText(title);
    }
    
    public void setMessage(String message) {
        messageView.setText(message);
    }
    
    public void setLeftText(String text) {
        leftButton.setText(text);
    }
    
    public void setLeftListener(AlertButtonListener listener) {
        this.leftListener = listener;
    }
    
    public void setRightText(String text) {
        rightButton.setText(text);
    }
    
    public void setRightListener(AlertButtonListener listener) {
        this.rightListener = listener;
    }
    
    public void setCenterText(String text) {
        centerButton.setText(text);
    }
    
    public void setCenterListener(AlertButtonListener listener) {
        this.centerListener = listener;
    }
    
    /**
     * A null view is ignored. Each non-null call hides the message and appends another full-width,
     * wrap-height view after any added before.
     */
    public void setMiddleView(View view) {
        if (view != null) {
            messageView.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            middleLayout.addView(view, layoutParams);
        }
    }
    
    public void setTitleTextSize(Float textSize) {
        if (textSize != null) {
            titleView.setTextSize(textSize.floatValue());
        }
    }
    
    public void setTitleColor(Integer textColor) {
        if (textColor != null) {
            titleView.setTextColor(textColor.intValue());
        }
    }
    
    /**
     * Uses fake bold on the title's paint, so no bold typeface is needed.
     */
    public void setTitleBold(Boolean textBold) {
        if (textBold != null) {
            TextPaint tp = titleView.getPaint();
            tp.setFakeBoldText(textBold);
        }
    }
    
    /**
     * Dispatches on the button id; when a listener is set, the dialog is not dismissed
     * automatically.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wz_alert_dialog_left_btn:
            if (leftListener != null) {
                leftListener.onClick(WzAlertDialog.this, leftButton);
            }
            else {
                dismiss();
            }
            break;
        case R.id.wz_alert_dialog_right_btn:
            if (rightListener != null) {
                rightListener.onClick(WzAlertDialog.this, rightButton);
            }
            else {
                dismiss();
            }
            break;
        case R.id.wz_alert_dialog_center_btn:
            if (centerListener != null) {
                centerListener.onClick(WzAlertDialog.this, centerButton);
            }
            else {
                dismiss();
            }
            break;
        }
    }
    
}
