/*
 * Renders one published activity as a list row and switches between a content card, a sending
 * panel and a failed panel according to the publish status. bindData stores the publish and its
 * list position, then shows the poster, title, joined count, start time and location for status 2,
 * the failed panel for 3 and the sending panel for 1. The poster is fetched through Universal
 * Image Loader with placeholder and failure drawables. Tapping the row opens the detail screen
 * only for status 2. The delete and resend buttons hand the stored position and publish to an
 * ErrorActionListener that the owner must set.
 */
package com.sysato.me.ui.view.listitemview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.util.AlertDialogHelper;
import com.sysato.me.util.DateUtils;

public class ActivityListItemView extends RelativeLayout implements View.OnClickListener {

    public Object tag;

    private Context context;
    /**
     * Only affects click tracking: when true, opening the detail also records a home-page
     * recommendation click.
     */
    private boolean homePageRecommend = false;

    public RelativeLayout adContainerLayout;
    public ImageView adImage;
    public TextView adTitleText;
    public TextView adContentText;
    public TextView adTagText;

    private LinearLayout contentLayout;
    private RelativeLayout errorLayout;

    private ImageView posterImage;
    private ProgressBar loadingProgressBar;
    private TextView posterInfoText;
    private TextView titleText;
    private TextView startTimeText;
    private TextView locationText;

    private RelativeLayout failedLayout;
    private RelativeLayout sendingLayout;
    private TextView failedText;
    private ImageView deleteButton;
    private ImageView resendButton;

    private TextView sendingText;

    /**
     * Bound data for the row, read by the row click handler and both error buttons, so it always
     * reflects the last bindData call.
     */
    private PublishInfo publishInfo;
    /**
     * Adapter position handed back unchanged to onDelete and onResend; this view never interprets
     * it.
     */
    private int position;

    public ActivityListItemView(Context context) {
        this(context, null);
    }

    public ActivityListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        // Inflating with attachToRoot true makes the layout a child of this view, so the
        // findViewById calls below resolve inside it.
        LayoutInflater.from(context).inflate(R.layout.layout_activity_list_item_view, this, true);

        adContainerLayout = (RelativeLayout)findViewById(R.id.activtiy_ad_container_layout);

        adImage = (ImageView)findViewById(R.id.ad_image_16x9);
        adTitleText = (TextView)findViewById(R.id.ad_title_text);
        adContentText = (TextView)findViewById(R.id.ad_content_text);
        adTagText = (TextView)findViewById(R.id.ad_tag_text);

        contentLayout = (LinearLayout)findViewById(R.id.activity_content_layout);
        errorLayout = (RelativeLayout)findViewById(R.id.activtiy_item_error_layout);

        posterImage = (ImageView)findViewById(R.id.image_loading_view_image);
        loadingProgressBar = (ProgressBar)findViewById(R.id.image_loading_view_progress_bar);

        posterInfoText = (TextView)findViewById(R.id.activity_poster_image_info_text);
        titleText = (TextView)findViewById(R.id.activity_list_item_title_text);

        startTimeText = (TextView)findViewById(R.id.activity_list_item_start_time_text);
        locationText = (TextView)findViewById(R.id.activity_list_item_location_text);

        failedLayout = (RelativeLayout)findViewById(R.id.failed_layout);
        sendingLayout = (RelativeLayout)findViewById(R.id.sending_layout);

        failedText = (TextView) findViewById(R.id.publish_item_failed_text);
        deleteButton = (ImageView)findViewById(R.id.publish_item_delete_btn);
        resendButton = (ImageView)findViewById(R.id.publish_item_resend_btn);

        sendingText = (TextView) findViewById(R.id.publish_item_sending_text);
        // The sending label is set once here; bindData only toggles the visibility of its panel.
        sendingText.setText(this.context.getResources().getString(R.string.create_activity_status_sending));

        // Poster spans the list width minus padding and keeps a 16:9 ratio
        int widthPixels = DisplayUtils.getScreenWidth(context) - getResources().getDimensionPixelSize(R.dimen.list_item_left_right_padding) * 2;
        // The product is computed in int arithmetic before the float conversion, so the fraction
        // is dropped: a 1000 px width gives 9000 / 16 = 562 px, not 562.5.
        float heightPixels = widthPixels * 9 / 16;

