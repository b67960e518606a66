/*
 * Draws the image with chosen corners cut to quarter-ellipse curves. draw renders the normal
 * ImageView output into an offscreen ARGB bitmap. For each corner bit set in roundFlags, it paints
 * a corner wedge with a DST_OUT paint, which clears those pixels to transparency. The finished
 * bitmap is then copied to the real canvas. The bits are 1 top-left, 2 bottom-left, 4 top-right
 * and 8 bottom-right, and the radii are roundWidth and roundHeight in pixels.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.DisplayUtils;

public class RoundAngleImageView extends ImageView {

    /**
     * Vertical radius of each rounded corner in pixels; the arcs' ovals are twice this tall.
     */
    private int roundHeight;
    /**
     * 圆角的宽度
     */
    private int roundWidth;
    /**
     * 圆角描述
     */
    private int roundFlags;

    /**
     * 绘制圆角的画笔
     */
    private Paint maskPaint;
    /**
     * 绘制原图形
     */
    private Paint bitmapPaint;

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundAngleImageView(Context context) {
        this(context, null, 0);
    }

    public void setRoundHeight(int roundHeight) {
        this.roundHeight = roundHeight;
    }

    public void setRoundWidth(int roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setRound(int roundFlags) {
        this.roundFlags = roundFlags;
    }

    /**
     * Only attributes present in XML are visited, and getIndex returns each one's position in the
     * RoundAngleImageView styleable, so 0, 1 and 2 are its first three entries. A field whose
     * attribute is absent keeps 0, and a roundFlags of 0 leaves every corner square.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView, defStyle, 0);
        final int N = a.getIndexCount();
        int index = 0;
        for (int i = 0; i < N; i++) {
            index = a.getIndex(i);
            switch (index) {
                case 0:
                    setRoundWidth(a.getDimensionPixelSize(index, DisplayUtils.dpToPx(getContext(),
                            3)));
                    break;

                case 1:
                    setRoundHeight(a.getDimensionPixelSize(index, DisplayUtils.dpToPx(getContext(),
                            3)));
                    break;

                case 2:
                    setRound(a.getInt(index, 0XF));
                    break;
            }
        }

        maskPaint = new Paint();
        maskPaint.setColor(0xFFFFFFFF);
        // 抗锯齿
        maskPaint.setAntiAlias(true);
        // 只在不相交的地方绘制，相交的地方不绘制，此处是原图区域中圆角的四个区域
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        bitmapPaint = new Paint();
        // A null xfermode gives normal source-over drawing when the finished bitmap is copied.
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {

        // A fresh bitmap for each draw keeps the DST_OUT erasing away from what is already on the
        // screen canvas; it is recycled once it has been copied.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        super.draw(bitmapCanvas);

        if ((roundFlags & 1) > 0) {
            drawTopLeftCorner(bitmapCanvas);
        }
        if ((roundFlags & 4) > 0) {
            drawTopRightCorner(bitmapCanvas);
        }
        if ((roundFlags & 2) > 0) {
            drawBottomLeftCorner(bitmapCanvas);
        }
        if ((roundFlags & 8) > 0) {
            drawBottomRightCorner(bitmapCanvas);
        }
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        bitmap.recycle();
    }

    /**
     * The wedge runs from the left edge at roundHeight up to the corner, across to roundWidth, and
     * then back along the oval's arc from its top (-90 degrees), sweeping -90 degrees to its left
     * side. With 3 px radii the oval is 0,0,6,6.
     */
    private void drawTopLeftCorner(Canvas bitmapCanvas) {
        Path path = new Path();
        path.moveTo(0, roundHeight);
        path.lineTo(0, 0);
        path.lineTo(roundWidth, 0);
        path.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);
        path.close();
        bitmapCanvas.drawPath(path, maskPaint);
    }

    private void drawBottomLeftCorner(Canvas bitmapCanvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - roundHeight);
        path.lineTo(0, getHeight());
        path.lineTo(roundWidth, getHeight());
        path.arcTo(new RectF(0, getHeight() - roundHeight * 2, roundWidth * 2 + 0, getHeight()),
                90, 90);
        path.close();
        bitmapCanvas.drawPath(path, maskPaint);
    }

    private void drawBottomRightCorner(Canvas bitmapCanvas) {
        Path path = new Path();
        path.moveTo(getWidth() - roundWidth, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - roundHeight);
        path.arcTo(
                new RectF(getWidth() - roundWidth * 2, getHeight() - roundHeight * 2, getWidth(),
                        getHeight()), 0, 90);
        path.close();
        bitmapCanvas.drawPath(path, maskPaint);
    }

    private void drawTopRightCorner(Canvas bitmapCanvas) {
        Path path = new Path();
        path.moveTo(getWidth(), roundHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - roundWidth, 0);
        path.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(), roundHeight * 2 + 0), -90,
                90);
        path.close();
        bitmapCanvas.drawPath(path, maskPaint);
    }

}
