/*
 * Static helpers that set the pull, refreshing and release labels of a pull-to-refresh view from
 * string resources, one end of the view at a time.
 */
package com.sysato.me.ui.view;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 下拉刷新labels
 */
public class RefreshLabelHelper {
	public static void setPullDownLabels(
			PullToRefreshBase<?> pullToRefreshBase, Context context) {
		// The flags select only the start-side loading layout, so the end-side labels are left
		// unchanged.
		ILoadingLayout loadingLayout = pullToRefreshBase.getLoadingLayoutProxy(
				true, false);
		loadingLayout.setPullLabel(context
				.getString(R.string.pull_down_to_refresh));
		loadingLayout.setRefreshingLabel(context.getString(R.string.loading));
		loadingLayout.setReleaseLabel(context.getString(R.string.release_pull));
	}

	public static void setPullUpLabels(PullToRefreshBase<?> pullToRefreshBase,
			Context context) {
		// Only the end-side layout is selected here, so this can be combined with
		// setPullDownLabels on the same view.
		ILoadingLayout loadingLayout = pullToRefreshBase.getLoadingLayoutProxy(
				false, true);
		loadingLayout
				.setPullLabel(context.getString(R.string.pull_up_to_refresh));
		loadingLayout.setRefreshingLabel(context.getString(R.string.loading));
		loadingLayout.setReleaseLabel(context.getString(R.string.release_pull));
	}
}
