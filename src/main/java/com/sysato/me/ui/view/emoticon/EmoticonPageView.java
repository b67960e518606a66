/*
 * Flattens all packages into one list of pages in setEmoticonPackageInfo and keeps two index maps
 * beside it: pagePackage gives the package of each page, and packageFirstPage gives the first page
 * of each package. The adapter builds each page's grid on demand from those lists. ViewPager
 * callbacks go through selectPage, which turns absolute page numbers into package-relative ones
 * for the page listener and reports package switches. currentPage holds the last selected absolute
 * page and is -1 before any selection.
 */
package com.sysato.me.ui.view.emoticon;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the emoticons of every package, each page a grid of getLine() columns by getRow() rows. A
 * package showing the delete button keeps its last cell for it. Page numbers passed to the page
 * listener count from the first page of the current package.
 */
public class EmoticonPageView extends ViewPager {

	public interface OnEmoticonPackageChangeListener {
		void onPackageChanged(int position);
	}

	public interface OnEmoticonPageViewListener {
		void onPageSelected(int position);

		void onPageScrolled(int position, int percent);

		void onPageUnselected(int position);

		void onPageCountChanged(int count);
	}

	private final List<List<EmoticonItem>> pages = new ArrayList<List<EmoticonItem>>();
	private final List<Integer> pagePackage = new ArrayList<Integer>();
	private final List<Integer> packageFirstPage = new ArrayList<Integer>();
	/**
	 * Kept so the adapter can read each page's row, column and title settings.
	 */
	private List<? extends EmoticonPackage> packages;
	private EmoticonClickListener clickListener;
	private OnEmoticonPackageChangeListener packageChangeListener;
	private OnEmoticonPageViewListener pageViewListener;
	private int currentPage = -1;

	public EmoticonPageView(Context context) {
		this(context, null);
	}

	public EmoticonPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The size check skips positions that are not in the lists. The offset becomes a
				// whole percent, so an offset of 0.37 reports 37.
				if (pageViewListener != null && position < pagePackage.size()) {
					int pkg = pagePackage.get(position);
					pageViewListener.onPageScrolled(position - packageFirstPage.get(pkg), (int) (positionOffset * 100));
				}
			}

			@Override
			public void onPageSelected(int position) {
				selectPage(position);
			}
		});
	}

	public void setOnEmoticonClickListener(EmoticonClickListener listener) {
		this.clickListener = listener;
	}

	public void setOnEmoticonPackageChangeListener(OnEmoticonPackageChangeListener listener) {
		this.packageChangeListener = listener;
	}

	public void setOnEmoticonPageViewListener(OnEmoticonPageViewListener listener) {
		this.pageViewListener = listener;
	}

	/** Shows the first page of the package at packageIdx. */
	public void setPageSelect(int packageIdx) {
		// Out-of-range indexes are ignored. When the current item actually changes, ViewPager
		// calls onPageSelected, which runs selectPage.
		if (packageIdx >= 0 && packageIdx < packageFirstPage.size()) {
			setCurrentItem(packageFirstPage.get(packageIdx), false);
		}
	}

	public void setEmoticonPackageInfo(List<? extends EmoticonPackage> packageList) {
		this.packages = packageList;
		pages.clear();
		pagePackage.clear();
		packageFirstPage.clear();
		if (packageList != null) {
			for (int p = 0; p < packageList.size(); p++) {
				EmoticonPackage pkg = packageList.get(p);
				packageFirstPage.add(pages.size());
				// The delete button takes one cell of every page, and the floor of one item per
				// page keeps the loop advancing. With 3 rows of 7 and a delete button, 20 items
				// fit on a page, so 45 items make pages starting at 0, 20 and 40; the last page
				// holds 5 items plus the delete cell.
				int perPage = Math.max(1, pkg.getRow() * pkg.getLine() - (pkg.isShowDeleteBtn() ? 1 : 0));
				List<? extends EmoticonItem> items = pkg.getEmoticonList();
				int count = items == null ? 0 : items.size();
				int start = 0;
				// do-while gives even an empty package one page, which holds only the delete cell
				// when the package shows one.
				do {
					List<EmoticonItem> page = new ArrayList<EmoticonItem>();
					for (int i = start; i < Math.min(count, start + perPage); i++) {
						page.add(items.get(i));
					}
					if (pkg.isShowDeleteBtn()) {
						page.add(new SimpleEmoticon(null, null, EmoticonItem.EmoticonType.DEL_BTN));
					}
					pages.add(page);
					pagePackage.add(p);
					start += perPage;
				} while (start < count);
			}
		}
		// Resetting to -1 makes selectPage(0) treat the first package as new, so the count and
		// package-change callbacks fire for the fresh data.
		currentPage = -1;
		setAdapter(new PageAdapter());
		// With no packages or a null list the adapter is empty and nothing is selected.
		if (!pages.isEmpty()) {
			selectPage(0);
		}
	}

	private int pageCountOf(int pkg) {
		// A package's pages run up to the next package's first page, or to the end for the last
		// package. With first pages 0, 3 and 5 and 6 pages in total, package 1 has 2 pages and
		// package 2 has 1.
		int end = pkg + 1 < packageFirstPage.size() ? packageFirstPage.get(pkg + 1) : pages.size();
		return end - packageFirstPage.get(pkg);
	}

	private void selectPage(int position) {
		int oldPackage = currentPage >= 0 ? pagePackage.get(currentPage) : -1;
		int newPackage = pagePackage.get(position);
		if (pageViewListener != null) {
			// A package switch reports the new page count before the selection, so the listener
			// can resize first. Within one package, the old page is unselected first.
			if (oldPackage != newPackage) {
				pageViewListener.onPageCountChanged(pageCountOf(newPackage));
			} else {
				pageViewListener.onPageUnselected(currentPage - packageFirstPage.get(oldPackage));
			}
			pageViewListener.onPageSelected(position - packageFirstPage.get(newPackage));
		}
		currentPage = position;
		// Only real switches reach this listener, including the first selection after new data.
		if (oldPackage != newPackage && packageChangeListener != null) {
			packageChangeListener.onPackageChanged(newPackage);
		}
	}

	private class PageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its GridView itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			EmoticonPackage pkg = packages.get(pagePackage.get(position));
			GridView grid = new GridView(getContext());
			grid.setNumColumns(Math.max(1, pkg.getLine()));
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			EmoticonAdapter adapter = new EmoticonAdapter(getContext(), pages.get(position));
			// Before the pager is laid out its height is 0, so 180dp is used instead. Each cell is
			// that height divided by the row count: 540 pixels over 3 rows gives 180, with a
			// quarter of that, 45, as the second value.
			int height = container.getHeight() > 0 ? container.getHeight()
					: (int) (180 * getResources().getDisplayMetrics().density);
			int size = height / Math.max(1, pkg.getRow());
			adapter.setItemSize(size, size / 4);
			adapter.setShowTitle(pkg.isShowTitle());
			adapter.setOnEmoticonClickListener(clickListener);
			grid.setAdapter(adapter);
			container.addView(grid);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
