/*
 * Shows a splash ad in a caller-supplied container. It chooses between the third-party SplashAD
 * library and the host ad server from per-slot settings in the locally stored app info, and falls
 * back from one source to the other when the first yields nothing. Progress reaches the caller
 * only through integer codes passed to the registered Callbacks.Callback, so setCallback must be
 * called before loadSlot. A server ad is first preloaded into an AbstractInterstitialAd handler,
 * and show() then lays it out. Each third-party request, exposure, click and error is also posted
 * as a report to the ad server.
 */
package com.teltenor.dam.c.a.a.interstitial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.teltenor.dam.ad.core.AdLoader;
import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.device.AppInfoHolder;
import com.teltenor.dam.device.LocalStore;
import com.teltenor.dam.device.TokenManager;
import com.teltenor.dam.download.HttpClientHolder;
import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.device.Constants;
import com.teltenor.device.DensityUtils;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;
import com.teltenor.http.HttpClient;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.dam.models.store.AppInfo;

import java.util.List;
import java.util.UUID;

/**
 * Acts as both the loader's result sink and the listener for the server ad view's close and click
 * events.
 */
public class GdtSplashAd  implements Callbacks, AdBaseView.AdListener {
    private Context context;
    private ViewGroup container;
    private Callbacks.Callback callback;
    private ViewGroup footerView;
    private SplashLayout splashView;
    private BroadcastReceiver closeReceiver;
    /**
     * Created only by preload(); show() does nothing while this is null.
     */
    private AbstractInterstitialAd adHandler;
    /**
     * A server ad held back while the third-party splash is tried first; onNoAD preloads it if
     * that attempt fails.
     */
    private DamModels.Adobj pendingAd;
    private String slotId;
    private boolean preloaded;
    /**
     * Set after the first close so that code 8 reaches the callback at most once per instance.
     */
    private boolean completed ;
    private AdLoader adRequest = new AdLoader();

    /**
     * Both ids start empty, so with no stored app info every third-party path stays disabled.
     */
    private String thirdSlotId = "";
    private String appKey = "";
    private SplashAD splashAd;

    public GdtSplashAd(Context context, ViewGroup container){
        this.context =context;
        this.pendingAd = null;
        this.completed = false;
        this.container = container;
    }

    /**
     * Sends code 2 at once, then code 4 with the handler or code 3 with null once the handler
     * reports exposure success or failure.
     */
    private void preload(DamModels.Adobj ad) {
        Logger.info("Splash preload begin");
        callback.onResult(2, null);
        // Single-image ads get the splash renderer and every other ad gets the interstitial image
        // renderer.
        if (AdWrapper.isSingleImageAd(ad)) {
            adHandler = new SplashImageAd(context, ad);
        } else {
            adHandler = new InterstitialImageAd(context, ad);
        }

        adHandler.setExposureListener(new AdBaseView.ExposureListener() {
            @Override
            public void onExposure(AdBaseView view, boolean success) {
                Logger.info( "Splash preload complete");
                preloaded = success;
                callback.onResult(success ? 4 : 3,
                      success ? adHandler : null);
            }
        });
        // Routes the view's close and click events to onAdEvent and onAdClick.
        adHandler.setListener(this);
    }

    /**
     * Always returns true, because the outcome is delivered only through the callback.
     */
    public boolean loadSlot(String slotId) {
        this.slotId = slotId;

        boolean useGDT = false;
        AppInfo data = LocalStore.getInstance().getAppInfo();
        if (data != null) {
            useGDT = data.isGDTHighestPriority(slotId);
            appKey = data.getGDTAppKey(slotId);
            thirdSlotId = data.getGDTSlotId(slotId);

            // A third-party slot needs both an app key and a slot id, so missing either cancels
            // the priority.
            if (StringUtils.isEmpty(thirdSlotId) || StringUtils.isEmpty(appKey)) {
                useGDT = false;
            }
        }

        // With priority, the third-party splash goes first (testLoadAd true lets onNoAD fall back
        // to the server); otherwise the server goes first, and fallback is allowed only when both
        // ids are present.
        if (useGDT) {
            showSplashAd(true);
        } else {
            requestAd(!StringUtils.isEmpty(thirdSlotId) && !StringUtils.isEmpty(appKey));
        }
        return true;
    }