        View posterImageLayout = findViewById(R.id.activity_list_item_poster_image_layout);
        ViewGroup.LayoutParams layoutParams = posterImageLayout.getLayoutParams();
        // Width and height are set explicitly on the poster container so the 16:9 box keeps its
        // size whatever image is loaded into it.
        layoutParams.height = (int)heightPixels;
        layoutParams.width = widthPixels;
        posterImageLayout.setLayoutParams(layoutParams);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows that are still sending or have failed ignore taps; only status 2 opens the
                // detail screen.
                if (publishInfo != null && 2 == publishInfo.getStatus()) {

                    if (homePageRecommend) {
                        EventTracker.trackHomePageClick(getContext(), EventTracker.HomePageClick.HOME_PAGE_CLICK_RECOMMEND_ACTIVTY);
                    }

                    Intent intent = new Intent(getContext(), PublishDetailActivity.class);
                    // The whole publish is passed under the publish_info key, so PublishInfo must
                    // be storable as an intent extra.
                    intent.putExtra("publish_info", publishInfo);
                    getContext().startActivity(intent);
                }
            }
        });

        deleteButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        // Binding null hides the content card, so a freshly built row shows no empty card until
        // real data arrives; the error layout keeps its inflated visibility.
        bindData(null,0);
    }

    public void setHomePageRecommend(boolean b) {
        homePageRecommend = b;
    }

    /**
     * Called for each row, possibly on a reused view, so each status branch sets the visibility of
     * every layout it depends on; a status other than 1, 2 or 3 changes no visibility and leaves
     * what the previous binding showed.
     */
    public void bindData(PublishInfo publishInfo, int position) {
        this.publishInfo = publishInfo;
        this.position = position;

        if(publishInfo != null) {
            if(2 == publishInfo.getStatus()) {
                errorLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                String coverImageUrl = null;
                // A missing cover leaves the URL null, and it still goes to loadCover so any
                // pending load for the previous row is cancelled.
                WZMediaFile mediaFile = publishInfo.getCover();
                if(mediaFile != null) {
                    coverImageUrl = mediaFile.getThumbnailUrl();
                }

                String title = publishInfo.getTitle();

                ActivityInfo activityInfo = publishInfo.getActivityInfo();
                String joinedCountStr = null;
                String startTimeStr = null;
                String location = null;

                if(activityInfo != null) {
                    // The count is substituted into a format resource; with no activity info all
                    // three strings stay null, which hides the count badge below and empties the
                    // time and location text.
                    joinedCountStr = String.format(getResources().getString(R.string.activity_joined_count_str), activityInfo.getJoinedCount());
                    location = activityInfo.getAddress();
                    startTimeStr = formatTime(activityInfo.getStartTime());
                }

                loadCover(coverImageUrl);
                titleText.setText(title);

                if (TextUtils.isEmpty(joinedCountStr)) {
                    posterInfoText.setVisibility(View.GONE);
                } else {
                    posterInfoText.setVisibility(View.VISIBLE);
                    posterInfoText.setText(joinedCountStr);
                }

                startTimeText.setText(startTimeStr);
                locationText.setText(location);
            } else if (3 == publishInfo.getStatus()) {
                errorLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);

                failedLayout.setVisibility(View.VISIBLE);
                sendingLayout.setVisibility(View.GONE);
                failedText.setText(context.getResources().getString(R.string.create_activity_failed));
            } else if (1 == publishInfo.getStatus()) {
                errorLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);

                failedLayout.setVisibility(View.GONE);
                sendingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // A null publish only hides the content card; the error, failed and sending panels
            // keep their earlier visibility.
            contentLayout.setVisibility(View.GONE);
        }
    }

    private String formatTime(String timeString) {
        // Null or empty input yields an empty string instead of being parsed; anything else is
        // read as an ISO date and printed as year-month-day and 24-hour hours:minutes.
        return TextUtils.isEmpty(timeString) ? "" : DateUtils.formatDate(DateUtils.parseIsoDate(timeString), "yyyy-MM-dd HH:mm");
    }

    private void loadCover(String coverUrl) {

        // Cancelling first keeps a load started for this image view by an earlier binding from
        // landing on the reused row.
        ImageLoader.getInstance().cancelDisplayTask(posterImage);
        ImageLoader.getInstance().displayImage(coverUrl, posterImage, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // While loading, the default activity image is centred rather than cropped and the
                // spinner is shown.
                posterImage.setScaleType(ImageView.ScaleType.CENTER);
                posterImage.setImageDrawable(getResources().getDrawable(R.drawable.activity_default_image));

                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loadingProgressBar.setVisibility(View.GONE);

                // A completed load without a bitmap falls back to the same centred placeholder; a
                // real bitmap is centre-cropped to fill the 16:9 box.
                if (loadedImage == null) {
                    posterImage.setScaleType(ImageView.ScaleType.CENTER);
                    posterImage.setImageDrawable(getResources().getDrawable(R.drawable.activity_default_image));
                } else {
                    posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    posterImage.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                posterImage.setScaleType(ImageView.ScaleType.CENTER);
                // Failures show a separate failed icon, also centred, and hide the spinner.
                posterImage.setImageDrawable(getResources().getDrawable(R.drawable.image_failed_icon));
                loadingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publish_item_delete_btn:
                // Delete is confirmed first: Yes reports the row's position and publish to the
                // listener and closes the dialog, while Cancel only closes it.
                final AlertDialogHelper dialog = new AlertDialogHelper(context);
                dialog.setMessageRes(R.string.delete_the_activity);
                dialog.setSureButton(R.string.common_yes, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        errorActionListener.onDelete(position, publishInfo);
                        dialog.dismiss();
                    }
                });
                dialog.setCancelButton(R.string.common_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.publish_item_resend_btn:
                // The row switches to the sending panel right away, before the listener is told,
                // so the retry shows without waiting for a rebind.
                errorLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);

                failedLayout.setVisibility(View.GONE);
                sendingLayout.setVisibility(View.VISIBLE);

                errorActionListener.onResend(this.position, this.publishInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the list owner to remove or resend a failed publish; position is the value
     * last given to bindData.
     */
    public interface ErrorActionListener {
        public void onDelete(int position, PublishInfo publishInfo);
        public void onResend(int position, PublishInfo publishInfo);
    }

    private ErrorActionListener errorActionListener;
    /**
     * Must be set before either error button is pressed, because both call the listener directly.
     */
    public void setErrorActionListener(ErrorActionListener errorActionListener){
        this.errorActionListener = errorActionListener;
    }

}
