package com.teltenor.dam.ads.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.layout.cache.AdLayoutBinder;
import com.teltenor.dam.layout.cache.RoundLayout;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamModels;

/**
 * Draws an ad from an HTML-derived layout, with optional colour and background overrides. Each
 * override is applied only if its setter ran before getDefaultView.
 */
public class ImageAdView extends AdViewBase {
    private AdLayoutBinder layoutBinder;
    // Integer.MIN_VALUE marks a style value that was never set
    private int textColor = Integer.MIN_VALUE;
    private int contentTextColor = Integer.MIN_VALUE;
    private int subtitleTextColor = Integer.MIN_VALUE;
    private int backgroundColor = Integer.MIN_VALUE;
    private int imageResource = Integer.MIN_VALUE;
    /**
     * Stays null until onScaleChanged; it is read only when imageResource is also set.
     */
    private ImageView.ScaleType imageScaleType;

    public ImageAdView(Context context, DamModels.Adobj adWrapper, PointI callback) {
        super(context, adWrapper, callback);
    }

    @Override
    public void onTimeout(int color) {
        this.backgroundColor = color;
    }

    @Override
    public void onProgress(int color, int color2, int color3) {
        this.textColor = color;
        this.contentTextColor = color3;
        this.subtitleTextColor = color2;
    }

    @Override
    public void onScaleChanged(int res, ImageView.ScaleType type) {
        this.imageResource = res;
        this.imageScaleType = type;
    }
    @Override
    public void attach(ViewGroup panel) {
        super.attach(panel);
    }

    @Override
    public void setExposureListener(final ExposureListener listener) {
        this.getAdConfig().resolveLayout();
        this.getAdConfig().initLoader();
        this.getAdConfig().loadCrtImage(720);
        this.getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
            @Override
            public void onLoaded() {
                boolean result = getAdConfig().getCrtImageBitmap() != null && getAdConfig().getLayoutHtml() != null;
                if (result) {
                    layoutBinder = new AdLayoutBinder(context2, getAdConfig().getLayoutHtml(), getAdConfig().getSlotLayoutName());
                }
                listener.onExposure(ImageAdView.this, result);
            }
        });
    }

    @Override
    public View getDefaultView() {
        RelativeLayout frame = new RelativeLayout(context2);
        
        ViewGroup content = (ViewGroup) layoutBinder.inflate();
        layoutBinder.measure(content, callback.x, callback.y);
        AdLayoutBinder.AdLayoutHolder holder = layoutBinder.getHolder(content);
        if(holder.titleView != null) {
            holder.titleView.setLayoutText(getAdConfig().getAdTitle());
        }
        if(holder.subtitleView != null) {
            holder.subtitleView.setLayoutText(getAdConfig().getSubtitle());
        }
        if(holder.contentView != null) {
            holder.contentView.setLayoutText(getAdConfig().getAdContent());
        }
        
        if(holder.iconView != null) {
            holder.iconView.setLayoutImageBitmap(getAdConfig().getIconBitmap());
        }
        
        if(holder.imageView != null) {
            holder.imageView.setLayoutImageBitmap(getAdConfig().getCrtImageBitmap());
        }
        
        // Integer.MIN_VALUE means no override, so the layout's own colours remain.
        if(textColor!=Integer.MIN_VALUE && holder.titleView != null) {
            holder.titleView.setLayoutTextColor(textColor);
        }

        if(contentTextColor!=Integer.MIN_VALUE && holder.contentView != null) {
            holder.contentView.setLayoutTextColor(contentTextColor);
        }

        if(subtitleTextColor!=Integer.MIN_VALUE && holder.subtitleView != null) {
            holder.subtitleView.setLayoutTextColor(subtitleTextColor);
        }
        
        if(backgroundColor!=Integer.MIN_VALUE && holder.containerView != null) {
            // RoundLayout backgrounds are coloured through their round delegate rather than on the
            // view itself.
            if(holder.containerView instanceof RoundLayout) {
                ((RoundLayout)holder.containerView).getRoundDelegate().setBackgroundColor(backgroundColor);
            }
            else {
                holder.containerView.setLayoutBackgroundColor(backgroundColor);
            }
            // A custom background colour hides the badge.
            if(holder.closeView != null) {
                holder.closeView.setLayoutVisibility(View.INVISIBLE);
            }
        }
        
        // This runs after the colour step, so when both are set the image resource and scale type
        // are applied on top of the colour.
        if(imageResource!=Integer.MIN_VALUE && holder.containerView != null) {
            holder.containerView.setLayoutImageResource(imageResource);
            holder.containerView.setLayoutScaleType(imageScaleType);
            if(holder.closeView != null) {
                holder.closeView.setLayoutVisibility(View.INVISIBLE);
            }
        }
        
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(callback.x, callback.y);
        // -1 is RelativeLayout.TRUE, which enables the centring rule.
        rl.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        frame.addView(content, rl);
        return frame;
    }

    @Override
    public void detach(ViewGroup panel) {
        super.detach(panel);
    }
}
