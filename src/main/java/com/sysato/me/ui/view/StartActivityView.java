/*
 * A home-page card for an upcoming activity, showing its poster, title, joined count and a
 * countdown to the start time. The constructor sizes the poster area to fit beside the countdown.
 * It also wires a click that logs an event and opens PublishDetailActivity, then calls
 * setActivityInfo(null) so the card starts blank. setActivityInfo pulls values from a PublishInfo
 * and hands the start date to the countdown. loadPoster swaps in the placeholder, the loaded image
 * or the failure icon as the image loader reports progress.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.util.DateUtils;

import java.util.Date;

public class StartActivityView extends RelativeLayout {

    private PublishInfo          publishInfo;

    private ImageView            posterImage;
    private ProgressBar          loadingProgress;
    private TextView             infoText;
    private TextView             titleText;
    private ActivityCountdownView countdownView;

    public StartActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(getResources().getColor(R.color.activity_background));
        LayoutInflater.from(context)
                .inflate(R.layout.layout_start_activity_view, this);
        posterImage = (ImageView) findViewById(R.id.image_loading_view_image);
        loadingProgress = (ProgressBar) findViewById(R.id.image_loading_view_progress_bar);
        infoText = (TextView) findViewById(R.id.activity_poster_image_info_text);
        titleText = (TextView) findViewById(R.id.start_activity_title_text);
        countdownView = (ActivityCountdownView) findViewById(R.id.start_activity_count_down_view);
        // Measuring with UNSPECIFIED gives the countdown's natural width before any layout pass,
        // and the width calculation below needs it.
        countdownView.measure(MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED));
        // Space left for the poster: the screen width minus three horizontal paddings and the
        // countdown's width.
        int width = DisplayUtils.getScreenWidth(context)
                - getResources().getDimensionPixelSize(R.dimen.list_item_left_right_padding) * 3
                - countdownView.getMeasuredWidth();

        int composeImageWidth = getResources().getDimensionPixelSize(R.dimen.start_activity_image_view_width);
        View imageLayout = findViewById(R.id.start_activity_poster_image_layout);
        ViewGroup.LayoutParams imageLayoutParams = imageLayout.getLayoutParams();
        // Shrinks the poster only when that space is smaller than its design width, keeping a 16:9
        // shape. For 320 px it becomes 320 by 320 * 9 / 16 = 180 px; the integer division happens
        // before the float cast, so the height is truncated.
        if (width < composeImageWidth) {
            imageLayoutParams.height = (int) ( (float) (width * 9 / 16));
            imageLayoutParams.width = width;
            imageLayout.setLayoutParams(imageLayoutParams);
        }

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks before any info is set do nothing.
                if (publishInfo == null) {
                    return;
                }

                EventTracker.trackHomePageClick(getContext(),
                        EventTracker.HomePageClick.HOME_PAGE_CLICK_START_ACTIVTY);
                Intent intent = new Intent(getContext(), PublishDetailActivity.class);
                // The whole PublishInfo is passed as the "publish_info" extra.
                intent.putExtra("publish_info", publishInfo);
                getContext().startActivity(intent);
            }
        });

        setActivityInfo(null);
    }

    public StartActivityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartActivityView(Context context) {
        this(context, null);
    }

    /**
     * Accepts null to clear the card: the poster loads with a null URL, the title is empty, the
     * info line is hidden and the countdown gets a null date. A non-null PublishInfo must carry
     * activity info, because the joined count and start time are read from it without a check.
     */
    public void setActivityInfo(PublishInfo publishInfo) {
        this.publishInfo = publishInfo;

        String avatar = null;
        String title = null;
        String info = null;
        Date startDate = null;

        if (publishInfo != null) {
            WZMediaFile cover = this.publishInfo.getCover();
            if (cover != null) {
                avatar = cover.getThumbnailUrl();
            }
            title = this.publishInfo.getTitle();
            // The joined count is inserted into the activity_joined_count_str format resource.
            info = String.format(getResources().getString(R.string.activity_joined_count_str),
                    this.publishInfo.getActivityInfo()
                            .getJoinedCount());
            // The start time is parsed as ISO text by DateUtils.
            startDate = DateUtils.parseIsoDate(this.publishInfo.getActivityInfo()
                    .getStartTime());
        }

        loadPoster(avatar);

        titleText.setText(title);

        // Info is empty only when no PublishInfo is set, so the line is hidden only on a blank
        // card.
        if (TextUtils.isEmpty(info)) {
            infoText.setVisibility(View.GONE);
        } else {
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(info);
        }

        countdownView.setStartDate(startDate);
    }

    /**
     * Cancels any pending load on the poster first, so an image requested for earlier info cannot
     * arrive after the card is rebound.
     */
    private void loadPoster(String posterUrl) {
        ImageLoader.getInstance()
                .cancelDisplayTask(posterImage);
        ImageLoader.getInstance()
                .displayImage(posterUrl, posterImage, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // While loading, the default activity image fills the frame and the
                        // spinner shows.
                        posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        posterImage.setImageDrawable(getResources().getDrawable(R.drawable.activity_default_image));
                        loadingProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        loadingProgress.setVisibility(View.GONE);
                        // A completed load that has no bitmap falls back to the default image.
                        if (null == loadedImage) {
                            posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            posterImage
                                    .setImageDrawable(getResources().getDrawable(R.drawable.activity_default_image));
                        } else {
                            posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            posterImage.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure, CENTER shows the failure icon at its own size instead of
                        // cropping it.
                        posterImage.setScaleType(ImageView.ScaleType.CENTER);
                        posterImage.setImageDrawable(getResources().getDrawable(R.drawable.image_failed_icon));
                        loadingProgress.setVisibility(View.GONE);
                    }
                });
    }
}
