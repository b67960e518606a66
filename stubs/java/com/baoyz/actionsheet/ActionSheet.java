// Stand-in for baoyz ActionSheet (a menu of buttons over a cancel button at the bottom of the screen).
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet extends DialogFragment {

    /** Told when the sheet closes without a choice, and when an item is clicked. */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onItemClick(ActionSheet actionSheet, int position, int id);
    }

    /** Builds and shows a sheet. */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private String cancelTitle;
        private ActionSheetItem[] items = new ActionSheetItem[0];
        private boolean cancelableOnTouchOutside;
        private ActionSheet.ActionSheetListener listener;

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public Builder setItems(ActionSheetItem[] items) {
            this.items = items;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside;
            return this;
        }

        public Builder setListener(ActionSheet.ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /** Shows the sheet. */
        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            sheet.builder = this;
            sheet.show(fragmentManager, "actionSheet");
            return sheet;
        }
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    private Builder builder;
    private boolean itemClicked;

    /** Closes the sheet. */
    public void close() {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (builder == null) {
            // Recreated by the system without its builder: nothing to offer.
            setShowsDialog(false);
            return dialog;
        }
        dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFF0F0F0);
        for (int i = 0; i < builder.items.length; i++) {
            final int position = i;
            final ActionSheetItem item = builder.items[i];
            Button button = new Button(context);
            button.setText(item.checked ? item.title + " ✓" : item.title);
            button.setTextColor(item.color != 0 ? item.color : Color.rgb(0x1E, 0x88, 0xE5));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicked = true;
                    if (builder.listener != null) {
                        builder.listener.onItemClick(ActionSheet.this, position, item.id);
                    }
                }
            });
            panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button cancel = new Button(context);
        cancel.setText(builder.cancelTitle);
        cancel.setTextColor(Color.RED);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
        panel.addView(cancel, cancelParams);

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (builder != null && builder.listener != null) {
            builder.listener.onDismiss(this, !itemClicked);
        }
    }
}
