/*
 * Drives one interstitial ad from request to close and reports each stage to the Callback as a
 * numeric code. load configures the AdLoader and requests ads; on success one ad is picked at
 * random, wrapped in an ImageAdView or AdLayoutView, and code 2 is sent. The view's asset load
 * then reports 4 with the view or 3 without it. show must follow a successful load, since it
 * attaches adView to a new AdDialog, and it works only once per instance. A close event sends 8,
 * dismisses the dialog and detaches the view; a click opens the target, sends its reports and
 * sends 5.
 */
package com.teltenor.dam.interstitial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.AdLoader;
import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.AppContext;
import com.teltenor.device.Constants;
import com.teltenor.device.Logger;

import java.util.List;
import java.util.Random;

// 插屏广告
public class InterstitialAd implements Callbacks, AdBaseView.AdListener {
    // 插屏广告
    // - 获取一个广告
    // - 展示一个广告
    // - 关闭一个广告

    private int width, height;
    private Context context;
    private CloseableAdView adView;
    private AdLoader adLoader = new AdLoader();
    private String placementId;
    /**
     * Holds the latest exposure result set in onExposure; nothing in this class sets it on a
     * click.
     */
    private boolean clicked;

    // 事件监听器
    private Callback listener;

    public InterstitialAd(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        this.context = context;
    }


    /**
     * Zero in either dimension means the size is derived from the screen at a 1.2 height-to-width
     * ratio. For 1080 by 1920, the ratio 1.78 exceeds 1.2, giving 864 by 1036. For 1920 by 1080,
     * it gives height 864 and width 720.
     */
    private static PointI createAdSize(int width, int height) {
        WindowManager windowManager =
                ((WindowManager) AppContext.appContext.getSystemService(Context.WINDOW_SERVICE));
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        if (width == 0 || height == 0) {
            float ratio = screenHeight/(float)screenWidth;
            if (ratio > 1.2f) {
                width = (int) (screenWidth * 0.8);
                height = (int) (width * 1.2);
            }
            else
            {
                height = (int) (screenHeight * 0.8);
                width = (int) (height / 1.2);
            }
        }

        return new PointI(width, height);
    }

    private void loadAdView(DamModels.Adobj adObj) {
        // show computes the same size for the dialog, so the view and the dialog match.
        PointI size = createAdSize(this.width, this.height);
        if (AdWrapper.isSingleImageAd(adObj))
            adView = new ImageAdView(AppContext.appContext, adObj, size.x, size.y);
        else
            adView = new AdLayoutView(AppContext.appContext, adObj, size.x, size.y);
        adView.setExposureListener(new AdBaseView.ExposureListener() {
            @Override
            public void onExposure(AdBaseView view, boolean result) {
                clicked = result;
                // Code 4 means the assets are ready and carries the view; 3 means they failed and
                // carries null.
                int code = result ? 4 : 3;
                CloseableAdView resultView = result ? adView : null;
                listener.onResult(code, resultView);
            }
        });
        adView.setListener(this);
    }

    @SuppressLint("HandlerLeak")
    private void requestAds() {
        // 请求广告数据
        adLoader.loadAds(new AdLoader.LoadCallback() {
            @Override
            public void onAdsLoaded(int result, Object item, int error) {
                // Without a listener, loaded ads are dropped and no view is created.
                if (listener != null) {
                    List<DamModels.Adobj> items = ((List<DamModels.Adobj>) item);
                    // Success needs result 1 and a non-empty list; otherwise code 1 is sent with
                    // the loader's error value.
                    if (result == 1 && items.size() > 0) {
                        // 广告预处理
                        Logger.info("Load " + items.size() + " ads, " + "load prepare the random one");
                        Random random = new Random();
                        // nextInt picks uniformly from 0 to size minus one, so any ad in the batch
                        // can be shown.
                        int idx = random.nextInt(items.size());
                        loadAdView(items.get(idx));

                        // 通知准备完毕
                        listener.onResult(2, null);
                    } else {
                        // 通知准备错误
                        listener.onResult(1, error);
                    }
                }
            }
        });
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }


    private AdDialog dialog;

    @Override
    public void onAdEvent(AdBaseView view)
    {
        // 关闭
        listener.onResult(8, null);
        // 隐藏
        if (dialog != null)
            dialog.dismiss();

        // Removes the ad from the dialog root and resumes timed reports through
        // CloseableAdView.detach.
        adView.detach(dialog.rootLayout);
    }

    @Override
    public void onAdClick(AdBaseView view, float rx, float ry)
    {
        // 暂停定时上报
        adView.pauseTimedReports();
        // 打开跳转链接
        adView.openAdTarget(context, placementId, null);
        // 上报点击
        adView.reportClick(placementId, rx, ry);
        // 检测URL
        view.reportDetectUrls();

        // 通知点击
        listener.onResult(5, null);
    }

    public boolean isClicked() {
        return this.clicked;
    }


    public boolean load(String placementId) {
        this.placementId = placementId;

        // Requests a single ad of the medium rectangle size with position type 2; the method
        // returns true even if the request later fails.
        adLoader.setAdCount(1);
        adLoader.setPositionId(placementId);
        adLoader.setSize(Constants.SIZE_MEDIUM_RECT.width, Constants.SIZE_MEDIUM_RECT.height);
        adLoader.setPositionType(2);
        requestAds();

        return true;
    }

    public void show() {
        // 已经展现过一次了
        if (dialog != null)
            Logger.warn("The Interstitial AD already displayed! Don't display more than once!");
        else {
            PointI size = createAdSize(this.width, this.height);
            dialog = new AdDialog(context, size.x, size.y);
            dialog.show();

            adView.attach(dialog.rootLayout);
        }
    }

    private class AdDialog extends Dialog implements DialogInterface.OnKeyListener {
        private Context context;
        private int width, height;
        private RelativeLayout rootLayout;

        AdDialog(Context context, int width, int height) {
            super(context);
            this.context = context;
            this.width = width;
            this.height = height;

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The transparent window background leaves only the ad's white root visible.
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            // Touches outside the dialog do not close it; the close button is the way out.
            setCanceledOnTouchOutside(false);
            setOnKeyListener(this);

            rootLayout = new RelativeLayout(context);
            setContentView(rootLayout);
            // The params are set after setContentView, which is when they are created for the
            // root.
            rootLayout.getLayoutParams().width = width;
            rootLayout.getLayoutParams().height = height;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consumes the back key so it cannot dismiss the ad; other keys pass through.
            return (keyCode == KeyEvent.KEYCODE_BACK);
        }
    }
}
