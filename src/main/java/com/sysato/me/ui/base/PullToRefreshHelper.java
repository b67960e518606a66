/*
 * Posts a task that puts the view into its refreshing state and then calls the context's own
 * refresh callback.
 */
package com.sysato.me.ui.base;

import android.content.Context;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 界面首次加载时让下拉刷新控件显示“正在刷新”，并像用户下拉一样开始刷新：库的 setRefreshing 不回调监听，
 * 所以由传入的界面（它就是刷新监听）开始加载。
 */
public class PullToRefreshHelper {

	/**
	 * 控件完成布局后头部才有高度，所以放到控件的消息队列里执行。context 不是刷新监听时只改变显示。
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void startRefresh(final PullToRefreshBase<?> refreshView, final Context context) {
		refreshView.post(new Runnable() {
			@Override
			public void run() {
				refreshView.setRefreshing(true);
				// OnRefreshListener2 is checked first, so a context that implements both
				// interfaces only gets onPullDownToRefresh.
				if (context instanceof PullToRefreshBase.OnRefreshListener2) {
					((PullToRefreshBase.OnRefreshListener2) context).onPullDownToRefresh(refreshView);
				} else if (context instanceof PullToRefreshBase.OnRefreshListener) {
					((PullToRefreshBase.OnRefreshListener) context).onRefresh(refreshView);
				}
			}
		});
	}
}
