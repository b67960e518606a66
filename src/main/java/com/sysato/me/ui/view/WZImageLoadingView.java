/*
 * Wraps an image and a progress bar, and loads a URL into the image through the shared
 * ImageLoader. While loading it shows the default image and the spinner. On success it shows the
 * loaded bitmap, and on error it shows the failure image centered and unscaled. loadImage
 * remembers the last URL and cancels any earlier load before starting a new one.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class WZImageLoadingView extends FrameLayout {

    private ImageView imageView;
    private ProgressBar progressBar;

    private ImageLoader imageLoader;

    private String imageUrl;
    /**
     * These resource IDs are read inside the loading callbacks, so set both before calling
     * loadImage.
     */
    private int defaultImageRes;
    private int failedImageRes;

    public WZImageLoadingView(Context context) {
        this(context, null);
    }

    public WZImageLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WZImageLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();

        imageLoader = ImageLoader.getInstance();
    }

    private void initViews() {

        LayoutInflater.from(getContext()).inflate(R.layout.image_loading_view, this);

        imageView = (ImageView) findViewById(R.id.image_loading_view_image);
        progressBar = (ProgressBar) findViewById(R.id.image_loading_view_progress_bar);
    }

    public void setDefaultImageRes(int resId) {
        defaultImageRes = resId;
    }

    public void setFailedImageRes(int resId) {
        failedImageRes = resId;
    }

    public void loadImage(String url) {

        // A repeat of the current non-null URL returns early, while a null URL always goes on to a
        // new load. cancelLoad does not clear imageUrl, so the same URL passed again after a
        // cancel also returns here.
        if (null != url && url.equals(imageUrl)) {
            return;
        }

        cancelLoad();

        imageUrl = url;
        imageLoader.displayImage(imageUrl, imageView, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                imageView.setScaleType(ScaleType.CENTER_CROP);
                imageView.setImageDrawable(getResources().getDrawable(defaultImageRes));
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                progressBar.setVisibility(View.GONE);
                // A load that completes without a bitmap falls back to the default image.
                if (null == loadedImage) {
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    imageView.setImageDrawable(getResources().getDrawable(defaultImageRes));
                } else {
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                // CENTER shows the failure image at its own size instead of cropping it the way
                // loaded photos are.
                imageView.setScaleType(ScaleType.CENTER);
                imageView.setImageDrawable(getResources().getDrawable(failedImageRes));
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void cancelLoad() {

        imageLoader.cancelDisplayTask(imageView);
    }

}