    /**
     * showThirdAdOnFailure lets a deferred or empty server result hand over to the third-party
     * splash instead of failing.
     */
    private void requestAd(boolean showThirdAdOnFailure) {
        boolean hasFooter = true;
        int extHeight = 0;

        adRequest.setAdCount(1);
        adRequest.setPositionId(slotId);
        adRequest.setPositionType(3);

        // Without a footer, portrait requests ask for the full portrait size.
        if (footerView == null) {
            hasFooter = false;
        }

        int width;
        int height;
        // In landscape the full portrait constant is sent with width and height swapped, and
        // extHeight stays 0.
        if (DeviceUtils.isLandscape(context)) {
            width = Constants.SIZE_PORTRAIT_FULL.height;
            height = Constants.SIZE_PORTRAIT_FULL.width;
        } else {
            // Portrait sends the 720X1080 size with an extHeight of 200, unless there is no footer
            // or the device prefers full screen.
            extHeight = 200;
            width = Constants.SIZE_720X1080.width;
            height = Constants.SIZE_720X1080.height;
            if (!hasFooter || DeviceUtils.prefersFullScreen(context)) {
                width = Constants.SIZE_PORTRAIT_FULL.width;
                height = Constants.SIZE_PORTRAIT_FULL.height;
            }
        }

        adRequest.setSizeWithExtHeight(width, height, extHeight);

        adRequest.loadAds(new AdLoader.LoadCallback() {
            @Override
            public void onAdsLoaded(int error, Object result, int ext) {
                Logger.info("Splash request complete");

                if (callback != null) {
                    List list = (List) result;
                    // Success needs code 1 and at least one ad, and only the first list entry is
                    // used.
                    if(error == 1 && list.size() > 0) {
                        Logger.info( "Load " + list.size() + " ads, load prepare the random one" );
                        DamModels.Adobj ad = (DamModels.Adobj) list.get(0);
                        // A non-high priority ad gives way to the GDT splash when one is configured
                        boolean displayThirdAdFirst = ad.hasPType() && ad.getPType() != DamModels.PriorityType.HIGH
                                && showThirdAdOnFailure;
                        // Example: an ad whose priority type is set and is not HIGH, with both
                        // third-party ids present, is stashed in pendingAd while the third-party
                        // splash runs.
                        if (displayThirdAdFirst) {
                            pendingAd = ad;
                            showSplashAd(false);
                        } else {
                            preload(ad);
                        }
                    } else {
                        // Only ext values 204 or 250 trigger the third-party fallback; any other
                        // failure passes ext to the caller with code 1.
                        if((ext == 204 || ext == 250)  && showThirdAdOnFailure) {
                            showSplashAd(false);
                        } else {
                            callback.onResult(1, ext);
                        }
                    }
                }
            }
        });
    }

