/*
 * Requests up to three native ads for a position key and wraps each returned ad in a FeedBlankAd
 * or FeedImageAd, chosen by useBlankAd. Progress reaches the caller through one Callback with
 * integer codes: 1 for a failed load with its error code, 2 for ads received, 3 when an ad's
 * assets finished loading but are not ready, 4 with the ready view, and 5 on a click. setListener
 * must be called before load, because load results are discarded while listener is null.
 */
package com.teltenor.dam.c.a.a.feed;

import android.content.Context;

import com.teltenor.dam.ad.core.AdLoader;
import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.Constants;

import java.util.List;

public class FeedAdLoader implements Callbacks, AdBaseView.AdListener {
	private static final String TAG = FeedAdLoader.class.getName();
	private Context context;
	private boolean useBlankAd;
	private int adWidth;
	private int adHeight;
	private Callback listener;
	private AdLoader adLoader = new AdLoader();
	/**
	 * Set by load and reused on every click to open the ad target and to report the click.
	 */
	private String adKey;

	public FeedAdLoader(Context context, boolean useBlankAd, int adWidth,
			int adHeight) {
		this.context = context;
		this.useBlankAd = useBlankAd;
		this.adWidth = adWidth;
		this.adHeight = adHeight;
	}

	private void requestAds() {
		adLoader.loadAds(new AdLoader.LoadCallback() {

			@Override
			public void onAdsLoaded(int position, Object ads, int errorCode) {
				if (FeedAdLoader.this.listener != null) {
					List<DamModels.Adobj> adlist = (List<DamModels.Adobj>) ads;
					// Success needs position 1 and a non-empty list; anything else, including an
					// empty list, is reported as code 1 with errorCode.
					if (position == 1
							&& adlist.size() > 0) {
						// showAds runs before code 2 is sent, so every ad object exists and has
						// started loading assets when the caller hears of success.
						FeedAdLoader.this.showAds(adlist);
						FeedAdLoader.this.listener.onResult(2, null);
					} else {
						FeedAdLoader.this.listener.onResult(1, errorCode);
					}
				}
			}
		});
	}

	/**
	 * The created views are held only by their listeners; code 4 is the only path that hands a
	 * view to the caller.
	 */
	private void showAds(List<DamModels.Adobj> adlist) {
		for (DamModels.Adobj adobj : adlist) {
			if (this.useBlankAd) {
				FeedBlankAd adView = new FeedBlankAd(
						FeedAdLoader.this.context, adobj,
						FeedAdLoader.this.adWidth, FeedAdLoader.this.adHeight);
				adView.setListener(FeedAdLoader.this);
				// In both feed subclasses, setting the exposure listener is what starts asset
				// loading.
				adView.setExposureListener(new AdBaseView.ExposureListener() {

					@Override
					public void onExposure(AdBaseView view,
							boolean downloadReady) {
						// Ready assets give code 4 with the view to attach; otherwise code 3 with
						// null.
						FeedAdLoader.this.listener.onResult(
								downloadReady ? 4 : 3, downloadReady ? view
										: null);
					}
				});

			} else {
				FeedImageAd adView = new FeedImageAd(FeedAdLoader.this.context,
						adobj, FeedAdLoader.this.adWidth,
						FeedAdLoader.this.adHeight);
				adView.setListener(FeedAdLoader.this);
				adView.setExposureListener(new AdBaseView.ExposureListener() {

					@Override
					public void onExposure(AdBaseView view,
							boolean downloadReady) {
						FeedAdLoader.this.listener.onResult(
								downloadReady ? 4 : 3, downloadReady ? view
										: null);
					}
				});
			}
		}
	}

	public void setListener(Callback callback) {
		this.listener = callback;
	}

	@Override
	public void onAdEvent(AdBaseView view) {

	}

	@Override
	public void onAdClick(AdBaseView view, float clickDownXRatio,
			float clickDownYRatio) {
		// Timed reports are paused before the target opens; the view's own context is used when
		// present, else the loader's context.
		view.pauseTimedReports();
		view.openAdTarget(view.getContext() != null ? view.getContext()
				: this.context, this.adKey, null);
		view.reportClick(this.adKey, clickDownXRatio, clickDownYRatio);
		view.reportDetectUrls();

		this.listener.onResult(5, null);
	}

	/**
	 * Position type 4 and an ad count of 3 are fixed; the result arrives asynchronously, so the
	 * true returned here says nothing about success.
	 */
	public boolean load(String adKey) {
		this.adKey = adKey;
		// 广告请求条件
		adLoader.setPositionId(adKey);
		adLoader.setPositionType(4);
		adLoader.setAdCount(3);
		adLoader.setSize(Constants.SIZE_NONE.x, Constants.SIZE_AUTO.y);

		this.requestAds();
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
