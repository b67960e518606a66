/*
 * Full-screen ad built from a layout template. setExposureListener resolves the layout and builds
 * the binder at once, loads the icon, and loads the crt image only when the template has a close
 * button. createView fills a white RelativeLayout with the template at full size, fills its slots,
 * and applies style values from the callbacks. Whenever a container background color or image
 * resource is applied, the template's own close view is hidden, leaving the base overlay's close
 * control.
 */
package com.teltenor.dam.c.a.a.interstitial;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.layout.cache.AdLayoutBinder;
import com.teltenor.dam.layout.cache.RoundLayout;
import com.teltenor.dam.models.rest.DamModels;

/**
 * 图文广告
 * 覆盖方法。
 */
public class InterstitialImageAd extends AbstractInterstitialAd {

    private AdLayoutBinder binder;
    private int textColor = Integer.MIN_VALUE;
    private int descColor = Integer.MIN_VALUE;
    private int backgroundColor;
    private int closeTextColor = Integer.MIN_VALUE;
    private int imageResId = Integer.MIN_VALUE;
    private ImageView.ScaleType scaleType;

    private RelativeLayout container;

    private Context context;

    public InterstitialImageAd(Context context, DamModels.Adobj ad) {
        super(context, ad);
        this.context = context;
    }

    @Override
    public View createView(int width, int height) {

        // A new container replaces the field on each call.
        container = new RelativeLayout(context);
        container.setBackgroundColor(Color.WHITE);

        View textView = binder.inflate();
        if (textView != null) {
            container.addView(textView);
            ((LayoutParams) textView.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
            ((LayoutParams) textView.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
        }
        // The measured size is not used here because the template already fills its parent.
        binder.measure(textView, width, height);
        AdLayoutBinder.AdLayoutHolder holder = binder.getHolder(textView);

        if (holder.titleView != null) {
            holder.titleView.setLayoutText(getAdConfig().getAdTitle());
        }
        if (holder.subtitleView != null) {
            holder.subtitleView.setLayoutText(getAdConfig().getSubtitle());
        }
        if (holder.contentView != null) {
            holder.contentView.setLayoutText(getAdConfig().getAdContent());
        }
        if (holder.iconView != null) {
            holder.iconView.setLayoutImageBitmap(getAdConfig().getIconBitmap());
        }
        if (holder.imageView != null) {
            holder.imageView.setLayoutImageBitmap(getAdConfig().getCrtImageBitmap());
        }
        // Title takes textColor and content takes descColor; the subtitle color is never changed
        // in this class.
        if (textColor != Integer.MIN_VALUE && holder.titleView != null) {
            holder.titleView.setLayoutTextColor(textColor);
        }
        if (descColor != Integer.MIN_VALUE && holder.contentView != null) {
            holder.contentView.setLayoutTextColor(descColor);
        }
        // The value recorded by onTimeout becomes the template container's background, painted
        // through the round delegate for RoundLayout.
        if (closeTextColor != Integer.MIN_VALUE && holder.containerView != null) {
            if (holder.containerView instanceof RoundLayout) {
                ((RoundLayout) holder.containerView).getRoundDelegate().setBackgroundColor(closeTextColor);
            } else {
                holder.containerView.setLayoutBackgroundColor(closeTextColor);
            }
            if (holder.closeView != null) {
                holder.closeView.setLayoutVisibility(View.INVISIBLE);
            }
        }
        // The image resource and its scale type are applied together, and the template close view
        // is hidden as well.
        if (imageResId != Integer.MIN_VALUE && holder.containerView != null) {
            holder.containerView.setLayoutImageResource(imageResId);
            holder.containerView.setLayoutScaleType(scaleType);
            if (holder.closeView != null) {
                holder.closeView.setLayoutVisibility(View.INVISIBLE);
            }
        }

        return container;
    }

    @Override
    public void onTimeout(int closeTextColor) {
        this.closeTextColor = closeTextColor;
    }

    @Override
    public void onProgress(int textColor, int backgroundColor, int descColor) {
        this.textColor = textColor;
        this.descColor = descColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onScaleChanged(int defaultResource, ImageView.ScaleType scaleType) {
        this.imageResId = defaultResource;
        this.scaleType = scaleType;
    }

    @Override
    public void setExposureListener(final ExposureListener listener) {
        getAdConfig().resolveLayout();
        // The binder is built before loading because hasCloseButton decides whether the crt image
        // must be fetched.
        binder = new AdLayoutBinder(this.context, getAdConfig().getLayoutHtml(),
                getAdConfig().getSlotLayoutName());
        getAdConfig().initLoader();
        getAdConfig().loadIcon(150);
        final boolean hasCloseButton = binder.hasCloseButton();
        if (hasCloseButton) {
            getAdConfig().loadCrtImage(720);
        }

        getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
            @Override
            public void onLoaded() {
                // Without a close button only the icon is required; with one, icon and crt image
                // must both be loaded.
                boolean ready = getAdConfig().getIconBitmap() != null
                        && (!hasCloseButton || (hasCloseButton && getAdConfig()
                        .getCrtImageBitmap() != null));
                listener.onExposure(InterstitialImageAd.this, ready);
            }
        });
    }

}
