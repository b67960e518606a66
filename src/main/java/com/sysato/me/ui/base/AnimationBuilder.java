/*
 * Loads one Animation from a resource when constructed, lets the chained setters change it in
 * place, and starts it on a view. Calling start again, even on another view, reuses the same
 * Animation object.
 */
package com.sysato.me.ui.base;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * 从动画资源加载视图动画，链式设置后在视图上启动。
 */
public class AnimationBuilder {

	private Animation animation;

	public AnimationBuilder(Context context, int animResId) {
		animation = AnimationUtils.loadAnimation(context, animResId);
	}

	public AnimationBuilder setInterpolator(Interpolator interpolator) {
		animation.setInterpolator(interpolator);
		return this;
	}

	public AnimationBuilder setFillAfter(boolean fillAfter) {
		animation.setFillAfter(fillAfter);
		return this;
	}

	public void start(View view) {
		view.startAnimation(animation);
	}
}
