/*
 * Shows one center-cropped cell per media file and loads each thumbnail URL through the shared
 * ImageLoader with the general image options. setMediaFiles swaps in the caller's list and turns
 * null into an empty list, so getCount and getView never see null; the caller notifies the adapter
 * afterwards.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;

/**
 * 图片网格的适配器：每个媒体文件一格，显示其缩略图（本地文件优先）。
 */
public class ImageGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();

	public ImageGridAdapter(Context context) {
		this.context = context;
	}

	public void setMediaFiles(ArrayList<WZMediaFile> mediaFiles) {
		this.mediaFiles = mediaFiles == null ? new ArrayList<WZMediaFile>() : mediaFiles;
	}

	public ArrayList<WZMediaFile> getMediaFiles() {
		return mediaFiles;
	}

	@Override
	public int getCount() {
		return mediaFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mediaFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are bare ImageViews, so a recycled view is used as it is and only a new one gets
		// its scale type and size.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Cells span the full column width and are 80dp high, for example 160px at density 2.
			int size = (int) (80 * context.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		}

		// There is no tag check here, so every bind starts a load, even for a recycled cell that
		// already shows the same URL.
		ImageLoader.getInstance().displayImage(mediaFiles.get(position).getThumbnailUrl(), imageView,
				ImageLoaderConfig.imageOptions);
		return imageView;
	}
}