    /**
     * testLoadAd is true only when the third-party splash was tried before any server request, so
     * a no-ad result may still query the server.
     */
    private void showSplashAd(boolean testLoadAd){
        ViewGroup splashADContainer = container;
        // With a footer, the splash area and the footer share a vertical LinearLayout added to the
        // container.
        if (footerView != null) {
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            container.addView(content);
            content.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            content.getLayoutParams().height= ViewGroup.LayoutParams.MATCH_PARENT;

            // Zero heights with weights 85 and 15 split the height between the two areas: a 2000
            // px container gives 1700 px to the splash and 300 px to the footer.
            splashADContainer = new RelativeLayout(context);
            content.addView(splashADContainer);

            ((LinearLayout.LayoutParams) splashADContainer.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams) splashADContainer.getLayoutParams()).height = 0;
            ((LinearLayout.LayoutParams) splashADContainer.getLayoutParams()).weight = 85;

            // The footer stays invisible until onADPresent, so it does not appear over an empty
            // area.
            content.addView(footerView);
            ((LinearLayout.LayoutParams) footerView.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams) footerView.getLayoutParams()).height = 0;
            ((LinearLayout.LayoutParams) footerView.getLayoutParams()).weight = 15;
            footerView.setVisibility(View.INVISIBLE);
        }
        splashAd = new SplashAD((Activity) context, splashADContainer, null,
                appKey, thirdSlotId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                Logger.info("onADDismissed");
                callback.onResult(8,null);
            }

            @Override
            public void onNoAD(AdError err) {
                Logger.info("onNoAD error code " + err.getErrorCode() + " " + err.getErrorMsg());
                reportError(err.getErrorCode());

                // Fallback order on no-ad: a stashed server ad is preloaded, then a server request
                // is made if the third-party splash went first, else code 1 with 205 is sent.
                if (pendingAd != null) {
                    preload(pendingAd);
                } else {
                    if (testLoadAd) {
                        // Passes false so that a failed server request cannot start the
                        // third-party splash again.
                        requestAd(false);
                    } else {
                        callback.onResult(1, 205);
                    }
                }
            }

            @Override
            public void onADPresent() {
                Logger.info("onADPresent");
                if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                }
                // Sends codes 2 and 4 together, since the third-party splash has no separate
                // preload step.
                callback.onResult(2, null);
                callback.onResult(4, null);
            }

            @Override
            public void onADClicked() {
                Logger.info("onADClicked");
                reportClick();
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                Logger.info("onADTick");
            }

            @Override
            public void onADExposure() {
                Logger.info("onADExposure");
                reportExposure();
            }
        }, 0);

        // One request report is posted for each third-party splash created.
        reportRequest();
    }

    /**
     * Uses the container's current width and height, so the container must already be laid out,
     * because its size reads 0 before layout.
     */
    public void show() {
        Logger.info("Splash display begin");
        if (adHandler != null) {
            if (splashView != null) {
                Logger.warn("The Splash AD already displayed! Don't display more than once!");
            } else {
                splashView = new SplashLayout(context, container.getWidth(), container.getHeight(), footerView);
                container.addView(splashView);
                Logger.info("Add splash content view into container...");
                splashView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                splashView.getLayoutParams().height= ViewGroup.LayoutParams.MATCH_PARENT;

                adHandler.showSplash(splashView.topLayout, splashView.width, splashView.height);
                // The receiver listens for the slot id plus ".info_close", the same action string
                // onAdClick hands to openAdTarget, and any matching broadcast closes the ad.
                if (closeReceiver == null) {
                    closeReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            onAdEvent(adHandler);
                        }
                    };
                    context.registerReceiver(closeReceiver, new IntentFilter(adHandler.getSlotId() + ".info_close"));
                }

                Logger.info("Splash display complete");
            }
        }
    }

    /**
     * Unregisters the close receiver if it is still registered when the object is collected, and
     * logs any failure instead of throwing.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (closeReceiver != null) {
            try {
                context.unregisterReceiver(closeReceiver);
                closeReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Footers are ignored in landscape, so footerView stays null there and every landscape path
     * takes the no-footer branch; orientation is checked only when this is called.
     */
    public void setFooterView(ViewGroup footerView) {
        if(DeviceUtils.isLandscape(context)) {
            Logger.warn("Cannot set display with footer view when device is Landscape!");
        } else {
            this.footerView = footerView;
        }
    }

    public void setCallback(Callbacks.Callback callback) {
        this.callback = callback;
    }

    private void reportError(int errorCode) {
        reportAction(DamModels.ThirdAdActionType.Error,errorCode);
    }

    /**
     * Builds a report holding one action stamped with the current token, both slot ids, the app id
     * and a fresh random UUID, then posts its bytes; any exception is caught and printed so
     * reporting cannot break the ad flow.
     */
    private void reportAction(DamModels.ThirdAdActionType actionType, int errorCose) {
        try {
            DamModels.ThirdAdActionReport.Builder actionReportBuilder = DamModels.ThirdAdActionReport.newBuilder();
            actionReportBuilder.setPversion("1.8");
            actionReportBuilder.setToken(TokenManager.getToken().getTokenidFromAddamToken());
            actionReportBuilder.setDamid(TokenManager.getToken().getDamidFromAddamToken());
            DamModels.ThirdAdAction.Builder action = DamModels.ThirdAdAction.newBuilder();
            action.setType(actionType);
            action.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
            // Null slot ids become empty strings before they go into the builder.
            action.setSlotid(slotId == null ? "" : slotId);
            action.setThirdSlotId(thirdSlotId == null ? "" : thirdSlotId);
            action.setAdType(DamModels.ThirdAdType.GDT);
            action.setAppid(AppInfoHolder.getAppInfo().getAppId());
            action.setUnique(UUID.randomUUID().toString());
            action.setErrorNo(errorCose);
            DamModels.ThirdAdAction actionsItem = action.build();
            if (actionsItem != null) {
                actionReportBuilder.addActions(actionsItem);
            }
            DamModels.ThirdAdActionReport tarReport = actionReportBuilder.build();
            // The response is only logged, and nothing is retried when a report fails.
            HttpClientHolder.getClient().post(EndpointUrls.getGdtInfoUrl(), tarReport.toByteArray(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(HttpClient.Request2 request2) {
                    Logger.info("reportGDTActionEvent " + actionType + " "
                            + request2.success + " code " + request2.statusCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportRequest() {
        reportAction(DamModels.ThirdAdActionType.Request, 0);
    }

    private void reportExposure() {
        reportAction(DamModels.ThirdAdActionType.Exposure, 0);
    }

    private void reportClick() {
        reportAction(DamModels.ThirdAdActionType.Click, 0);
    }

    @Override
    public void onAdEvent(AdBaseView view) {
        adHandler.detach(splashView.topLayout);
        if (closeReceiver != null) {
            try {
                context.unregisterReceiver(closeReceiver);
                closeReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!completed) {
            callback.onResult(8, null);
        }
        completed = true;
    }

    @Override
    public void onAdClick(AdBaseView view,float adjustedX, float adjustedY) {
        adHandler.pauseTimedReports();
        adHandler.openAdTarget(context,slotId ,adHandler.getSlotId() + ".info_close");
        adHandler.reportClick(slotId  , adjustedX, adjustedY);
        view.reportDetectUrls();
        callback.onResult(5, null);
    }

    /**
     * True only after preload's exposure listener reports success; the third-party path never sets
     * it.
     */
    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * A vertical layout with a fixed-size, horizontally centred top area for the ad and a weight-1
     * bottom area that takes the remaining height for the footer.
     */
    private class   SplashLayout extends LinearLayout {
        private Context context;
        private RelativeLayout topLayout;
        private int width;
        private int height;

        private SplashLayout(Context context, int containerWidth, int containerHeight, ViewGroup footerView) {
            super(context);
            this.context = context;
            setBackgroundColor(Color.WHITE);
            setOrientation(LinearLayout.VERTICAL);

            // In landscape the ad fills the container's full size.
            if (DeviceUtils.isLandscape(context)) {
                width = containerWidth;
                height = containerHeight;
            } else {
                // In portrait the width is always the container width, and the height follows the
                // aspect ratio of one size constant.
                PointI point = adHandler.getAdConfig().getAdSize();
                boolean useFooterSize;
                // The shorter 720X1080 ratio is considered only with a footer and an ad whose
                // configured height differs from the full portrait height.
                if (GdtSplashAd.this.footerView != null && point.y != Constants.SIZE_PORTRAIT_FULL.height) {
                    width = containerWidth;
                    height = (int) (containerWidth * ((float) Constants.SIZE_720X1080.height / Constants.SIZE_720X1080.width));
                    useFooterSize = true;
                } else {
                    useFooterSize = false;
                }
                // The final choice is the 720X1080 ratio when that case holds and full screen is
                // not preferred, otherwise the full portrait ratio; example: a 1000 px wide
                // container gets a height of (int)(1000 × constant height ÷ constant width).
                if (useFooterSize && !DeviceUtils.prefersFullScreen(context)) {
                    width = containerWidth;
                    height = (int) (containerWidth * ((float) Constants.SIZE_720X1080.height / Constants.SIZE_720X1080.width));
                } else {
                    width = containerWidth;
                    height = (int) (containerWidth * ((float) Constants.SIZE_PORTRAIT_FULL.height / Constants.SIZE_PORTRAIT_FULL.width));
                }
            }
            // The computed width and height are also read by show() to size the ad inside this
            // area.
            topLayout = new RelativeLayout(this.context);
            addView(topLayout);
            ((LinearLayout.LayoutParams) topLayout.getLayoutParams()).width = width;
            ((LinearLayout.LayoutParams) topLayout.getLayoutParams()).height = height;
            ((LinearLayout.LayoutParams) topLayout.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

            // A zero height with weight 1 gives the bottom area all the height left after the top
            // area.
            RelativeLayout bottomLayout = new RelativeLayout(this.context);
            addView(bottomLayout);
            ((LinearLayout.LayoutParams) bottomLayout.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams) bottomLayout.getLayoutParams()).height= 0;
            ((LinearLayout.LayoutParams) bottomLayout.getLayoutParams()).weight = 1;

            if (footerView != null) {
                // A view can have only one parent, and showSplashAd may already have placed the
                // footer in its own layout, so it is detached before being re-added.
                if (footerView.getParent() != null) {
                    ((ViewGroup) footerView.getParent()).removeView(footerView);
                }
                footerView.setVisibility(View.VISIBLE);
                bottomLayout.addView(footerView);
                footerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                footerView.getLayoutParams().height= ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // Without a footer, the bottom area shows the app icon and name centred on a white
                // background.
                RelativeLayout defaultFooterView = new RelativeLayout(context);
                defaultFooterView.setBackgroundColor(Color.WHITE);
                bottomLayout.addView(defaultFooterView);
                defaultFooterView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                defaultFooterView.getLayoutParams().height= ViewGroup.LayoutParams.MATCH_PARENT;

                // The row wraps its content and is centred in the bottom area, so the icon and
                // name stay together.
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setGravity(Gravity.CENTER_VERTICAL);
                defaultFooterView.addView(container);
                container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                container.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
                ((RelativeLayout.LayoutParams) container.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                ImageView leftImage = new ImageView(context);
                container.addView(leftImage);
                leftImage.getLayoutParams().width = DensityUtils.dpToPx(context, 40);
                leftImage.getLayoutParams().height= DensityUtils.dpToPx(context, 40);

                TextView textView = new TextView(context);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(18);
                container.addView(textView);
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
                ((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins(DensityUtils.dpToPx(context, 8), 0, 0, 0);

                String appName = DeviceUtils.getAppName(context);
                Drawable icon = DeviceUtils.getAppIcon(context);
                // The icon and name are set only when both exist, so a missing one leaves the row
                // empty instead of half filled.
                if (!StringUtils.isEmpty(appName) && icon != null) {
                    textView.setText(appName);
                    leftImage.setImageDrawable(icon);
                }
            }

            // Adds a one-pixel grey divider aligned to the top of the bottom area, separating the
            // ad from the footer.
            RelativeLayout lineLayout = new RelativeLayout(this.context);
            lineLayout.setBackgroundColor(0xFF808080);
            bottomLayout.addView(lineLayout);
            ((RelativeLayout.LayoutParams) lineLayout.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((RelativeLayout.LayoutParams) lineLayout.getLayoutParams()).height= 1;
            ((RelativeLayout.LayoutParams) lineLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }
    }
}
