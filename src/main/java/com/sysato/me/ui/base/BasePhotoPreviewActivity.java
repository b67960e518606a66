/*
 * onCreate calls the subclass's initViews, which must assign viewPager and imageUrls and then call
 * initPager. initPager installs a pager adapter and a page listener; the listener records
 * currentIndex before it calls onPageChanged. A fresh preview is built for each page, and clicks
 * and long clicks on it report its position to the subclass hooks.
 */
package com.sysato.me.ui.base;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.me.ui.view.PhotoPreview;

import java.util.List;

/**
 * 图片浏览界面基类：子类在 initViews 中设置布局和 viewPager，填好 imageUrls 后调用 initPager。
 * 每页是一个以序号为 tag 的 PhotoPreview。
 */
public abstract class BasePhotoPreviewActivity extends WZActivity {

	protected ViewPager viewPager;
	protected List<String> imageUrls;
	/**
	 * Setting this before initPager chooses the first page shown; afterwards it tracks the
	 * selected page.
	 */
	protected int currentIndex = 0;
	/** 子类用来记录导航栏是否已隐藏 */
	protected boolean isInitialized = false;

	protected abstract void initViews();

	protected abstract void onPageChanged();

	protected abstract void onImageClick(int index);

	protected abstract boolean onImageLongClick(int index);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	protected void initPager() {
		viewPager.setAdapter(new PhotoPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				onPageChanged();
			}
		});
		// This runs after the adapter is set, so the pager already has a page count to move
		// within.
		viewPager.setCurrentItem(currentIndex);
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// If imageUrls is still null, the pager is empty instead of failing.
			return imageUrls == null ? 0 : imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so comparing identity is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			PhotoPreview preview = new PhotoPreview(BasePhotoPreviewActivity.this);
			// The position tag lets a subclass find a page's preview with findViewWithTag.
			preview.setTag(position);
			preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onImageClick(position);
				}
			});
			preview.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onImageLongClick(position);
				}
			});
			preview.loadImage2(imageUrls.get(position));
			container.addView(preview);
			return preview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
