package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import cn.intracircle.cnt.R;

import com.selnevo.image.model.b;
import com.selnevo.image.viewpager.wrap.ViewPagerDialogFragment;
import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;

public class PhotoPreviewHelper {
    private b displayConfig;
    private FragmentActivity activity;
    
    private com.selnevo.image.viewpager.wrap.a_2 defaultListener = new com.selnevo.image.viewpager.wrap.a_2() {
        @Override
        public void a(int position) {
        }
        
        @Override
        public void a() {
        }
    };
    
    public PhotoPreviewHelper(FragmentActivity activity) {
    	this(activity, false);
    }
    
    public PhotoPreviewHelper(FragmentActivity activity, boolean showDelete) {
    	this.activity = activity;
        this.displayConfig = new b(activity.getResources().getDisplayMetrics());
        applyConfig(displayConfig, showDelete);
    }
    
    /**
     * 预览照片.
     * @param imageList
     */
    public void previewPhotos(ArrayList<WZMediaFile> imageList, int index) {
        Intent intent = new Intent(activity, PreviewPhotoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("photo_list", imageList);
        bundle.putInt("photo_index", index);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
    
    public void showViewPager(ArrayList<com.selnevo.image.a.a_2> imageList, int index,
                              com.selnevo.image.viewpager.wrap.a_2 listener) {
        ViewPagerDialogFragment viewPagerDialogFragment = new ViewPagerDialogFragment(imageList, 
                                                                                      displayConfig, 
                                                                                      index); 
        viewPagerDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        if (listener != null) {
        	viewPagerDialogFragment.a(listener);
        } else {
        	viewPagerDialogFragment.a(defaultListener);
        }
        viewPagerDialogFragment.show(activity.getSupportFragmentManager(), "viewpager");
    }
    
    private void applyConfig(b config, boolean showDelete) {
        Resources res =  activity.getResources();
        config.a(showDelete ? b.a_2.ViewAndDelete : b.a_2.ViewOnly);
        config.c(res.getColor(R.color.nav_bar_bg));
        config.d(res.getColor(R.color.nav_bar_bg_clarity));
        config.b(res.getDrawable(R.drawable.image_default_icon));
        config.d(res.getDrawable(R.drawable.nav_back_btn_deprecated));
        config.c(res.getColor(R.color.nav_bar_bg));
        config.d(res.getColor(R.color.nav_bar_bg_clarity));
        config.e(res.getDrawable(R.drawable.btn_select_photo_item));
        config.a(res.getDrawable(R.drawable.btn_select_photo_item));
        config.d(res.getString(R.string.tv_origin_image_info));
        if (showDelete) {
        	config.c(res.getDrawable(R.drawable.btn_image_preview_delete));
        }
    }

	public void previewHeadPhoto(String uri) {
		Intent intent = new Intent(activity, PreviewHeadPhotoActivity.class);
		intent.putExtra("avatar_uri", uri);
		activity.startActivity(intent);
	}
}
