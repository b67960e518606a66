/*
 * Shows one activity as a card made of a cover thumbnail, an optional title and a formatted
 * joined-friends count, with the cover loaded through Universal Image Loader. The constructor
 * inflates the layout, looks up the four child views, then calls setActivityInfo(null), so a new
 * card already shows the placeholder cover and a zero count. setActivityInfo works out the cover
 * URL, title and count text from the item and hands the URL to loadCover. The listener in
 * loadCover switches between a placeholder drawable with a spinner, the loaded bitmap and a
 * failure icon as the load moves along.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;

public class FriendJoinedActivityView extends RelativeLayout {
    
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView joinedInfoText;
    private TextView titleText;
    
    /**
     * Last item passed to setActivityInfo; null when the card is empty, which is also its state
     * right after construction.
     */
    private PublishInfo activityInfo;
    
    public FriendJoinedActivityView(Context context) {
        this(context, null);
    }
    
    public FriendJoinedActivityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public FriendJoinedActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_friend_joined_activity_view, this);
        
        imageView = (ImageView) findViewById(R.id.image_loading_view_image);
        progressBar = (ProgressBar) findViewById(R.id.image_loading_view_progress_bar);
        joinedInfoText = (TextView) findViewById(R.id.friend_joined_activity_joined_info_text);
        titleText = (TextView) findViewById(R.id.friend_joined_activity_title_text);
        
        // Must run after the findViewById calls, because setActivityInfo writes to titleText and
        // joinedInfoText; with null it hides the title, formats a count of 0 and passes a null URI
        // to loadCover.
        setActivityInfo(null);
    }
    
    public void setActivityInfo(PublishInfo activity) {
        activityInfo = activity;

        // Each value stays null unless the activity supplies it: a missing cover leaves uri null
        // for loadCover, and a null title hides the title view below.
        String uri = null;
        String title = null;
        String join = null;
        if (this.activityInfo != null) {
            WZMediaFile image = this.activityInfo.getCover();
            if (image != null) {
                uri = image.getThumbnailUrl();
            }
            
            title = activityInfo.getTitle();
            // Both branches format the same string resource, so an empty card reads the same as an
            // activity with no joined friends, just with 0 filled in.
            join = String.format(this.getResources().getString(R.string.friend_joined_activity_count_str)
                    , activityInfo.getJoinFriendCount());
            
        } else {
            join = String.format(this.getResources().getString(R.string.friend_joined_activity_count_str)
                    , 0);
        }
        
        loadCover(uri);
        // TextUtils.isEmpty treats null and "" alike, and GONE also frees the title's space in the
        // layout.
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
        
        joinedInfoText.setText(join);
    }
    
    private void loadCover(String uri) {
        // Cancels any load still bound to this ImageView before starting the new one, so an
        // earlier, slower request for a previous activity cannot land on top of the new cover.
        ImageLoader.getInstance().cancelDisplayTask(imageView);

        ImageLoader.getInstance().displayImage(
                uri, 
                imageView, 
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // While loading, the card shows the default activity image under a visible
                        // progress bar.
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.activity_default_image));
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                        // A completed load with no bitmap falls back to the same default image
                        // used while loading.
                        if(loadedImage == null) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.activity_default_image));
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // CENTER rather than CENTER_CROP, so the failure icon keeps its own size
                        // instead of being scaled and cropped to fill the card.
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.image_failed_icon));
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}
