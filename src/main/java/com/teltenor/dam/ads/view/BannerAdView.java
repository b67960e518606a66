package com.teltenor.dam.ads.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltenor.device.ColorPalette;
import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamModels;

/**
 * Shows a single bitmap that fills the panel, with a small label in the top-right corner.
 */
public class BannerAdView extends AdViewBase {
    private ImageView image;

    public BannerAdView(Context context, DamModels.Adobj adWrapper, PointI callback) {
        super(context, adWrapper, callback);
    }

    /**
     * Style callbacks are ignored; this view has no text or background to restyle.
     */
    @Override
    public void onTimeout(int color) {
    }

    @Override
    public void onProgress(int color, int color2, int color3) {
    }

    @Override
    public void onScaleChanged(int res, ImageView.ScaleType type) {
    }

    @Override
    public void attach(ViewGroup panel) {
        super.attach(panel);
    }

    @Override
    public void setExposureListener(final ExposureListener listener) {
        this.getAdConfig().initLoader();
        this.getAdConfig().loadImage(720);
        this.getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
            @Override
            public void onLoaded() {
                // Only the main image decides exposure. Icon and creative image are not requested
                // here.
                boolean result = getAdConfig().getImageBitmap() != null;
                listener.onExposure(BannerAdView.this, result);
            }
        });
    }

    @Override
    public View getDefaultView() {
        RelativeLayout frame = new RelativeLayout(context2);
        frame.setBackgroundColor(Color.WHITE);

        image = new ImageView(context2);
        image.setImageBitmap(getAdConfig().getImageBitmap());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // FIT_XY stretches the bitmap to the frame, so a different aspect ratio distorts it.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(image, rl);
        
        TextView suspendAd = new TextView(context2);
        suspendAd.setText(" 广告 ");
        suspendAd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
        suspendAd.setTextColor(Color.WHITE);
        suspendAd.setBackgroundColor(ColorPalette.greyColor());
        // Added after the image so it draws on top of it.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        frame.addView(suspendAd, param);
        
        return frame;
    }

    @Override
    public void detach(ViewGroup panel) {
        super.detach(panel);
    }
}
