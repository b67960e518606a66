/*
 * Shows one remote image in a gesture image view with a progress bar during loading, and relays
 * taps and long presses on that image to listeners stored on this layout. loadImage2 blanks the
 * picture, shows the bar and requests the bitmap from the shared ImageLoader, whose callbacks fill
 * the image and hide the bar.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.polites.GestureImageView;

public class PhotoPreview extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Set true only on a successful load and never cleared, so it stays true across later loads.
     */
    boolean imageLoaded = false;
    private GestureImageView imageView;
    private ProgressBar loadingProgress;
    private String imageUrl;

    private OnClickListener clickListener;
    private OnLongClickListener longClickListener;

    public PhotoPreview(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_photopreview, this, true);
        loadingProgress = (ProgressBar) findViewById(R.id.photo_preview_loading_progress);
        imageView = (GestureImageView) findViewById(R.id.photo_preview_gresture_image_view);

        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
    }

    /**
     * Attributes and style are ignored; only the plain constructor runs.
     */
    public PhotoPreview(Context context, AttributeSet attrs, int defStyle) {
        this(context);
    }

    public PhotoPreview(Context context, AttributeSet attrs) {
        this(context);
    }

    public void loadImage2(String imageUrl) {
        this.imageUrl = imageUrl;

        // Blanking first keeps the previous picture from showing while the new URL loads.
        imageView.setImageBitmap(null);
        loadingProgress.setVisibility(VISIBLE);
        ImageLoader.getInstance().loadImage(this.imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
                loadingProgress.setVisibility(INVISIBLE);
                imageLoaded = true;
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure a placeholder icon is shown and imageLoaded keeps its old value.
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.image_failed_icon));
                loadingProgress.setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Stores the listener instead of attaching it to the layout, so it fires only through onClick,
     * which passes the inner image view as the source.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.photo_preview_gresture_image_view) {
            if (null != clickListener) {
                clickListener.onClick(imageView);
            }
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        longClickListener = l;
    }

    @Override
    public boolean onLongClick(View view) {
         if (view.getId() == R.id.photo_preview_gresture_image_view) {
             if (null != longClickListener) {
                 return longClickListener.onLongClick(imageView);
             }
         }

        // The event is not consumed when the press wasn't on the image view or no listener is set.
        return false;
    }

    public String getCurrentTargetImageUrl(){
        return imageUrl;
    }
}
