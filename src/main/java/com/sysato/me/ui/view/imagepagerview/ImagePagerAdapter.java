/*
 * Pager adapter that shows each WZMediaFile's thumbnail as a page. Page views come from an
 * ImageViewFactory and are kept per position in an LRU cache of up to nine views. instantiateItem
 * reuses or creates the view for a position and starts its thumbnail load; destroyItem detaches it
 * from the pager but leaves it cached. Because getItemPosition reports every page as gone, each
 * notifyDataSetChanged makes the pager rebuild all pages from the current list.
 */
package com.sysato.me.ui.view.imagepagerview;

import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.IconPagerAdapter;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.view.RoundAngleImageView;

import java.util.List;
import java.util.Map;

public class ImagePagerAdapter extends PagerAdapter implements IconPagerAdapter{

	private List<WZMediaFile> images;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private LruCache<Integer, ImageView> thumbnailCache;
	private ImageViewFactory imageViewFactory;
	
	public ImagePagerAdapter(ImageViewFactory factory) {
		
		if (factory == null) {
			throw new IllegalStateException("Children can not be creat in this PagerView.");
		}
		this.imageViewFactory = factory;
		displayOptions = ImageLoaderConfig.imageOptions;
		imageLoader = ImageLoader.getInstance();
		thumbnailCache = new LruCache<Integer, ImageView>(9);
	}
	
	public void setImages(List<WZMediaFile> images) {
		
		this.images = images;
		// Pending loads on cached views are cancelled and the views reset to the default icon, so
		// a page never shows an image from the previous list.
		if (thumbnailCache.size() > 0) {
		
			Map<Integer, ImageView> map = thumbnailCache.snapshot();			
			for (ImageView view : map.values()) {
				
				
				imageLoader.cancelDisplayTask(view);
				view.setImageResource(R.drawable.image_default_icon);
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(View view, int position) {
		
		ImageView imageView = thumbnailCache.get(position);
		if (imageView == null) {
			
			imageView = imageViewFactory.createImageView(position);
			thumbnailCache.put(position, imageView);
		}
		imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageLoader.displayImage(images.get(position).getThumbnailUrl(), imageView, displayOptions);
		((ViewPager)view).addView(imageView, 0);
		
		return imageView;
	}
	
	@Override
	public void destroyItem(View view, int position, Object object) {
		
		((ViewPager)view).removeView(thumbnailCache.get(position));
	}

	@Override
	public int getCount() {
		
		return images == null ? 0 : images.size();
	}
	
	@Override
    public int getItemPosition(Object object) {
		
        return POSITION_NONE;
    }

	@Override
	public boolean isViewFromObject(View view, Object object) {

		// instantiateItem returns the view itself as the page key, so an identity check matches a
		// page to its view.
		return view == object;
	}

	@Override
	public int getIconResId(int position) {
		
		return R.drawable.image_pager_indicator;
	}
	
	public static interface ImageViewFactory {
		
		public ImageView createImageView(int position);
	}
	
	/**
	 * Updates the corner setting on cached views only; views created later take it from the
	 * factory.
	 */
	public void setRound2(int imageRound) {
		
		if(thumbnailCache.size() > 0) {
			Map<Integer, ImageView> map = thumbnailCache.snapshot();
			for (ImageView view: map.values()) {
				if (view instanceof RoundAngleImageView){
					((RoundAngleImageView) view).setRound(imageRound);
				}
			}
		}
	}
}
