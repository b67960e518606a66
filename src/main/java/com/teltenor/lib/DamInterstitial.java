/*
 * Wraps an InterstitialAd, converting a Size into a pixel pair at construction and turning the
 * core's numeric actions into load, select and close callbacks. The style setters only store
 * values, which are pushed to the ad view when the core reports it ready. load passes the stored
 * ad unit ID, and show and isReady delegate directly to the core.
 */
package com.teltenor.lib;

import android.content.Context;
import android.widget.ImageView;

import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.interstitial.InterstitialAd;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.device.AppContext;
import com.teltenor.device.DensityUtils;

public class DamInterstitial {

    /**
     * 插屏尺寸
     */
    public enum Size {
        /**
         * 固定大小
         * 250 * 300
         */
        Size250x300,

        /**
         * 自定适配大小
         */
        Auto
    }

    /**
     * 回调接口
     */
    public interface Callback {

        /**
         * 插屏加载完成回调
         *
         * @param action 加载结果码, 0表示成功
         */
        void interstitialLoadComplete(DamInterstitial interstitial, int action);

        /**
         * 插屏点击回调
         */
        void interstitialDidSelected(DamInterstitial interstitial);

        /**
         * 插屏关闭回调
         */
        void interstitialDidClosed(DamInterstitial interstitial);
    }

    //广告主体
    private InterstitialAd mInterstitial;

    //样式 - 标题颜色
    private int mTitleColor = Integer.MIN_VALUE;
    //样式 - 副标题颜色
    private int mSubTitleColor = Integer.MIN_VALUE;
    //样式 - 内容文字颜色
    private int mContentColor = Integer.MIN_VALUE;
    //样式 - 背景颜色
    private int mBackgroundColor = Integer.MIN_VALUE;
    //样式 - 背景图片
    private int mBackgroundImage = Integer.MIN_VALUE;
    //样式 - 背景拉伸
    private ImageView.ScaleType mBackgroundScaleType = ImageView.ScaleType.FIT_XY;

    //广告位ID
    private String mAdUnitID;

    //回调对象
    private Callback mCallback;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public DamInterstitial(Context context, Size size) {
        //初始化广告组件
        mInterstitial = new InterstitialAd(
                context, convertSize(size).x, convertSize(size).y);

        //设置广告事件回调
        mInterstitial.setListener(new Callbacks.Callback() {
            @Override
            public void onResult(int action, Object r) {
                handleCoreAction(action, r);
            }
        });
    }

    /**
     * 转换尺寸
     */
    private PointI convertSize(Size size) {
        PointI result = null;

        // Pixels are computed with the application context from AppContext rather than the context
        // given to the constructor, so AppContext.appContext must already be set when Size250x300
        // is used.
        Context context = AppContext.appContext;

        switch (size) {
            case Size250x300:
                // Size250x300 converts 250 by 300 density-independent pixels to device pixels, so
                // the size in pixels grows with screen density.
                result = new PointI(
                        DensityUtils.dpToPx(context, 250.0f),
                        DensityUtils.dpToPx(context, 300.0f));
                break;

            default:
                // Auto and any other value give (0, 0).
                result = new PointI(0, 0);
                break;
        }

        return result;
    }

    /**
     * 处理核心回调
     *
     * @param action 行为类型
     * @param content 行为内容
     */
    private void handleCoreAction(final int action, final Object content) {

        if (action == 1) {
            // An Integer content of 204, 250, 251 or 252 maps to 4, 5, 6 or 7, and anything else,
            // null included, maps to 1.
            int error = 1;
            if (content instanceof Integer && (((Integer)content).intValue() == 204)) {
                error = 4;
            } else if (content instanceof Integer && (((Integer)content).intValue() == 250)) {
                error = 5;
            } else if (content instanceof Integer && (((Integer)content).intValue() == 251)) {
                error = 6;
            }else if (content instanceof Integer && (((Integer)content).intValue() == 252)) {
                error = 7;
            }

            if (mCallback != null) {
                mCallback.interstitialLoadComplete(this, error);
            }
        }

        // Action 3 is reported as load result 2, with content ignored.
        if (action == 3) {
            if (mCallback != null) {
                mCallback.interstitialLoadComplete(this, 2);
            }
        }

        // content must be an AdBaseView. Styles are pushed before the callback hears 0, so a
        // listener that calls show already gets a styled view.
        if (action == 4) {
            AdBaseView adView = (AdBaseView)content;

            adView.dispatchProgress(mTitleColor, mSubTitleColor, mContentColor);
            adView.dispatchTimeout(mBackgroundColor);
            adView.dispatchScaleChange(mBackgroundImage, mBackgroundScaleType);

            if (mCallback != null) {
                mCallback.interstitialLoadComplete(this, 0);
            }
        }

        if (action == 5) {
            if (mCallback != null) {
                mCallback.interstitialDidSelected(this);
            }
        }

        // Action 8 is the only one that reports a close; values other than 1, 3, 4, 5 and 8 are
        // ignored.
        if (action == 8) {
            if (mCallback != null) {
                mCallback.interstitialDidClosed(this);
            }
        }
    }

    /**
     * 是否准备就绪
     *
     * @return true-表示就绪
     */
    public boolean isReady() {
        return mInterstitial.isClicked();
    }

    /**
     * 加载插屏广告
     */
    public void load() {
        // Uses the stored ID, which is null until setAdUnitID runs.
        mInterstitial.load(mAdUnitID);
    }

    /**
     * 设定插屏背景颜色
     *
     * @param bgColor 背景颜色
     */
    public void setAdBackgroundColor(final int bgColor) {
        mBackgroundColor = bgColor;
    }

    /**
     * 设定插屏背景图片
     *
     * @param bgImage 背景图片
     * @param scaleType 缩放类型
     */
    public void setAdBackgroundImage(final int bgImage, ImageView.ScaleType scaleType) {
        mBackgroundImage = bgImage;
        // The scale type starts as FIT_XY and keeps that value only until this setter replaces it.
        mBackgroundScaleType = scaleType;
    }

    /**
     * 设定插屏主体颜色
     *
     * @param fgColor 主体颜色
     */
    public void setAdContentColor(final int fgColor) {
        mContentColor = fgColor;
    }

    /**
     * 设定广告标题和副标题颜色
     *
     * @param color 标题颜色
     * @param descColor 副标题颜色
     */
    public void setAdTitleColor(final int color, final int descColor) {
        mTitleColor = color;
        mSubTitleColor = descColor;
    }

    /**
     * 设置插屏广告位ID
     *
     * @param adUnitID 广告位标识
     */
    public void setAdUnitID(String adUnitID) {
        mAdUnitID = adUnitID;
    }

    /**
     * 设置插屏广告回调
     *
     * @param callback 回调对象
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * 显示插屏
     */
    public void show() {
        mInterstitial.show();
    }
}
