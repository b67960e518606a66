/*
 * Builds a titleless dialog in the custom_dialog style whose content comes from the subclass's
 * onCreateContent. showWithGravity stores the gravity before showing the panel under the class's
 * simple name as its tag. onStart then sizes the window to full width and content height, places
 * it at that gravity, and plays any enter animation on the content.
 */
package com.sysato.me.ui.base;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import cn.intracircle.cnt.R;

/**
 * 弹出面板基类：子类用 onCreateContent 提供内容，按给定位置（默认居中）铺满屏幕宽度显示。
 */
public abstract class PopFragment extends DialogFragment {

	/**
	 * This is read only in onStart, so it must be set before showing; show(manager) resets it to
	 * center.
	 */
	private int gravity = Gravity.CENTER;

	/** false: neither a touch outside nor back closes the panel. */
	protected boolean cancelable = true;

	private Animation enterAnimation;

	protected abstract View onCreateContent();

	/** Played on the content each time the panel shows. */
	public void setEnterAnimation(Animation animation) {
		this.enterAnimation = animation;
	}

	public void show(FragmentManager manager) {
		showWithGravity(manager, Gravity.CENTER);
	}

	public void showWithGravity(FragmentManager manager, int gravity) {
		this.gravity = gravity;
		// The tag is the subclass's simple name, so a FragmentManager lookup by that name finds
		// the panel.
		show(manager, getClass().getSimpleName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.custom_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(cancelable);
		setCancelable(cancelable);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateContent();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 子类可能在 onCreateContent 中才改 cancelable
		setCancelable(cancelable);
		getDialog().setCanceledOnTouchOutside(cancelable);
		Window window = getDialog().getWindow();
		if (window != null) {
			// A color of 0 is fully transparent, so only the content's own background is visible.
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setGravity(gravity);
		}
		// This runs on every onStart, so the animation plays again whenever the panel becomes
		// visible again, for example after returning from another screen.
		if (enterAnimation != null && getView() != null) {
			getView().startAnimation(enterAnimation);
		}
	}
}
