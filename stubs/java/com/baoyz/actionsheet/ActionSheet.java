// Stand-in for the baoyz ActionSheet (the fork with item ids and colours the app calls under shortened names): a bottom sheet of item buttons and a cancel button.
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet {

	/** The listener: a(sheet, isCancel) when the sheet closes, a(sheet, index, id) when an item is clicked. */
	public interface a_2 {
		void a(ActionSheet actionSheet, boolean isCancel);

		void a(ActionSheet actionSheet, int index, int id);
	}

	private final Dialog dialog;

	private ActionSheet(Context context, final c builder) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		for (int i = 0; builder.items != null && i < builder.items.length; i++) {
			final int index = i;
			final com.baoyz.actionsheet.a_2 item = builder.items[i];
			Button button = new Button(context);
			button.setText(item.title);
			button.setTextColor(item.color != 0 ? item.color : Color.rgb(0x1E, 0x6F, 0xD9));
			button.setSelected(item.checked);
			if (item.checked) {
				button.setTypeface(Typeface.DEFAULT_BOLD);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder.listener != null) {
						builder.listener.a(ActionSheet.this, index, item.id);
					}
				}
			});
			panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		Button cancel = new Button(context);
		cancel.setText(builder.cancelTitle);
		cancel.setTextColor(Color.rgb(0xD9, 0x3A, 0x2B));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(true);
			}
		});
		panel.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(panel);
		dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
		dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(android.content.DialogInterface d) {
				if (builder.listener != null) {
					builder.listener.a(ActionSheet.this, true);
				}
			}
		});
		this.listener = builder.listener;
		if (dialog.getWindow() != null) {
			dialog.getWindow().setGravity(Gravity.BOTTOM);
		}
	}

	private final a_2 listener;

	public static c a(Context context, FragmentManager fragmentManager) {
		return new c(context);
	}

	/** Closes the sheet. */
	public void a() {
		dismiss(false);
	}

	private void dismiss(boolean isCancel) {
		if (dialog.isShowing()) {
			dialog.dismiss();
			if (listener != null) {
				listener.a(this, isCancel);
			}
		}
	}

	/** The builder: a(cancel title), a(items), a(cancelable on touch outside), a(listener), b() shows. */
	public static class c {
		private final Context context;
		private String cancelTitle;
		private com.baoyz.actionsheet.a_2[] items;
		private boolean cancelableOnTouchOutside;
		private a_2 listener;

		c(Context context) {
			this.context = context;
		}

		public c a(String cancelTitle) {
			this.cancelTitle = cancelTitle;
			return this;
		}

		public c a(com.baoyz.actionsheet.a_2[] items) {
			this.items = items;
			return this;
		}

		public c a(boolean cancelableOnTouchOutside) {
			this.cancelableOnTouchOutside = cancelableOnTouchOutside;
			return this;
		}

		public c a(a_2 listener) {
			this.listener = listener;
			return this;
		}

		public ActionSheet b() {
			ActionSheet sheet = new ActionSheet(context, this);
			sheet.dialog.show();
			return sheet;
		}
	}
}
