/*
 * ImageView whose height is forced from its measured width and a width-to-height aspect ratio,
 * whatever height the parent offers. When inflated from XML, the ratio comes from the first
 * attribute of the FixHeightImageView styleable and defaults to 1. When built in code, it comes
 * from the constructor and defaults to 2.0.
 */
package com.sysato.me.ui.view.fixview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

public class FixHeightImageView extends ImageView {

    /**
     * 构造方法
     *
     * @param context         Context对象
     */
    public FixHeightImageView(Context context) {
        super(context);
        aspectRatio = 2.0;
    }
    
    /**
     * 构造方法
     *
     * @param context         Context对象
     * @param ratio            宽高比
     */
    public FixHeightImageView(Context context, double ratio) {
        super(context);
        aspectRatio = ratio;
    }

    /**
     * 构造方法
     *
     * @param context      Context对象
     * @param attrs        属性
     */
    public FixHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixHeightImageView);
        aspectRatio = typedArray.getFloat(0, 1);
        typedArray.recycle();
    }

    /**
     * 构造方法
     *
     * @param context      Context对象
     * @param attrs        属性
     * @param defStyle     默认样式
     */
    public FixHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixHeightImageView);
        aspectRatio = typedArray.getFloat(0, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        //计算宽度
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();

        // Height is the width minus horizontal padding, divided by the ratio and rounded half up.
        // For example, a 300 px width with no padding and ratio 2.0 gives (int)(150 + 0.5) = 150.
        // The width spec itself is passed through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((double)width / aspectRatio + 0.5), MeasureSpec.EXACTLY));
    }

    private double aspectRatio;
}
