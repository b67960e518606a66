package com.teltenor.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.c.a.a.interstitial.AbstractInterstitialAd;
import com.teltenor.dam.c.a.a.interstitial.GdtSplashAd;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Logger;

/**
 * 开屏广告，在广告单元显示前准备好展示的广告和广告背景，
 * 在准备完成后会以回调的方式通知Delegate对象
 *
 */
public class DamSplash {

    /**
     * 回调接口
     *
     */
    public interface Callback {
        /**
         * 当广告预加载完成时返回给Delegate对象
         * @param splash 开屏对象
         * @param result 加载结果，成功时为0
         */
        void splashLoadComplete(DamSplash splash, int result);

        /**
         * 广告被选择
         * @param splash splash对象
         */
        void splashDidSelected(DamSplash splash);

        /**
         * 广告被关闭
         * @param splash splash对象
         */
        void splashDidClosed(DamSplash splash);
    }

    private String mAdUnitID;

    private Callback mCallback;
    private Context mContext;

    // 广告主色调
    private int mTitleColor = Integer.MIN_VALUE;
    private int mSubTitleColor = Integer.MIN_VALUE;
    private int mContentColor = Integer.MIN_VALUE;
    private int mBackgroundColor = Integer.MIN_VALUE;
    private int mBackgroundImage = Integer.MIN_VALUE;
    private ImageView.ScaleType mBackgroundScaleType = ImageView.ScaleType.FIT_XY;

    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread.
     */
    private Handler mLoadTimeoutHandler = new Handler(Looper.getMainLooper());
    private int mLoadTimeoutMillisecond = 7000;
    private GdtSplashAd mInterstitialFull;

    /**
     * 开屏构造方法
     *
     * @param activity  广告显示Activity
     * @param container 广告容器
     */
    public DamSplash(Context activity, ViewGroup container) {
        mContext = activity;

        mInterstitialFull = new GdtSplashAd(activity, container);
        mInterstitialFull.setCallback(new Callbacks.Callback() {
            @Override
            public void onResult(final int what, final Object data) {
                handleCoreAction(what, data);
            }
        });
    }

    /**
     * Every core event cancels the pending timeout. For what 1, 204 or 205 maps to 4, 250 to 5,
     * 251 to 6 and 252 to 7, and anything else to 1.
     */
    private void handleCoreAction(int what, Object data) {
        if (what == 1) {
            mLoadTimeoutHandler.removeCallbacksAndMessages(null);

            // 将内部错误码转换为对外错误码
            int ourError = 1;
            if ((data instanceof Integer) && ((Integer) data == 204 || (Integer) data == 205)) {
                ourError = 4;
            } else if ((data instanceof Integer) && ((Integer) data == 250)) {
                ourError = 5;
            } else if ((data instanceof Integer) && ((Integer) data == 251)) {
                ourError = 6;
            } else if ((data instanceof Integer) && ((Integer) data == 252)) {
                ourError = 7;
            }

            if (mCallback != null) {
                mCallback.splashLoadComplete(this, ourError);
            }
            // After an error the callback is dropped, so later select or close events reach no
            // one.
            mCallback = null;
        }
        // Reports 2 but, unlike an error or a timeout, keeps the callback.
        if (what == 3) {
            mLoadTimeoutHandler.removeCallbacksAndMessages(null);

            if (mCallback != null) {
                mCallback.splashLoadComplete(this, 2);
            }
        }
        if (what == 4) {
            mLoadTimeoutHandler.removeCallbacksAndMessages(null);

            // Styling is applied before the caller is told the ad is ready.
            if (data != null) {
                ((AbstractInterstitialAd) data).dispatchProgress(mTitleColor, mSubTitleColor, mContentColor);
                ((AbstractInterstitialAd) data).dispatchTimeout(mBackgroundColor);
                ((AbstractInterstitialAd) data).dispatchScaleChange(mBackgroundImage, mBackgroundScaleType);
            }

            if (mCallback != null) {
                mCallback.splashLoadComplete(this, 0);
            }
        }
        if (what == 5) {
            mLoadTimeoutHandler.removeCallbacksAndMessages(null);

            if (mCallback != null) {
                mCallback.splashDidSelected(this);
            }
        }
        if (what == 8) {
            mLoadTimeoutHandler.removeCallbacksAndMessages(null);

            if (mCallback != null) {
                mCallback.splashDidClosed(this);
            }
        }
    }

