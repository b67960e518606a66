/*
 * Shows a dialog with a custom layout as soon as it is constructed, then exposes setters for its
 * message and two buttons. The content view is set after show(), because show() installs the
 * dialog's own layout, which would replace an earlier one. The three views are looked up once from
 * that layout and reused by every setter.
 */
package com.sysato.me.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class AlertDialogHelper {
    private Context context;
    private AlertDialog dialog;
    private TextView messageView;
    private TextView sureButton;
    private TextView cancelButton;

    public AlertDialogHelper(Context context) {
        this.context = context;

        this.dialog = new AlertDialog.Builder(context).create();
        this.dialog.show();

        Window window = this.dialog.getWindow();

        window.setContentView(R.layout.alert_dialog_layout);

        this.messageView = (TextView)window.findViewById(R.id.alert_dialog_layout_text);
        this.sureButton = (TextView)window.findViewById(R.id.alert_dialog_layout_sure);
        this.cancelButton = (TextView)window.findViewById(R.id.alert_dialog_layout_cancel);
    }

    public void setMessageRes(int id) {
        this.messageView.setText(id);
    }

    public void setMessage(String message) {
        this.messageView.setText(message);
    }

    /**
     * A click runs only the given listener and does not close the dialog. The listener must call
     * dismiss() itself if the dialog should close.
     */
    public void setSureButton(int id, View.OnClickListener listener) {
        this.sureButton.setText(id);
        this.sureButton.setOnClickListener(listener);
    }

    public void setCancelButton(int id, View.OnClickListener listener) {
        this.cancelButton.setText(id);
        this.cancelButton.setOnClickListener(listener);
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

}
