/*
 * Shows a single full-size image as an interstitial. setExposureListener loads the image, capped
 * at 720, and reports success only when the bitmap is present. getDefaultView stretches that
 * bitmap over a white RelativeLayout. The style callbacks do nothing, so colors and resources
 * given to this view have no effect.
 */
package com.teltenor.dam.interstitial;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.models.rest.DamModels;

public class ImageAdView extends CloseableAdView {
    private int widthPx;
    private int heightPx;
    private Context context;
    private RelativeLayout rootLayout;

    public ImageAdView(Context context, DamModels.Adobj adObj, int widthPx, int heightPx)
    {
        super(context, adObj);

        this.context = context;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    /**
     * Styling callbacks are accepted but ignored for plain image ads.
     */
    @Override
    public void onTimeout(int color) { }
    @Override
    public void onProgress(int color, int extColor, int subColor) { }
    @Override
    public void onScaleChanged(int resource, ImageView.ScaleType type) { }
    @Override
    public void setExposureListener(final ExposureListener exposureListener)
    {
        getAdConfig().initLoader();
        int maxResolution = 720;
        // 加载广告组件
        getAdConfig().loadImage(maxResolution);
        // 异步请求广告资源
        getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
            @Override
            public void onLoaded() {
                // The result depends only on the image bitmap; a missing bitmap reports false.
                boolean result = getAdConfig().getImageBitmap() != null;
                exposureListener.onExposure(ImageAdView.this, result);
            }
        });
    }

    @Override
    public View getDefaultView()
    {
        rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundColor(Color.WHITE);

        // 普通图片
        ImageView imgView = new ImageView(context);
        // FIT_XY stretches the bitmap to fill the view, ignoring its aspect ratio.
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgView.setImageBitmap(getAdConfig().getImageBitmap());
        // Params are read after addView so the parent has supplied RelativeLayout.LayoutParams.
        rootLayout.addView(imgView);
        ((RelativeLayout.LayoutParams)imgView.getLayoutParams()).setMargins(0, 0, 0, 0);
        ((RelativeLayout.LayoutParams)(imgView.getLayoutParams())).width = RelativeLayout.LayoutParams.MATCH_PARENT;
        ((RelativeLayout.LayoutParams)(imgView.getLayoutParams())).height = RelativeLayout.LayoutParams.MATCH_PARENT;

        return rootLayout;
    }
}
