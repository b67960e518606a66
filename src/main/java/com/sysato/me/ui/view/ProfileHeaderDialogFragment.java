/*
 * Dialog that shows a single image from imageUrl in a zoomable PhotoView, loaded through
 * ImageLoader with displayOptions, and hands taps on the photo to photoTapListener.
 */
package com.sysato.me.ui.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示用户头像的大图
 */

public class ProfileHeaderDialogFragment extends DialogFragment {

    private String imageUrl;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied.
        View view = inflater.inflate(R.layout.layout_profile_header, null);

        PhotoView photoView = (PhotoView) view.findViewById(R.id.profile_header_pv);

        // The photo is bound once, when the view is created; the loader call starts the load and
        // fills photoView when it completes.
        photoView.setOnPhotoTapListener(photoTapListener);
        // imageLoader falls back to the shared ImageLoader instance when it has not been set.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        imageLoader.displayImage(imageUrl, photoView, displayOptions);

        return view;
    }

}
