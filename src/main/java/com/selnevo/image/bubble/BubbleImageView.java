/*
 * Draws the image through a bubble-shaped mask, then overlays an outline; both are built from
 * eight drawable pieces around the edges. onDraw renders the image into an offscreen layer and
 * opens a second layer whose DST_IN paint keeps only image pixels under opaque mask pixels. It
 * draws the mask pieces and a filled centre into that layer, restores both layers, then draws the
 * outline pieces unmasked on top. With no style it draws as a plain ImageView.
 */
package com.selnevo.image.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 聊天气泡形状的图片：图片按遮罩九块裁出气泡外形，再盖上描边九块
 */
public class BubbleImageView extends ImageView {

    private BubbleStyle style;
    private final Paint layerPaint = new Paint();

    public BubbleImageView(Context context) {
        super(context);
        // Centre crop lets the picture fill whatever size measuring settles on.
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setParam(BubbleStyle style) {
        this.style = style;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // style.a caps both measured sides; 0 or less keeps the normal measurement. For example, a
        // 300x500 measurement with a = 240 becomes 240x240.
        if (style != null && style.a > 0) {
            setMeasuredDimension(Math.min(getMeasuredWidth(), style.a), Math.min(getMeasuredHeight(), style.a));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (style == null) {
            super.onDraw(canvas);
            return;
        }
        // saveLayer returns the save count from before this layer, so after the second saveLayer
        // the count is saved + 2.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.saveLayer(0, 0, getWidth(), getHeight(), layerPaint, Canvas.ALL_SAVE_FLAG);
        // 遮罩层：四角、四边加中间，合回时只留下遮罩不透明处的图片
        drawPieces(canvas, style.c, style.d, style.e, style.f, style.g, style.h, style.i, style.j, true);
        // Restoring to saved + 1 pops only the mask layer, compositing it onto the image layer
        // with DST_IN. Restoring to saved then puts the cut-out image onto the canvas before the
        // outline is drawn.
        canvas.restoreToCount(saved + 1);
        canvas.restoreToCount(saved);
        drawPieces(canvas, style.k, style.l, style.m, style.n, style.o, style.p, style.q, style.r, false);
    }

    private void drawPieces(Canvas canvas, int topLeft, int topRight, int bottomLeft, int bottomRight,
                            int left, int right, int top, int bottom, boolean fillCenter) {
        int w = getWidth();
        int h = getHeight();
        Drawable tl = piece(topLeft);
        Drawable tr = piece(topRight);
        Drawable bl = piece(bottomLeft);
        Drawable br = piece(bottomRight);
        // Sizes come from the top-left piece's width and height, the top-right piece's width and
        // the bottom-left piece's height. Each is capped at half the view, so opposite corners
        // never overlap; the bottom-right piece reuses these sizes.
        int cw = Math.min(size(tl, true), w / 2);
        int ch = Math.min(size(tl, false), h / 2);
        int rw = Math.min(size(tr, true), w / 2);
        int bh = Math.min(size(bl, false), h / 2);

        draw(canvas, tl, 0, 0, cw, ch);
        draw(canvas, tr, w - rw, 0, w, ch);
        draw(canvas, bl, 0, h - bh, cw, h);
        draw(canvas, br, w - rw, h - bh, w, h);
        // Edge pieces stretch between the corners. draw() skips any piece whose span is empty,
        // e.g. when two corners take a whole side.
        draw(canvas, piece(left), 0, ch, cw, h - bh);
        draw(canvas, piece(right), w - rw, ch, w, h - bh);
        draw(canvas, piece(top), cw, 0, w - rw, ch);
        draw(canvas, piece(bottom), cw, h - bh, w - rw, h);
        if (fillCenter) {
            // The opaque centre fills the mask's middle; without it the image inside the edge
            // pieces would be cut away.
            Paint paint = new Paint();
            paint.setColor(0xFF000000);
            canvas.drawRect(new RectF(cw, ch, w - rw, h - bh), paint);
        }
    }

    private Drawable piece(int resId) {
        // Resource id 0 means no piece. Such a slot still gets a fallback size from size(), so the
        // layout of the other pieces stays the same.
        return resId == 0 ? null : getResources().getDrawable(resId);
    }

    private int size(Drawable drawable, boolean width) {
        int size = drawable == null ? -1 : (width ? drawable.getIntrinsicWidth() : drawable.getIntrinsicHeight());
        // A missing piece, or one without an intrinsic size, falls back to an eighth of the
        // shorter side, e.g. 25 px for a 200x300 view.
        return size > 0 ? size : Math.min(getWidth(), getHeight()) / 8;
    }

    private static void draw(Canvas canvas, Drawable drawable, int left, int top, int right, int bottom) {
        if (drawable != null && right > left && bottom > top) {
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }
    }
}
