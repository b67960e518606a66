/*
 * Compound view that inflates a ViewPager with an icon page indicator and acts as the factory for
 * its own pages. The constructor builds the ImagePagerAdapter before initViews so the pager can be
 * given it at once. setImages then hands the list to the adapter and refreshes the indicator. Each
 * page is a rounded-corner image view tagged with its position, which a tap reports through
 * ImageClickListener.
 */
package com.sysato.me.ui.view.imagepagerview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.viewpagerindicator.IconPageIndicator;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.view.RoundAngleImageView;

import java.util.List;

public class ImagePagerView extends RelativeLayout implements ImagePagerAdapter.ImageViewFactory{
	
	private Context context;
	private ImageClickListener itemClickListener;
	private ViewPager viewPager;
	private ImagePagerAdapter adapter;
	private IconPageIndicator indicator;
	
	/**
	 * Corner setting applied to each page view at creation and pushed to cached views by
	 * setImageRound.
	 */
	private int imageRound;
	
	public ImagePagerView(Context context) {
		
		this(context, null ,0);
	}
	
	public ImagePagerView(Context context, AttributeSet attrs) {
		
		this(context, attrs, 0);
	}

	public ImagePagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.adapter = new ImagePagerAdapter(this);
		initViews();
	}

	public void setImageRound(int round) {
		
		this.imageRound = round;
		if (adapter != null) {
		
			adapter.setRound2(round);
		}
	}
	
	public void setOnItemClickListener(ImageClickListener listener) {
		this.itemClickListener = listener;
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		
		this.viewPager.setOnPageChangeListener(listener);
	}
	
	public int getCurrentItem() {
		
		return this.viewPager.getCurrentItem();
	}
	
	/**
	 * Both pager and indicator are moved so the indicator matches the selected page.
	 */
	public void setCurrentItem(int position) {
		
		this.viewPager.setCurrentItem(position);
		this.indicator.setCurrentItem(position);
	}

	public void setImages(List<WZMediaFile> images) {
		
		// A null list empties the pager, and the indicator keeps its current visibility.
		if (images == null) {

			adapter.setImages(null);
			indicator.notifyDataSetChanged();
		}
		else {

			// With zero or one image the indicator is hidden but still takes up its space.
			if (images.size() <= 1) {
				indicator.setVisibility(View.INVISIBLE);
			}
			else {
				indicator.setVisibility(View.VISIBLE);
			}
			adapter.setImages(images);
			indicator.notifyDataSetChanged();
		}
	}
	
	private void initViews() {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.layout_image_pager_view, this);
		
		viewPager = (ViewPager)view.findViewById(R.id.image_view_pager);
		viewPager.setAdapter(adapter);
		
		indicator = (IconPageIndicator)view.findViewById(R.id.image_pager_view_indicator);
		indicator.setViewPager(viewPager);
	}

	@Override
	public ImageView createImageView(final int position) {
		
		RoundAngleImageView imageView = new RoundAngleImageView(context);
		// Corner radius of 3 dp in both directions, converted to pixels for this display.
		int round = DisplayUtils.dpToPx(context, 3);
		imageView.setRoundHeight(round);
		imageView.setRoundWidth(round);
		imageView.setRound(imageRound);
		// The position tag is read back on tap, so the listener gets the page index without a
		// lookup.
		imageView.setTag(Integer.valueOf(position));
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (itemClickListener != null) {

					itemClickListener.onItemClick(ImagePagerView.this, v, (Integer) v.getTag());
				}
			}
		});
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		return imageView;
	}
	
	public interface ImageClickListener {
		
		void onItemClick(ImagePagerView parent, View view, int position);
	}
}
