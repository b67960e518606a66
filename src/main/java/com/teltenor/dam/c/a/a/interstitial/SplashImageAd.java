/*
 * Full-screen splash that shows one image. setExposureListener loads the main image and reports
 * ready when both the image bitmap and layout HTML exist. createView places a center-cropped
 * ImageView at the given width and height inside a white RelativeLayout, which the base class then
 * overlays with its controls. The three style callbacks are ignored.
 */
package com.teltenor.dam.c.a.a.interstitial;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.models.rest.DamModels;

/**
 * 图片广告
 * 覆盖方法。
 */
public class SplashImageAd extends AbstractInterstitialAd {

    /**
     * A new container replaces the field on each call.
     */
    private RelativeLayout container;

    private Context context;

    public SplashImageAd(Context context, DamModels.Adobj ad) {
        super(context, ad);
        this.context = context;
    }

    @Override
    public View createView(int width, int height) {

        container = new RelativeLayout(context);
        container.setBackgroundColor(Color.WHITE);

        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(getAdConfig().getImageBitmap());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(imageView);
        // Exact pixel size with CENTER_CROP: a 1000 by 500 bitmap in a 1080 by 1920 view is scaled
        // by 3.84 to 3840 by 1920, and the centered 1080-px width is kept.
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;

        return container;
    }

    @Override
    public void onTimeout(int closeTextColor) {
    }

    @Override
    public void onProgress(int textColor, int backgroundColor, int descColor) {
    }

    @Override
    public void onScaleChanged(int defaultResource, ImageView.ScaleType scaleType) {
    }

    @Override
    public void setExposureListener(final ExposureListener listener) {
        getAdConfig().initLoader();
        getAdConfig().resolveLayout();
        getAdConfig().loadImage(0);

        getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
            @Override
            public void onLoaded() {
                // The layout HTML is required for readiness even though createView does not use
                // it.
                boolean ready = getAdConfig().getImageBitmap() != null
                        && getAdConfig().getLayoutHtml() != null;
                listener.onExposure(SplashImageAd.this, ready);
            }
        });
    }

}
