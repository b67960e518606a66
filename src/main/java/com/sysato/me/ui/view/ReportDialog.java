/*
 * Dialog that shows a view built by the caller and, for type 1, connects that view's ok and cancel
 * buttons to listeners.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.intracircle.cnt.R;

public class ReportDialog extends Dialog {
    private Button okButton;
    private Button cancelButton;

    public ReportDialog(Context context, int type, View view) {
        this(context, R.style.custom_dialog, type, view);
    }

    public ReportDialog(Context context, int theme, int type, View view) {
        super(context, R.style.custom_dialog);

        initButtons(type, view);
    }

    /**
     * When type is 1, the passed view must contain the report button ids. For any other type both
     * buttons stay null.
     */
    private void initButtons(int type, View view) {
        setContentView(view);

        // type 1: dialog with ok and cancel buttons
        if (type == 1) {
            okButton = (Button) view.findViewById(R.id.report_dialog_ok);
            cancelButton = (Button) view.findViewById(R.id.report_dialog_cancel);
        }
    }

    /**
     * Does nothing while okButton is null, for example when the type was not 1.
     */
    public void setOkListener(View.OnClickListener listener) {
        if(null != okButton){
            okButton.setOnClickListener(listener);    
        }
    }

    public void setCancelListener(View.OnClickListener listener) {
        if(null != cancelButton){
            cancelButton.setOnClickListener(listener); 
        }
    }
}
