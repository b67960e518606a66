/*
 * Draws a filled circle behind the text of a TextView and forces a square measured size so that
 * the circle fits. The background-colour and alpha setters are redirected to the circle's paint
 * instead of the view.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public class CircleTextView extends TextView {
	private Paint paint = new Paint();
	/**
	 * The filter turns on anti-aliasing and bitmap filtering for everything drawn on the canvas.
	 * This includes the circle when the three-argument constructor skipped setAntiAlias.
	 */
	PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);

	public CircleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint.setAntiAlias(true);
	}

	public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The larger measured side is used as both width and height. For example, a 40×30
		// measurement becomes 40×40.
		int radius = Math.max(getMeasuredWidth(), getMeasuredHeight());

		setMeasuredDimension(radius, radius);
	}

	@Override
	public void setBackgroundColor(int color) {
		// Only the circle paint changes, not the view background. The new colour appears on the
		// next redraw.
		paint.setColor(color);
	}

	public void setNotifiText(int num) {
		setText(num + "");
	}

	/**
	 * The view's own alpha is left untouched, so only the circle fades and the text keeps its
	 * opacity.
	 */
	@Override
	public void setAlpha(float alpha) {
		// Paint alpha runs 0..255, so the 0..1 view alpha is scaled to that range.
		paint.setAlpha((int) (alpha * 255));
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);
		// The circle is drawn before super.draw so that the text paints on top of it.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2,
				Math.max(getWidth(), getHeight()) / 2, paint);

		super.draw(canvas);
	}
}
