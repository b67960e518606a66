package com.teltenor.dam.ads.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltenor.device.StringUtils;
import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adds only a transparent frame over a panel that already shows this ad's content, so the frame
 * catches touches and reports for it.
 */
public class BlankAdView extends AdViewBase {
    private ArrayList<WeakReference<View>> blankViews = new ArrayList<WeakReference<View>>();

    public BlankAdView(Context context, DamModels.Adobj adWrapper, PointI callback) {
        super(context, adWrapper, callback);
    }

    /**
     * Depth-first search over parent's descendants. found is shared across recursion, so after the
     * first match every remaining check and descent is skipped.
     */
    private static void hasMatchingContent(ViewGroup parent, AdWrapper adConfig, boolean[] found) {
        if(parent != null || found[0]==false) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                
                // Button extends TextView, so a button's text is compared here as well.
                if(child instanceof TextView && found[0]==false) {
                    boolean text = StringUtils.equals(((TextView)child).getText().toString(), adConfig.getAdTitle());
                    found[0] = text;
                }
                
                if(child instanceof TextView && found[0]==false) {
                    boolean text = StringUtils.equals(((TextView)child).getText().toString(), adConfig.getAdContent());
                    found[0] = text;
                }
                
                if(child instanceof TextView && found[0]==false) {
                    boolean text = StringUtils.equals(((TextView)child).getText().toString(), adConfig.getSubtitle());
                    found[0] = text;
                }
                
                // Images are matched only by intrinsic width and height, so any drawable with the
                // same pixel size as the bitmap counts as a match.
                if(child instanceof ImageView && found[0]==false) {
                    Drawable dp = ((ImageView)child).getDrawable();
                    if(dp!=null && adConfig.getIconBitmap() != null) {
                        boolean image0 = dp.getIntrinsicWidth()==adConfig.getIconBitmap().getWidth();
                        boolean image1 = dp.getIntrinsicHeight()==adConfig.getIconBitmap().getHeight();
                        found[0] = image0 && image1;
                    }
                }
                // For buttons, the background drawable is compared instead of the image content.
                if(child instanceof Button && found[0]==false) {
                    Drawable dp = child.getBackground();
                    if(dp != null && adConfig.getIconBitmap() != null) {
                        boolean image0 = dp.getIntrinsicWidth()==adConfig.getIconBitmap().getWidth();
                        boolean image1 = dp.getIntrinsicHeight()==adConfig.getIconBitmap().getHeight();
                        found[0] = image0 && image1;
                    }
                }
                
                if(child instanceof ImageView && found[0]==false) {
                    Drawable dp = ((ImageView)child).getDrawable();
                    if(dp!=null && adConfig.getImageBitmap() != null) {
                        boolean image0 = dp.getIntrinsicWidth()==adConfig.getImageBitmap().getWidth();
                        boolean image1 = dp.getIntrinsicHeight()==adConfig.getImageBitmap().getHeight();
                        found[0] = image0 && image1;
                    }
                }
                if(child instanceof Button && found[0]==false) {
                    Drawable dp = child.getBackground();
                    if(dp != null && adConfig.getImageBitmap() != null) {
                        boolean image0 = dp.getIntrinsicWidth()==adConfig.getImageBitmap().getWidth();
                        boolean image1 = dp.getIntrinsicHeight()==adConfig.getImageBitmap().getHeight();
                        found[0] = image0 && image1;
                    }
                }
                
                // Each bitmap is tried in turn: icon, then image, then creative image. A null
                // bitmap skips its own check.
                if(child instanceof ImageView && found[0]==false) {
                    Drawable dp = ((ImageView)child).getDrawable();
                    if(dp!=null && adConfig.getCrtImageBitmap() != null) {
                        boolean image0 = dp.getIntrinsicWidth()==adConfig.getCrtImageBitmap().getWidth();
                        boolean image1 = dp.getIntrinsicHeight()==adConfig.getCrtImageBitmap().getHeight();
                        found[0] = image0 && image1;
                    }
                }
                if(child instanceof Button && found[0]==false) {
                    Drawable dp = child.getBackground();
                    if(dp != null && adConfig.getCrtImageBitmap() != null) {
                        boolean image0 = dp.getIntrinsicWidth()==adConfig.getCrtImageBitmap().getWidth();
                        boolean image1 = dp.getIntrinsicHeight()==adConfig.getCrtImageBitmap().getHeight();
                        found[0] = image0 && image1;
                    }
                }

                if (child instanceof ViewGroup && found[0]==false) {
                    hasMatchingContent((ViewGroup)child, adConfig, found);
                }
            }
        }
    }

    /**
     * Returns true if any text or image in the tree matches the ad.
     */
    public static boolean isContentReady(ViewGroup parent, AdWrapper adConfig) {
        boolean result[] = new boolean[]{false};
        hasMatchingContent(parent, adConfig, result);
        return result[0];
    }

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
        // only attach when the panel already shows this ad's text or images
        if (isContentReady(panel, this.getAdConfig())) {
            super.attach(panel);
        }
    }

    @Override
    public void setExposureListener(final ExposureListener listener) {
        this.getAdConfig().initLoader();
        this.getAdConfig().loadIcon(150);
        this.getAdConfig().loadImage(720);
        this.getAdConfig().loadCrtImage(720);
        this.getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
            @Override
            public void onLoaded() {
                boolean result = getAdConfig().getIconBitmap() != null
                    && getAdConfig().getImageBitmap() != null
                    && getAdConfig().getCrtImageBitmap() != null;
                listener.onExposure(BlankAdView.this, result);
            }
        });
    }

    @Override
    public View getDefaultView() {
        RelativeLayout frame = new RelativeLayout(context2);
        // Transparent, so the matched content underneath stays visible.
        frame.setBackgroundColor(Color.TRANSPARENT);
        return frame;
    }

    @Override
    public void detach(ViewGroup panel) {
        super.detach(panel);
    }
}
