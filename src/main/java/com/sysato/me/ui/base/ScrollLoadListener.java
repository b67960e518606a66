/*
 * Rows register a callback for their adapter position. While the list is at rest the callback runs
 * at once; during scrolling it waits until scrolling stops, and then each visible position's
 * callback runs. The caller must register dataSetObserver on the adapter so that stale positions
 * are dropped.
 */
package com.sysato.me.ui.base;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.widget.AbsListView;

/**
 * 列表滚动时暂缓行内的加载：静止时绑定的行立即通知可见，滚动停下后通知当前可见的各行。
 */
public class ScrollLoadListener implements AbsListView.OnScrollListener {

	public interface ScrollItemCallback {
		void onItemVisible();
	}

	private SparseArray<ScrollItemCallback> items = new SparseArray<ScrollItemCallback>();
	private int scrollState = SCROLL_STATE_IDLE;
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;

	/** 数据变化后行的位置失效，清空登记 */
	public final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			items.clear();
		}

		@Override
		public void onInvalidated() {
			items.clear();
		}
	};

	public void registerItemCallback(int position, ScrollItemCallback callback) {
		// 复用的行先从原来的位置移除
		int index = items.indexOfValue(callback);
		if (index >= 0) {
			items.removeAt(index);
		}
		items.put(position, callback);

		if (scrollState == SCROLL_STATE_IDLE) {
			callback.onItemVisible();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;

		if (scrollState == SCROLL_STATE_IDLE) {
			// 列表头部也占位置，按列表位置逐个查找
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
				int position = i - (view instanceof android.widget.ListView
						? ((android.widget.ListView) view).getHeaderViewsCount() : 0);
				ScrollItemCallback callback = items.get(position);
				if (callback != null) {
					callback.onItemVisible();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}
}
