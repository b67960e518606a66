/*
 * Draws the page dots in code. setIndicatorCount rebuilds them as small ovals and selects the
 * first, selectIndicator moves the dark color from the previous dot to the new one, and
 * scrollIndicator fades a dot during a drag. The selected field ties these calls together, and -1
 * means no dot is selected.
 */
package com.sysato.me.ui.view.emoticon;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of page dots under the emoticon pages: one dot per page of the current package, the
 * selected page's dot dark.
 */
public class EmoticonIndicatorView extends LinearLayout {

	private static final int COLOR_SELECTED = 0xFF888888;
	private static final int COLOR_NORMAL = 0xFFD8D8D8;

	private int selected = -1;

	public EmoticonIndicatorView(Context context) {
		this(context, null);
	}

	public EmoticonIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setIndicatorCount(int count) {
		removeAllViews();
		// Each dot is 6dp square with 3dp on each side, so at density 2 a dot is 12 pixels with
		// 6-pixel margins.
		int size = (int) (6 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			shape.setColor(COLOR_NORMAL);
			dot.setBackgroundDrawable(shape);
			LayoutParams lp = new LayoutParams(size, size);
			lp.leftMargin = size / 2;
			lp.rightMargin = size / 2;
			addView(dot, lp);
		}
		// A single page needs no dots.
		setVisibility(count > 1 ? VISIBLE : INVISIBLE);
		// The old index refers to dots that were just removed, so it is dropped before dot 0 is
		// selected.
		selected = -1;
		selectIndicator(0);
	}

	public void selectIndicator(int position) {
		// getChildAt returns null for -1 or for an index past the last dot, so the first call and
		// any out-of-range position change nothing.
		setDotColor(selected, COLOR_NORMAL);
		selected = position;
		setDotColor(position, COLOR_SELECTED);
	}

	public void unselectIndicator(int position) {
		setDotColor(position, COLOR_NORMAL);
		if (selected == position) {
			selected = -1;
		}
	}

	/** While a page is dragged the dot of the page it leaves fades as the percent grows. */
	public void scrollIndicator(int position, int percent) {
		View dot = getChildAt(position);
		if (dot != null) {
			// percent is clamped to 0..100 and halved, so alpha falls from 1 to 0.5; a percent of
			// 40 gives 0.8.
			dot.setAlpha(1f - Math.min(100, Math.max(0, percent)) / 200f);
		}
	}

	private void setDotColor(int position, int color) {
		View dot = getChildAt(position);
		if (dot != null) {
			((GradientDrawable) dot.getBackground()).setColor(color);
			// Recoloring also restores full alpha, undoing any fade left over from a drag.
			dot.setAlpha(1f);
		}
	}
}
