/*
 * Rotating banner ad view. start() sets the unit and issues a request through AdLoader. The result
 * is posted to the main-thread handler, where onLoaded builds an ad view and waits for its
 * exposure callback. On exposure the new ad is swapped in with the switch animator, and the next
 * request is scheduled SWITCH_INTERVAL later, as it also is after a failure. The running flag and
 * the single handler tie the cycle together: stop() clears pending work and detaches the shown ad,
 * and any callback that arrives later is dropped.
 */
package com.teltenor.dam.banner.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.AdLoader;
import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.ads.view.AdViewBase;
import com.teltenor.dam.ads.view.BannerAdView;
import com.teltenor.dam.ads.view.ImageAdView;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.Logger;
import com.teltenor.device.animation.RichTextParser;

import java.util.List;

/**
 * 轮换的横幅广告：start后请求一条横幅广告（广告位类型1），就绪后用切换动画换上，
 * 每隔SWITCH_INTERVAL再请求下一条；请求失败时也在间隔后重试。
 * 向动作回调报告：1失败（附错误码）、2已收到广告、3素材未就绪、4显示（附广告视图）、5点击。
 */
public class BannerView extends RelativeLayout implements AdBaseView.AdListener {
    /**
     * The interval is in milliseconds, so a new ad is requested 30 seconds after each result.
     */
    static final int SWITCH_INTERVAL = 30000;

    private RichTextParser animator;
    private Callbacks.Callback actionHandler;
    private final AdLoader loader = new AdLoader();
    /**
     * All timers and loader results go through this one main-thread handler, so
     * removeCallbacksAndMessages(null) cancels both a pending rotation and any loaded result that
     * has not run yet.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String unitId;
    private boolean running;
    private AdViewBase current;
    private RelativeLayout currentPanel;

    public BannerView(Context context, RichTextParser animator) {
        super(context);
        this.animator = animator;
    }

    public void setSwitchAnimator(RichTextParser animator) {
        this.animator = animator;
    }

    public void setActionHandler(Callbacks.Callback handler) {
        this.actionHandler = handler;
    }

    public void start(String unitId) {
        this.unitId = unitId;
        running = true;
        // Clearing the queue first means calling start again restarts the cycle instead of running
        // two timers at once.
        handler.removeCallbacksAndMessages(null);
        request();
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        // The old panel stays a child of this layout; only the ad is detached from it.
        if (current != null && currentPanel != null) {
            current.detach(currentPanel);
        }
    }

    private void report(int action, Object data) {
        if (actionHandler != null) {
            actionHandler.onResult(action, data);
        }
    }

    private void scheduleNext() {
        // Clears any earlier timer, so only one pending request exists even if both a failure and
        // an exposure schedule one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    request();
                }
            }
        }, SWITCH_INTERVAL);
    }

    private void request() {
        // Before layout the view has no size, so the request falls back to 640 by 100. The same
        // size is passed on to onLoaded so the ad view matches what was requested.
        final PointI size = new PointI(getWidth() > 0 ? getWidth() : 640, getHeight() > 0 ? getHeight() : 100);
        loader.setPositionId(unitId);
        loader.setPositionType(1);
        loader.setAdCount(1);
        loader.setSize(size.x, size.y);
        loader.loadAds(new AdLoader.LoadCallback() {
            @Override
            public void onAdsLoaded(final int result, final Object data, final int code) {
                // The loader may call back on another thread, so handling is moved to the main
                // thread before views are touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(result, (List<?>) data, code, size);
                    }
                });
            }
        });
    }

    private void onLoaded(int result, List<?> ads, int code, PointI size) {
        if (!running) {
            return;
        }
        // When the result is not 1 the list is never read, so a null data value on failure is
        // never dereferenced.
        if (result != 1 || ads.isEmpty()) {
            Logger.info("Banner (" + unitId + ") got no ad, code " + code);
            report(1, code);
            scheduleNext();
            return;
        }
        report(2, null);
        DamModels.Adobj ad = (DamModels.Adobj) ads.get(0);
        // A single-image ad gets a BannerAdView; every other kind gets an ImageAdView.
        final AdViewBase view = AdWrapper.isSingleImageAd(ad)
                ? new BannerAdView(getContext(), ad, size) : new ImageAdView(getContext(), ad, size);
        view.setListener(this);
        view.setExposureListener(new AdBaseView.ExposureListener() {
            @Override
            public void onExposure(AdBaseView adView, boolean ready) {
                if (ready) {
                    show(view);
                    report(4, view);
                } else {
                    report(3, null);
                }
                // The next rotation is scheduled whether or not the assets were ready, so an ad
                // that never becomes ready does not stop the cycle.
                scheduleNext();
            }
        });
    }

    private void show(AdViewBase view) {
        final AdViewBase old = current;
        final RelativeLayout oldPanel = currentPanel;
        RelativeLayout panel = new RelativeLayout(getContext());
        // The new panel is added last, so it sits above the old one while the switch animation
        // runs.
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.attach(panel);
        current = view;
        currentPanel = panel;
        // On the first ad oldPanel is null. Otherwise the old ad is detached and its panel removed
        // only after the animation finishes, so both stay visible during the transition.
        animator.switchViews(oldPanel, panel, new Runnable() {
            @Override
            public void run() {
                if (old != null) {
                    old.detach(oldPanel);
                    removeView(oldPanel);
                }
            }
        });
    }

    @Override
    public void onAdClick(AdBaseView view, float x, float y) {
        // Timed reports are paused before the target is opened, so time spent on the target is not
        // reported as viewing time.
        view.pauseTimedReports();
        view.openAdTarget(getContext(), unitId, null);
        view.reportClick(unitId, x, y);
        view.reportDetectUrls();
        report(5, null);
    }

    @Override
    public void onAdEvent(AdBaseView view) {
    }
}
