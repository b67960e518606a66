/*
 * Pages through a fixed list of prepared guide views in a ViewPager, and the icon page indicator
 * draws the same drawable for every page.
 */
package com.sysato.me.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.intracircle.cnt.R;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/**
 * 这个类用来实现用户引导界面的每个条目
 * 
 */
public class ImageGuideAdapter extends PagerAdapter implements IconPagerAdapter {

	/** 保存页面信息的模板集合 */
	private List<View> views;

	public ImageGuideAdapter(List<View> views) {
		super();
		this.views = views;
	}

	/**
	 * Adds the page view to the pager and returns that same view as the page key, which
	 * isViewFromObject then matches by identity.
	 */
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		return views.get(position);
	}

	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public int getCount() {
		if ( views == null ) return 0;
		
		return views.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and re-create every page after notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public int getIconResId(int i) {
		return R.drawable.user_guide_pager_indicator;
	}

}
