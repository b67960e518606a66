/*
 * Shows a vertical card of enrollment entries. setEnrollInfos clears the card, adds a divider line
 * and then creates one inner row view for each item. Each row inflates one of three layouts,
 * depending on whether the item is a phone number, an image entry or plain text. It fills the
 * label and value, and then either wires a dial action or builds a four-column thumbnail grid.
 * Tapping a thumbnail collects the item's images again and opens a preview that starts at the
 * tapped position.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.base.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityEnrollInfoCardView extends LinearLayout {
	
	public ActivityEnrollInfoCardView(Context context) {
		this(context, null);
	}
	
	public ActivityEnrollInfoCardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ActivityEnrollInfoCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		this.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * The card is rebuilt from scratch on each call, so repeated calls never stack rows. A null or
	 * empty list leaves the card with no children at all, not even the divider.
	 */
	public void setEnrollInfos(List<ActivityEnrollInfoItem> enrollInfoList) {
		this.removeAllViews();
		
		if (enrollInfoList == null || enrollInfoList.isEmpty()) {
			return;
		}
		
		// 添加顶部的分割线
		View topLine = new View(this.getContext());
		// The divider spans the full width and takes its height from a dimension resource.
		LayoutParams topLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, this.getContext().getResources()
				.getDimensionPixelSize(R.dimen.list_divider_height));
		topLine.setBackgroundColor(this.getContext().getResources().getColor(R.color.list_divider));
		this.addView(topLine, topLineParams);
		
		// 开始添加报名信息列表
		for (ActivityEnrollInfoItem item : enrollInfoList) {
			EnrollInfoItemView enrollInfoView = new EnrollInfoItemView(this.getContext());
			enrollInfoView.bindItem(item);
			this.addView(enrollInfoView);
		}
	}
	
	private class EnrollInfoItemView extends LinearLayout {
		
		private ActivityEnrollInfoItem item;
		
		private int imageSize;
		private int imageSpacing;
		
		public EnrollInfoItemView(Context context) {
			this(context, null);
		}
		
		public EnrollInfoItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}
		
		public EnrollInfoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}
		
		public void bindItem(ActivityEnrollInfoItem item) {
			
			this.item = item;
			this.removeAllViews();
			
			if (item == null) {
				return;
			}
			
			// The phone check comes first, so an item that reports both phone and image gets the
			// phone layout.
			int layoutId = 0;
			if (item.isPhoneNumItem()) {
				layoutId = R.layout.layout_activity_enroll_info_show_phone_item;
			} else if (item.isImageEnrollInfo()) {
				layoutId = R.layout.layout_activity_enroll_info_show_image_item;
			} else {
				layoutId = R.layout.layout_activity_enroll_info_show_item;
			}
			
			// Inflating with this as root attaches the layout's children to this row. bindViews
			// must run afterwards because it looks up ids inside that inflated tree.
			LayoutInflater.from(this.getContext()).inflate(layoutId, this);
			this.bindViews();
		}
		
		private void bindViews() {
			
			// Each of the three layouts must contain both ids, since the results are used without
			// a null check.
			TextView enrollInfoLabel = (TextView) this.findViewById(R.id.tv_enroll_info_label);
			TextView enrollInfoValue = (TextView) this.findViewById(R.id.tv_enroll_info);
			
			enrollInfoLabel.setText(String.format(this.getContext().getString(R.string.activity_enroll_info_item_label),
					item.getDisplayName(this.getContext())));
			
			// A null value hides the value text entirely. Otherwise the item's display string is
			// shown.
			if (this.item.getValue() == null) {
				enrollInfoValue.setVisibility(View.GONE);
			} else {
				enrollInfoValue.setVisibility(View.VISIBLE);
				enrollInfoValue.setText(item.getDisplayValueString());
			}

			if (item.isPhoneNumItem()) {
				this.addPhoneDialAction();
			} else if (item.isImageEnrollInfo()) {
				this.addImageGrid();
			}
		}
		
		private void addPhoneDialAction() {
			this.findViewById(R.id.iv_enroll_info_phone).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					// The raw value is appended as the phone_num query parameter of a
					// custom-scheme URI. The VIEW intent goes to whichever activity handles that
					// scheme.
					Uri data = Uri.parse("intracircle://dialing_phone/?phone_num=" + item.getValue());
					intent.setData(data);
					getContext().startActivity(intent);
				}
			});
		}
		
		private void addImageGrid() {
			
			LinearLayout imageEnrollInfoContainer = (LinearLayout) this
					.findViewById(R.id.ll_enroll_info_image_container);
			// The container is cleared so that rebuilding the grid does not append a second set of
			// thumbnails.
			imageEnrollInfoContainer.removeAllViews();
			
			Context context = this.getContext();
			Resources resources = context.getResources();
			
			// 获取基础尺寸
			if (imageSpacing == 0) {
				imageSpacing = (int) resources.getDimension(R.dimen.list_item_left_right_padding);
			}
			
			if (imageSize == 0) {
				// The screen width loses two outer paddings and three gaps between four columns.
				// For example, a width of 1080 with spacing 30 gives (1080 - 60 - 90) / 4 = 232 px
				// per thumbnail.
				imageSize = (DisplayUtils.getScreenWidth(context) - imageSpacing * 2 - imageSpacing * 3) / 4;
			}
			
			// 添加图片列表
			int imageIndex = 0;
			// This first row is never attached. It is replaced at index 0 before any thumbnail is
			// added.
			LinearLayout imageRow = new LinearLayout(context);
			
			// Non-image files are skipped without advancing imageIndex, so positions count images
			// only. This matches the filtered list the click handler builds.
			for (WZMediaFile mediaFile : this.item.getImages()) {
				if (!mediaFile.isImage()) {
					continue;
				}
				
				// A new row starts at indices 0, 4, 8 and so on.
				if (imageIndex % 4 == 0) {
					imageRow = this.addImageRow(imageEnrollInfoContainer, imageIndex);
				}
				
				this.addImageThumbnail(imageRow, imageIndex, mediaFile);
				imageIndex++;
			}
		}
		
		private LinearLayout addImageRow(LinearLayout imageEnrollInfoContainer, int imageIndex) {
			
			LinearLayout rowLayout = new LinearLayout(this.getContext());
			LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Only the second row and later ones get a top gap; for example, index 4 gives 4 / 4 =
			// 1.
			if (imageIndex / 4 > 0) {
				rowParams.topMargin = imageSpacing;
			}
			
			imageEnrollInfoContainer.addView(rowLayout, rowParams);
			
			return rowLayout;
		}
		
		private void addImageThumbnail(LinearLayout rowLayout, final int imageIndex, WZMediaFile mediaFile) {
			
			ImageView imageView = new ImageView(this.getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LayoutParams imageViewParam = new LayoutParams((int) this.imageSize, (int) this.imageSize);
			
			// The first column of each row has no left margin; columns 1 to 3 are separated by
			// imageSpacing.
			if (imageIndex % 4 > 0) {
				imageViewParam.leftMargin = this.imageSpacing;
			}
			
			rowLayout.addView(imageView, imageViewParam);
			
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The click rebuilds the image-only list with the same filter as addImageGrid,
					// so imageIndex points at the tapped image. The context must be a
					// FragmentActivity for the cast to succeed.
					ArrayList<WZMediaFile> fileList = new ArrayList<WZMediaFile>();
					for (WZMediaFile mediaFile : item.getImages()) {
						if (!mediaFile.isImage()) {
							continue;
						}
						
						fileList.add(mediaFile);
					}
					
					if (!fileList.isEmpty()) {
						PhotoPreviewHelper helper = new PhotoPreviewHelper((FragmentActivity) getContext());
						helper.previewPhotos(fileList, imageIndex);
					}
				}
			});
			
			// The thumbnail URL is loaded asynchronously by the shared image loader with the
			// app-wide display options.
			ImageLoader.getInstance().displayImage(mediaFile.getThumbnailUrl(), imageView, ImageLoaderConfig.imageOptions);
		}
	}
}
