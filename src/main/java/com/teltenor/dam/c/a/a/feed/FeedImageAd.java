/*
 * Native image-and-text feed ad whose view is built from a layout template. setExposureListener
 * resolves the layout and loads the crt image; once both the crt bitmap and layout HTML exist it
 * creates the AdLayoutBinder. createView inflates and measures the template, fills the text and
 * image slots, applies any style values recorded by the callbacks, and centers the result at its
 * measured size inside a RelativeLayout. createView needs the binder, so it can run only after a
 * ready exposure.
 */
package com.teltenor.dam.c.a.a.feed;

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
 * 图文广告
 * 覆盖方法。
 */
public class FeedImageAd extends AbstractFeedAd {

	private AdLayoutBinder binder;
	/**
	 * Integer.MIN_VALUE marks an unset style value; a real ARGB color of 0x80000000
	 * (half-transparent black) equals it and would also be treated as unset.
	 */
	private int firstTextColor = Integer.MIN_VALUE;
	private int secondTextColor = Integer.MIN_VALUE;
	private int thirdTextColor = Integer.MIN_VALUE;
	private int backgroundColor = Integer.MIN_VALUE;
	private int imageResId = Integer.MIN_VALUE;
	private ImageView.ScaleType scaleType;

	private Context context;

	public FeedImageAd(Context context, DamModels.Adobj ad, int width, int height) {
		super(context, ad, width, height);
		this.context = context;
	}

	@Override
	public View createView(int width, int height) {
		// binder is assigned only in the ready branch of setExposureListener, so this call
		// requires that load to have reported ready.
		View textView = binder.inflate();
		// The measured size is kept for the template's layout params further down.
		PointI p = binder.measure(textView, width, height);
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
		// This class loads only the crt image, so the icon slot receives whatever getIconBitmap
		// currently holds.
		if (holder.iconView != null) {
			holder.iconView.setLayoutImageBitmap(getAdConfig().getIconBitmap());
		}
		if (holder.imageView != null) {
			// The image slot shows the crt image, not the main image.
			holder.imageView.setLayoutImageBitmap(getAdConfig().getCrtImageBitmap());
		}
		// onProgress values map as textColor to title, descColor to content, and its
		// backgroundColor argument to subtitle text color.
		if (firstTextColor != Integer.MIN_VALUE && holder.titleView != null) {
			holder.titleView.setLayoutTextColor(firstTextColor);
		}
		if (secondTextColor != Integer.MIN_VALUE && holder.contentView != null) {
			holder.contentView.setLayoutTextColor(secondTextColor);
		}
		if (thirdTextColor != Integer.MIN_VALUE && holder.subtitleView != null) {
			holder.subtitleView.setLayoutTextColor(thirdTextColor);
		}
		// The background color recorded by onTimeout; RoundLayout containers take it through their
		// round delegate so the rounded shape is painted.
		if (backgroundColor != Integer.MIN_VALUE && holder.containerView != null) {
			if (holder.containerView instanceof RoundLayout) {
				((RoundLayout) holder.containerView).getRoundDelegate().setBackgroundColor(backgroundColor);
			} else {
				holder.containerView.setLayoutBackgroundColor(backgroundColor);
			}
		}
		if (imageResId != Integer.MIN_VALUE && holder.containerView != null) {
			holder.containerView.setLayoutImageResource(imageResId);
		}
		// The scale type is applied only when a default image resource was also given.
		if (imageResId != Integer.MIN_VALUE && holder.containerView != null) {
			holder.containerView.setLayoutScaleType(scaleType);
		}

		// This wrapper is sized by AbstractFeedAd.attach to the slot's width and height, with the
		// template centered inside at its measured size.
		RelativeLayout container = new RelativeLayout(context);

		// 直接创建View
		container.addView(textView);
		((RelativeLayout.LayoutParams) textView.getLayoutParams()).width = p.x;
		((RelativeLayout.LayoutParams) textView.getLayoutParams()).height = p.y;
		((RelativeLayout.LayoutParams) textView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);

		return container;
	}

	@Override
	public void onTimeout(int closeTextColor) {
		// The value named closeTextColor is stored as the template container's background color.
		this.backgroundColor = closeTextColor;
	}

	@Override
	public void onProgress(int textColor, int backgroundColor, int descColor) {
		this.firstTextColor = textColor;
		this.secondTextColor = descColor;
		this.thirdTextColor = backgroundColor;
	}

	@Override
	public void onScaleChanged(int defaultResource, ImageView.ScaleType scaleType) {
		this.imageResId = defaultResource;
		this.scaleType = scaleType;
	}

	@Override
	public void attach(ViewGroup container) {
		super.attach(container);
	}

	@Override
	public void setExposureListener(final ExposureListener listener) {
		getAdConfig().resolveLayout();
		getAdConfig().initLoader();
		getAdConfig().loadCrtImage(720);

		getAdConfig().requestLoad(new AdWrapper.AdReadyListener() {
			@Override
			public void onLoaded() {
				// Both the crt bitmap and the layout HTML must be present; without either, binder
				// stays null and the ad reports not ready.
				boolean ready = getAdConfig().getCrtImageBitmap() != null
						&& getAdConfig().getLayoutHtml() != null;
				if (ready) {
					binder = new AdLayoutBinder(context,
							getAdConfig().getLayoutHtml(),
							getAdConfig().getSlotLayoutName());
				}
				listener.onExposure(FeedImageAd.this, ready);
			}
		});
	}

	@Override
	public void detach(ViewGroup container) {
		super.detach(container);
	}

}
