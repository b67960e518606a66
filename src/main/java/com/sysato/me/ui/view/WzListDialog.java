/*
 * Shows a small action menu with copy, forward and delete entries, each a TextView whose tap is
 * passed to its own View.OnClickListener. WzListDialogBuilder stores the texts and listeners in
 * WzListParams, and create() applies them to a new dialog; createWithoutCopy and
 * createWithoutActions then hide entries on that dialog. When an entry has no listener, tapping it
 * only dismisses the dialog.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class WzListDialog extends Dialog implements View.OnClickListener {
    
    /**
     * Holder for builder settings; apply pushes every field, nulls included.
     */
    private static class WzListParams {
        
        public String title = null;
        
        public String copyText = null;
        
        public View.OnClickListener copyListener = null;
        
        public String forwardText = null;
        
        public View.OnClickListener forwardListener = null;
        
        public String deleteText = null;
        
        public View.OnClickListener deleteListener = null;
        
        public void apply(WzListDialog dialog) {
            dialog.setTitle(title);
            dialog.setCopyText(copyText);
            dialog.setCopyListener(copyListener);
            dialog.setForwardText(forwardText);
            dialog.setForwardListener(forwardListener);
            dialog.setDeleteText(deleteText);
            dialog.setDeleteListener(deleteListener);
        }
    }
    
    /**
     * Fluent builder; the Res variants resolve their strings through the builder's context at call
     * time.
     */
    public static class WzListDialogBuilder {
        
        private WzListParams params;
        
        private Context context;
        
        public WzListDialogBuilder(Context context) {
            params = new WzListParams();
            this.context = context;
        }
        
        public WzListDialogBuilder setCopy(String text, View.OnClickListener listener) {
            params.copyText = text;
            params.copyListener = listener;
            return this;
        }
        
        public WzListDialogBuilder setCopyRes(int textId, View.OnClickListener listener) {
            return setCopy(context.getString(textId), listener);
        }
        
        public WzListDialogBuilder setForward(String text, View.OnClickListener listener) {
            params.forwardText = text;
            params.forwardListener = listener;
            return this;
        }
        
        public WzListDialogBuilder setForwardRes(int textId, View.OnClickListener listener) {
            return setForward(context.getString(textId), listener);
        }
        
        public WzListDialogBuilder setDelete(String text, View.OnClickListener listener) {
            params.deleteText = text;
            params.deleteListener = listener;
            return this;
        }
        
        public WzListDialogBuilder setDeleteRes(int textId, View.OnClickListener listener) {
            return setDelete(context.getString(textId), listener);
        }
        
        public WzListDialog create() {
            WzListDialog dialog = new WzListDialog(context);
            params.apply(dialog);
            return dialog;
        }
        
        /**
         * Hides the copy entry and the first divider, leaving forward and delete.
         */
        public WzListDialog createWithoutCopy() {
            WzListDialog dialog = create();
            dialog.copyView.setVisibility(View.GONE);
            dialog.dividerView.setVisibility(View.GONE);
            return dialog;
        }
        
        /**
         * Hides copy, the first divider and forward, leaving only delete.
         */
        public WzListDialog createWithoutActions() {
            WzListDialog dialog = create();
            dialog.copyView.setVisibility(View.GONE);
            dialog.dividerView.setVisibility(View.GONE);
            dialog.forwardView.setVisibility(View.GONE);
            
            return dialog;
        }
    }
    
    private TextView copyView;
    
    private TextView forwardView;
    
    private TextView deleteView;

    /**
     * The first divider, hidden together with the copy entry.
     */
    private View dividerView;
    
    private View.OnClickListener copyListener;
    
    private View.OnClickListener forwardListener;
    
    private View.OnClickListener deleteListener;
    
    public WzListDialog(Context context) {
        this(context, R.style.custom_dialog);
    }
    
    /**
     * The layout is inflated here, so the setters and the builder's variants can reach views
     * before show.
     */
    public WzListDialog(Context context, int theme) {
        super(context, R.style.custom_dialog);
        initViews();
    }
    
    private void initViews() {
        setContentView(R.layout.wz_list_dialog);
        
        dividerView = findViewById(R.id.wz_list_dialog_divider_one);
        
        copyView = (TextView) findViewById(R.id.wz_list_dialog_copy);
        copyView.setOnClickListener(this);
        
        forwardView = (TextView) findViewById(R.id.wz_list_dialog_forward);
        forwardView.setOnClickListener(this);
        
        deleteView = (TextView) findViewById(R.id.wz_list_dialog_delete);
        deleteView.setOnClickListener(this);
    }

    public void setCopyText(String text) {
        copyView.setText(text);
    }
    
    public void setCopyListener(View.OnClickListener listener) {
        this.copyListener = listener;
    }
    
    public void setForwardText(String text) {
        forwardView.setText(text);
    }
    
    public void setForwardListener(View.OnClickListener listener) {
        this.forwardListener = listener;
    }
    
    public void setDeleteText(String text) {
        deleteView.setText(text);
    }
    
    public void setDeleteListener(View.OnClickListener listener) {
        this.deleteListener = listener;
    }
    
    /**
     * Each listener receives its entry's TextView; when a listener is set, the dialog is not
     * dismissed automatically.
     */
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        case R.id.wz_list_dialog_copy:
            if (copyListener != null) {
                copyListener.onClick(copyView);
            }
            else {
                dismiss();
            }
            break;
        case R.id.wz_list_dialog_forward:
            if (forwardListener != null) {
                forwardListener.onClick(forwardView);
            }
            else {
                dismiss();
            }
            break;
        case R.id.wz_list_dialog_delete:
            if (deleteListener != null) {
                deleteListener.onClick(deleteView);
            }
            else {
                dismiss();
            }
            break;
        }
    }
}