    /**
     * 设置Activity页面为全屏样式，该方法在setContentView方法调用前调用。
     * 如不使用该方法设置，则需在AndroidManifest.xml中对应Activity样式中设置。
     * @param activity 全屏广告展示窗口
     */
    public static void makeSplashFullScreen(Activity activity) {
        activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (activity.getActionBar() != null) activity.getActionBar().hide();
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = activity.getWindow().getDecorView();
        // Covers API 12 to 18 (after HONEYCOMB, before KITKAT); API 11 and below set no flags
        // here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * 锁定Activity页面的屏幕方向
     * @param activity 全屏广告展示窗口
     */
    public static void makeSplashOrientationFixed(Activity activity) {
        DeviceUtils.lockOrientation(activity);
    }

    /**
     * 设置广告加载超时时间，超时后回调加载结果
     * 默认7000毫秒，最小2000毫秒
     * @param millisecond 超时毫秒数
     */
    public void setTimeoutDuration(int millisecond) {
        // Minimum of 2000 ms: 500 becomes 2000, while 9000 stays 9000.
        mLoadTimeoutMillisecond = Math.max(2000, millisecond);
    }

    /**
     * 判断广告是否请求完成
     *
     * @return 是/否
     */
    public boolean isReady() {
        return mInterstitialFull.isPreloaded();
    }

    /**
     * 设置广告结果回调
     *
     * @param delegate 回调接口
     */
    public void setCallback(Callback delegate) {
        mCallback = delegate;
    }

    /**
     * 加载广告
     */
    public void load() {
        Logger.info("Splash ad (" + mAdUnitID + ") start requesting...");

        // The timeout is armed after the load request. Any core event before it fires cancels it.
        mInterstitialFull.loadSlot(mAdUnitID);
        if (mLoadTimeoutMillisecond > 0) {
            mLoadTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On timeout the caller gets 8 and the callback is cleared, so a late ready or
                    // error event is not delivered.
                    if (mCallback != null) {
                        mCallback.splashLoadComplete(DamSplash.this, 8);
                    }
                    mCallback = null;
                }
            }, mLoadTimeoutMillisecond);
        }
    }
    /**
     * 设置广告联盟返回的ID（必须设置才能请求广告）
     *
     * @param id 广告联盟返回的ID
     */
    public void setAdUnitID(String id) {
        mAdUnitID = id;
    }

    /**
     * 设置广告图片背景色（用于广告图片刚加载时填充背景色）
     *
     * @param color 颜色
     */
    public void setAdBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /**
     * 设置广告通用字体颜色
     * @param color 颜色
     */
    public void setAdContentColor(int color) {
        mContentColor = color;
    }

    /**
     * 设置广告图片容器的背景图片和展示样式
     *
     * @param bitmapID 背景图片
     * @param scaleType 图片缩放填充样式
     */
    public void setAdBackgroundImage(int bitmapID, ImageView.ScaleType scaleType) {
        mBackgroundImage = bitmapID;
        mBackgroundScaleType = scaleType;
    }

    public void setAdFooterImage(ViewGroup imageView) {
        mInterstitialFull.setFooterView(imageView);
    }

    /**
     * 设置广告标题和辅助标题的字体颜色
     * @param primary 标题颜色
     * @param secondary 副标题颜色
     */
    public void setAdTitleColor(int primary, int secondary) {
        mTitleColor = primary;
        mSubTitleColor = secondary;
    }

    /**
     * 广告显示
     */
    public void show() {
        mInterstitialFull.show();
    }
}
