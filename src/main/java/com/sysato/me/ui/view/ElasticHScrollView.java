/*
 * A horizontal scroll view that lets content overscroll past either horizontal edge by up to 200
 * dp.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ElasticHScrollView extends HorizontalScrollView {
	private int maxOverScroll;

	public ElasticHScrollView(Context context) {
		this(context, null);
	}

	public ElasticHScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ElasticHScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initOverScroll();
	}

	private void initOverScroll() {
		Context context = getContext();
		Resources resource = context.getResources();
		float density = resource.getDisplayMetrics().density;

		// Multiplying by density converts 200 dp to pixels once, at construction; for example,
		// density 3.0 gives 600 px.
		maxOverScroll = (int) (density * 200);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Only the horizontal limit is replaced. The vertical limit and all other arguments pass
		// through, and the overscroll mode still decides whether overscroll happens.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
				scrollRangeY, maxOverScroll, maxOverScrollY, isTouchEvent);
	}
}
