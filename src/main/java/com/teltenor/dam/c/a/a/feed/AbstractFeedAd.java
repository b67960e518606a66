/*
 * Places a subclass-built native ad view into a host container at a fixed size and turns gestures
 * on it into click tracking and listener callbacks. attach first clears this ad's earlier views
 * from the same container, then adds a fresh view from createView and records a weak reference to
 * it. After the first layout pass it builds impressions from the real size and schedules reports
 * over all tracked views. detach removes those views, resumes timed reporting and reschedules
 * reports.
 */
package com.teltenor.dam.c.a.a.feed;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.models.rest.DamModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class AbstractFeedAd extends AdBaseView {

	private int width;
	private int height;
	/**
	 * Weak references keep views the host has dropped from being held here; the same list is
	 * passed to scheduleReports.
	 */
	private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();

	public AbstractFeedAd(Context context, DamModels.Adobj ad, int width, int height) {
		super(context, ad, AdWrapper.AdSlotType.Native);

		this.width = width;
		this.height = height;
	}

	/**
	 * With a container, only refs whose view is a child of that container, plus refs already
	 * cleared, are removed; with null, every ref is removed. Expired refs are collected first
	 * because removing from views inside the for-each would throw ConcurrentModificationException.
	 */
	private void removeViews(ViewGroup container) {
		ArrayList<WeakReference<View>> expired = new ArrayList<WeakReference<View>>();
		for (WeakReference<View> ref : views) {
			if (container != null && ref.get() != null && container != ref.get().getParent()) {
				continue;
			}
			expired.add(ref);
		}

		for (WeakReference<View> view : expired) {
			if (view.get() != null) {
				ViewParent parent = view.get().getParent();
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(view.get());
				}
			}
			views.remove(view);
		}
	}

	@Override
	public void attach(final ViewGroup container) {
		super.attach(container);
		// 先移除之前添加到该容器中的view以及已被回收的引用
		removeViews(container);

		final int width = this.width;
		final int height = this.height;
		final View itemView = createView(width, height);
		container.addView(itemView, new ViewGroup.LayoutParams(width, height));
		this.views.add(new WeakReference<View>(itemView));
		
		// 获取响应用户点击、滑动的事件
		itemView.setOnTouchListener(new TouchHandler() {
			@Override
			public void onSwipe(View v, Point down, Point up) {
				getAdConfig().buildClickTrackUrls(down.x, down.y, up.x, up.y,
						v.getWidth(), v.getHeight());
				//将点击在view中所占比例传递给外面
				float clickDownXRatio = (float) up.x / v.getWidth();
				float clickDownYRatio = (float) up.y / v.getHeight();
				if (getListener() != null) {
					getListener().onAdClick(AbstractFeedAd.this, clickDownXRatio, clickDownYRatio);
				}
			}

		});

		// Posting defers the size read until after layout, when getWidth and getHeight are no
		// longer 0.
		itemView.post(new Runnable() {
			@Override
			public void run() {
				getAdConfig().buildImpressions(itemView.getWidth(), itemView.getHeight());
				scheduleReports(1000, views);
			}
		});
	}

	@Override
	public void detach(ViewGroup container) {
		super.detach(container);
		removeViews(container);
		resumeTimedReports();
		scheduleReports(1000, views);
	}

}
