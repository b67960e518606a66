/*
 * Every screen extends this class. onCreate adds the screen to a static list in opening order and
 * onDestroy removes it; that list backs finishAllActivities, isActivityRegistered and the registry
 * lookup. The class also starts a page tracker when analytics is configured, owns one lazily
 * created loading dialog, and clears its main-thread handler on destroy.
 */
package com.sysato.me.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics2.ActivityTracker;
import com.sysato.me.analytics2.Analytics;
import com.sysato.me.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：主线程 handler、加载框、软键盘、已打开界面的登记和页面统计。
 */
public class WZActivity extends FragmentActivity {

	/** 已创建且未销毁的界面，按打开顺序 */
	private static final List<WZActivity> activities = new ArrayList<WZActivity>();

	/**
	 * Static and without state of its own; it reads the shared list of open screens.
	 */
	protected static final ActivityRegistry activityRegistry = new ActivityRegistry();

	/**
	 * Created along with the activity, so posted work runs on that thread; queued work is dropped
	 * in onDestroy.
	 */
	protected Handler handler = new Handler();

	private LoadingDialog loadingDialog;
	private ActivityTracker activityTracker;

	/**
	 * 关闭所有已登记的界面。
	 */
	public static void finishAllActivities() {
		// Iterates over a copy, so removals from the list while screens finish cannot disturb the
		// loop.
		List<WZActivity> opened = new ArrayList<WZActivity>(activities);
		for (WZActivity activity : opened) {
			activity.finish();
		}
	}

	/**
	 * 查找已打开的界面：例如某条动态的详情页已经打开时，把它调到前面而不是再开一个。
	 */
	public static class ActivityRegistry {

		/**
		 * 打开时带着与 data 相等的数据（如 "publish_info"）且未在关闭中的界面，没有时返回 null。
		 */
		public Activity findActivity(Object data) {
			if (data == null) {
				return null;
			}
			// Screens are checked in opening order and every extra value is compared with equals,
			// so the oldest matching screen wins, whichever key holds the data.
			for (WZActivity activity : activities) {
				Bundle extras = activity.getIntent().getExtras();
				if (activity.isFinishing() || extras == null) {
					continue;
				}
				for (String key : extras.keySet()) {
					if (data.equals(extras.get(key))) {
						return activity;
					}
				}
			}
			return null;
		}

		public void bringToFront(Activity activity) {
			// Reuses the found screen's intent; REORDER_TO_FRONT moves the existing instance to
			// the top of its task instead of creating a new one.
			Intent intent = new Intent(activity.getIntent());
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		// 统计模块配置之后才能建页面统计（见 ActivityTracker）
		if (Analytics.getInstance() != null) {
			// If analytics is not set up when this screen is created, the screen never gets a
			// tracker, and the resume and pause hooks skip it.
			activityTracker = new ActivityTracker(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (activityTracker != null) {
			activityTracker.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (activityTracker != null) {
			activityTracker.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The screen is unregistered first so registry lookups stop finding it. The dialog is then
		// dismissed and pending handler work removed, so nothing runs against a destroyed window.
		activities.remove(this);
		dismissLoading();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 界面仍登记且未在关闭中，可以安全地显示对话框。
	 */
	public boolean isActivityRegistered() {
		return activities.contains(this) && !isFinishing();
	}

	public void showLoading() {
		// There is one dialog per screen, created on first use and reused. Back cannot cancel it,
		// so every showLoading needs a matching dismissLoading.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.style.custom_dialog);
			loadingDialog.setCancelable(false);
		}
		if (!loadingDialog.isShowing() && !isFinishing()) {
			loadingDialog.show();
		}
	}

	public void dismissLoading() {
		// 回调线程里调用时交给主线程
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismissLoading();
				}
			});
			return;
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Whether the soft keyboard is taking input for a view of this screen.
	 */
	protected boolean isKeyboardShown() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		return view != null && imm.isActive(view);
	}

	protected void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null) {
			// When nothing has focus, the decor view's window token still identifies this window.
			view = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 让输入框获得焦点，光标放到末尾并弹出软键盘。
	 */
	public void focusEditText(EditText editText) {
		editText.requestFocus();
		// Moves the cursor to the end of the existing text.
		editText.setSelection(editText.getText().length());
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
