/*
 * Opens photo previews for a host activity in two ways: by starting PreviewPhotoActivity or
 * PreviewHeadPhotoActivity with the images in intent extras, or by showing a full-screen
 * ViewPagerDialogFragment inside the activity. The constructor builds one ImagePickerConfig from
 * the screen metrics and the app resources. Every showViewPager call reuses that same config, so
 * the delete mode is fixed for each helper instance.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import cn.intracircle.cnt.R;

import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.viewpager.wrap.ImagePagerListener;
import com.selnevo.image.viewpager.wrap.ViewPagerDialogFragment;
import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;

public class PhotoPreviewHelper {
    private ImagePickerConfig displayConfig;
    private FragmentActivity activity;
    
    /**
     * No-op callbacks used when the caller passes no listener, so the pager fragment always gets a
     * non-null listener.
     */
    private ImagePagerListener defaultListener = new ImagePagerListener() {
        @Override
        public void onItemDeleted(int position) {
        }
        
        @Override
        public void onFinish() {
        }
    };
    
    public PhotoPreviewHelper(FragmentActivity activity) {
    	// Delegates with showDelete false, which gives a view-only pager.
    	this(activity, false);
    }
    
    public PhotoPreviewHelper(FragmentActivity activity, boolean showDelete) {
    	// Must be assigned before applyConfig runs, because applyConfig reads resources through
    	// this field.
    	this.activity = activity;
        this.displayConfig = new ImagePickerConfig(activity.getResources().getDisplayMetrics());
        applyConfig(displayConfig, showDelete);
    }
    
    /**
     * 预览照片.
     * @param imageList
     */
    public void previewPhotos(ArrayList<WZMediaFile> imageList, int index) {
        // The receiving activity has to read the same two extra keys used here.
        // putParcelableArrayList only accepts the list because WZMediaFile is Parcelable.
        Intent intent = new Intent(activity, PreviewPhotoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("photo_list", imageList);
        bundle.putInt("photo_index", index);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
    
    public void showViewPager(ArrayList<ImageItem> imageList, int index,
                              ImagePagerListener listener) {
        ViewPagerDialogFragment viewPagerDialogFragment = new ViewPagerDialogFragment(imageList, 
                                                                                      displayConfig, 
                                                                                      index); 
        // The style has to be set before show() for it to take effect on the dialog. It removes
        // the title and uses a full-screen theme.
        viewPagerDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        if (listener != null) {
        	viewPagerDialogFragment.setListener(listener);
        } else {
        	viewPagerDialogFragment.setListener(defaultListener);
        }
        viewPagerDialogFragment.show(activity.getSupportFragmentManager(), "viewpager");
    }
    
    private void applyConfig(ImagePickerConfig config, boolean showDelete) {
        Resources res =  activity.getResources();
        // showDelete chooses the pager mode, for example true gives ViewAndDelete. The delete
        // drawable below is set only in that case.
        config.setViewMode(showDelete ? ImagePickerConfig.ViewMode.ViewAndDelete : ImagePickerConfig.ViewMode.ViewOnly);
        config.setTitleBarColor(res.getColor(R.color.nav_bar_bg));
        config.setTitleBarTranslucentColor(res.getColor(R.color.nav_bar_bg_clarity));
        config.setDefaultImage(res.getDrawable(R.drawable.image_default_icon));
        config.setBackDrawable(res.getDrawable(R.drawable.nav_back_btn_deprecated));
        config.setTitleBarColor(res.getColor(R.color.nav_bar_bg));
        config.setTitleBarTranslucentColor(res.getColor(R.color.nav_bar_bg_clarity));
        config.setSelectDrawable(res.getDrawable(R.drawable.btn_select_photo_item));
        config.setCheckDrawable(res.getDrawable(R.drawable.btn_select_photo_item));
        config.setOriginImageText(res.getString(R.string.tv_origin_image_info));
        if (showDelete) {
        	config.setDeleteDrawable(res.getDrawable(R.drawable.btn_image_preview_delete));
        }
    }

	/**
	 * Starts the single-avatar preview and passes only the image location, as a string extra.
	 */
	public void previewHeadPhoto(String uri) {
		Intent intent = new Intent(activity, PreviewHeadPhotoActivity.class);
		intent.putExtra("avatar_uri", uri);
		activity.startActivity(intent);
	}
}
