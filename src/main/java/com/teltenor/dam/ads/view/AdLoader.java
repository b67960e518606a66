package com.teltenor.dam.ads.view;

import android.content.Context;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamModels;

import java.util.List;

/**
 * Requests ads for one position and builds one view per ad. Views are not kept here; they reach
 * the callback only through onExposure.
 */
public class AdLoader implements Callbacks, AdBaseView.AdListener {
    private static final String TAG = AdLoader.class.getName();

    private Context context;
    private String adId;
    private Callback listener;
    private PointI callback;
    private com.teltenor.dam.ad.core.AdLoader requestor;
    private boolean blankMode;

    public AdLoader(Context context, boolean isBlankMode, PointI callback) {
        this.requestor = new com.teltenor.dam.ad.core.AdLoader();
        this.blankMode = isBlankMode;
        this.context = context;
        this.callback = callback;
    }

    private void requestAds() {
        this.requestor.loadAds(new com.teltenor.dam.ad.core.AdLoader.LoadCallback() {
            @Override
            public void onAdsLoaded(int resultStatus, Object data, int reason) {
                // With no listener, the result is dropped and no views are built.
                if (listener == null)
                    return;

                @SuppressWarnings("unchecked")
                List<DamModels.Adobj> adWrappers = (List<DamModels.Adobj>)data;
                // Views are built only when status is 1 and the list is non-empty. That path
                // reports 2; every other case reports 1 with the reason.
                if(resultStatus==1 && adWrappers.size() > 0) {
                    addAdViews(adWrappers);
                    listener.onResult(2, null);
                    return;
                }

                listener.onResult(1, reason);
            }
        });
    }

    private void addAdViews(List<DamModels.Adobj> adWrappers) {
        if (adWrappers != null) {
            // One counter is shared by all views. Each view reports its own result, so the
            // callback gets one 4 or 3 per ad.
            AdResultListener resultListener = new AdResultListener(adWrappers.size());
            for (DamModels.Adobj adobj : adWrappers) {
                // Blank mode overrides the ad's type. Otherwise single-image ads get a banner, and
                // all others get the layout-driven view.
                if (this.blankMode) {
                    BlankAdView blankAdView = new BlankAdView(this.context, adobj, this.callback);
                    blankAdView.setListener(this);
                    blankAdView.setExposureListener(resultListener);
                }
                else if (AdWrapper.isSingleImageAd(adobj)) {
                    BannerAdView bannerAdView = new BannerAdView(this.context, adobj, this.callback);
                    bannerAdView.setListener(this);
                    bannerAdView.setExposureListener(resultListener);
                }
                else {
                    ImageAdView bannerAdView = new ImageAdView(this.context, adobj, this.callback);
                    bannerAdView.setListener(this);
                    bannerAdView.setExposureListener(resultListener);
                }
            }
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onAdEvent(AdBaseView adView) {
    }

    @Override
    public void onAdClick(AdBaseView adView, float x, float y) {
        // Timed reports pause before the target opens. AdViewBase.detach resumes them.
        adView.pauseTimedReports();
        adView.openAdTarget(context, adId, null);
        adView.reportClick(adId, x, y);
        adView.reportDetectUrls();
        listener.onResult(5, null);
    }

    /**
     * Always returns true. The result arrives later through the callback. adId is kept for click
     * reporting.
     */
    public boolean loadAd(String adId) {
        this.adId = adId;

        this.requestor.setPositionId(adId);
        this.requestor.setPositionType(5);
        // Asks for a single ad sized to callback.x by callback.y.
        this.requestor.setAdCount(1);
        this.requestor.setSize(this.callback.x, this.callback.y);
        this.requestAds();
        return true;
    }
    
    private class AdResultListener implements AdBaseView.ExposureListener {
        private int resultCount;
        private int maxCount;

        AdResultListener(int count) {
            this.resultCount = 0;
            this.maxCount = 0;
            this.maxCount = count;
        }
        @Override
        public void onExposure(AdBaseView adView, boolean result) {
            resultCount ++;
            // Passes the view only on success. On failure it passes null.
            listener.onResult(result ? 4 : 3, result ? adView : null);
        }
    }
}
