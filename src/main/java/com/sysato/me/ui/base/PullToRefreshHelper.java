package com.sysato.me.ui.base;

import android.content.Context;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 界面首次加载时让下拉刷新控件显示“正在刷新”。只改变显示，不回调刷新监听，加载由调用者自己发起。
 */
public class PullToRefreshHelper {

	/**
	 * 控件完成布局后头部才有高度，所以放到控件的消息队列里执行。
	 */
	public static void startRefresh(final PullToRefreshBase<?> refreshView, Context context) {
		refreshView.post(new Runnable() {
			@Override
			public void run() {
				refreshView.setRefreshing(true);
			}
		});
	}
}
