/*
 * Builds an interstitial ad from a layout template, filling its text, icon and colors.
 * setExposureListener loads the ad assets asynchronously and creates the AdLayoutBinder only when
 * both the icon and the layout HTML arrive. getDefaultView later inflates that layout, so it
 * relies on a successful load having set layoutBuilder. The style values applied there come from
 * onTimeout, onProgress and onScaleChanged, and only those stored before getDefaultView runs take
 * effect.
 */
package com.teltenor.dam.interstitial;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.layout.cache.AdLayoutBinder;
import com.teltenor.dam.layout.cache.RoundLayout;
import com.teltenor.dam.models.rest.DamModels;

public class AdLayoutView extends CloseableAdView {
    private int widthPx;
    private int heightPx;
    private AdLayoutBinder layoutBuilder;
    private Context context;
    private RelativeLayout rootLayout;
    /**
     * getDefaultView treats Integer.MIN_VALUE as unset. These fields start at Integer.MIN_VALUE,
     * so only values stored by a callback are applied. scaleType starts null.
     */
    private int textColor = Integer.MIN_VALUE, subTextColor = Integer.MIN_VALUE, extraColor = Integer.MIN_VALUE,
            backgroundColor = Integer.MIN_VALUE, imageResource = Integer.MIN_VALUE;
    /**
     * Applied only together with imageResource, so a scale type given without a resource is never
     * used.
     */
    private ImageView.ScaleType scaleType;

    public AdLayoutView(Context context, DamModels.Adobj adObj, int widthPx, int heightPx)
    {
        super(context, adObj);

        this.context = context;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    @Override
    public void onTimeout(int color)
    {
        // When set, getDefaultView paints the layout's container with this color and hides the
        // layout's own close view.
        backgroundColor = color;
    }
    @Override
    public void onProgress(int color, int extColor, int subColor)
    {
        // getDefaultView applies color to the title and subColor to the content view; extColor is
        // only stored.
        textColor = color;
        subTextColor = subColor;
        extraColor = extColor;
    }

    @Override
    public void onScaleChanged(int resource, ImageView.ScaleType type)
    {
        imageResource = resource;
        scaleType = type;
    }

    @Override
    public void setExposureListener(final ExposureListener exposureListener)
    {
        // Layout resolution and loader setup run before the icon load and the request that reads
        // their results.
        getAdConfig().resolveLayout();
        getAdConfig().initLoader();
        // Caps the icon at 150, smaller than the 720 ImageAdView uses for a full image.
        int maxResolution = 150;
        // 加载广告组件
        getAdConfig().loadIcon(maxResolution);

        // 异步请求广告图片资源
        getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
            @Override
            public void onLoaded() {
                // If either asset is missing, result is false, layoutBuilder is not replaced, and
                // the listener is told the ad cannot be shown.
                boolean result = getAdConfig().getIconBitmap() != null && getAdConfig().getLayoutHtml() != null;
                if (result)
                {
                    layoutBuilder = new AdLayoutBinder(context, getAdConfig().getLayoutHtml(), getAdConfig().getSlotLayoutName());
                }
                exposureListener.onExposure(AdLayoutView.this, result);
            }
        });
    }

    @Override
    public View getDefaultView()
    {
        rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundColor(Color.WHITE);
        // Needs the layoutBuilder created in onLoaded.
        View _contentView = layoutBuilder.inflate();

        rootLayout.addView(_contentView);
        ((RelativeLayout.LayoutParams)(_contentView.getLayoutParams())).width = RelativeLayout.LayoutParams.MATCH_PARENT;
        ((RelativeLayout.LayoutParams)(_contentView.getLayoutParams())).height = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Sizes the template to the pixel size chosen by InterstitialAd, for example 864 by 1036
        // on a 1080 by 1920 screen.
        layoutBuilder.measure(_contentView, widthPx, heightPx);

        // 按布局中的控件填充文字、图片和颜色
        AdLayoutBinder.AdLayoutHolder holder = layoutBuilder.getHolder(_contentView);
        if (holder.titleView != null)
            holder.titleView.setLayoutText(getAdConfig().getAdTitle());
        if (holder.contentView != null)
            holder.contentView.setLayoutText(getAdConfig().getAdContent());
        if (holder.imageView != null)
            holder.imageView.setLayoutImageBitmap(getAdConfig().getIconBitmap());
        // Each style is applied only if a callback stored it (not Integer.MIN_VALUE) and the
        // template has the target view.
        if (textColor != Integer.MIN_VALUE && holder.titleView != null)
            holder.titleView.setLayoutTextColor(textColor);
        if (subTextColor != Integer.MIN_VALUE && holder.contentView != null)
            holder.contentView.setLayoutTextColor(subTextColor);
        if (backgroundColor != Integer.MIN_VALUE && holder.containerView != null)
        {
            // RoundLayout containers take the color through their round delegate; any other
            // container takes it through setLayoutBackgroundColor.
            if (holder.containerView instanceof RoundLayout)
                ((RoundLayout) holder.containerView).getRoundDelegate().setBackgroundColor(backgroundColor);
            else
                holder.containerView.setLayoutBackgroundColor(backgroundColor);
            // Hides the template's own close view; CloseableAdView.attach adds a separate close
            // button on top.
            if (holder.closeView != null)
                holder.closeView.setLayoutVisibility(View.INVISIBLE);
        }
        // Runs independently of the background branch, so a background color and an image resource
        // can both be applied.
        if (imageResource != Integer.MIN_VALUE && holder.containerView != null)
        {
            holder.containerView.setLayoutImageResource(imageResource);
            holder.containerView.setLayoutScaleType(scaleType);
            if (holder.closeView != null)
                holder.closeView.setLayoutVisibility(View.INVISIBLE);
        }

        return rootLayout;
    }
}
