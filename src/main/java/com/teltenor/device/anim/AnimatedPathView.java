/*
 * Draws a path twice: the whole path as a stroke in the background color, then its leading part,
 * up to the current ratio of its length, in the foreground color. setPath supplies the path and
 * both paints. Attaching to a window starts a ValueAnimator from the current ratio to 1, and its
 * updates feed setRatio, which redraws and reports to the callback. Detaching cancels and drops
 * the animator, and finish jumps straight to 1. Once the ratio has reached 1 it stays there.
 */
package com.teltenor.device.anim;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;

/**
 * 沿路径描边的进度动画：底色画整条路径，前景色按进度画出一段；进度到1时动画结束
 */
public class AnimatedPathView extends View {
    /**
     * Called with every ratio that setRatio accepts, up to and including 1.
     */
    public interface ProgressCallback {
        void onProgress(float ratio);
    }

    private Path path;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path segment = new Path();
    /**
     * Built in setPath from the same path; onDraw cuts the foreground segment with it, so it is
     * always set together with path.
     */
    private PathMeasure measure;
    /**
     * Read only when the animator is created on attach, so a duration set after attaching takes
     * effect on the next attach.
     */
    private int duration = 1000;
    /**
     * Fraction of the path length drawn in the foreground, from 0 to 1; once it is 1, setRatio
     * ignores every later value.
     */
    private float ratio;
    private ValueAnimator animator;
    private ProgressCallback callback;

    public AnimatedPathView(Context context) {
        super(context);
    }

    /**
     * The stroke width here is also the padding onMeasure adds. This method only invalidates, so a
     * path with new bounds is not remeasured until the next layout pass.
     */
    public void setPath(Path path, int backgroundColor, int foregroundColor, int strokeWidth) {
        this.path = path;
        measure = new PathMeasure(path, false);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setColor(backgroundColor);
        backPaint.setStrokeWidth(strokeWidth);
        frontPaint.setStyle(Paint.Style.STROKE);
        frontPaint.setColor(foregroundColor);
        frontPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setAnimateDuration(int millis) {
        duration = millis;
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator == null) {
            // Starts from the current ratio, so a view detached halfway and attached again
            // continues from there rather than from 0; at ratio 1 the animation runs but setRatio
            // ignores its values.
            animator = ValueAnimator.ofFloat(ratio, 1f);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setRatio((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            // Listeners go before cancel so no further value reaches setRatio, and the animator is
            // dropped so the next attach builds a new one.
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    /** 立即走完进度 */
    public void finish() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        // Runs even without an animator, so finish before attaching fills the path; the later
        // attach then animates from 1 to 1, which setRatio ignores.
        setRatio(1f);
    }

    private void setRatio(float value) {
        if (ratio >= 1f) {
            return;
        }
        ratio = value;
        invalidate();
        if (callback != null) {
            callback.onProgress(ratio);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (path == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Size is the right and bottom edge of the path bounds plus one stroke width: bounds
        // reaching (100, 40) with width 4 ask for 104 by 44, which resolveSize fits to the
        // parent's limits.
        int pad = (int) backPaint.getStrokeWidth();
        setMeasuredDimension(resolveSize((int) bounds.right + pad, widthMeasureSpec),
                resolveSize((int) bounds.bottom + pad, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (path == null) {
            return;
        }
        canvas.drawPath(path, backPaint);
        segment.reset();
        // PathMeasure covers only the first contour; with startWithMoveTo true the segment runs
        // from its start to ratio times its length, so length 200 at ratio 0.25 draws the first 50
        // units.
        measure.getSegment(0, measure.getLength() * ratio, segment, true);
        canvas.drawPath(segment, frontPaint);
    }
}
