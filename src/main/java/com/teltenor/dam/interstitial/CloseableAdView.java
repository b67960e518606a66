/*
 * Base class for interstitial views that wraps a subclass's default view with a close button,
 * swipe-to-click handling and impression reporting. attach takes the view from getDefaultView and
 * casts it to RelativeLayout. It stacks the close label, a transparent full-size touch overlay and
 * an invisible close hit area on it, then fills the container. Swipes on the overlay become click
 * reports, limited to one per second. After layout it builds impressions from the real size and
 * schedules a view report. detach resumes the timed reports that InterstitialAd pauses on a click.
 */
package com.teltenor.dam.interstitial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.ColorPalette;
import com.teltenor.device.DensityUtils;
import com.teltenor.device.widget.RoundTextView;

public abstract class CloseableAdView extends AdBaseView {
    /**
     * Kept for attach, which passes it to addCloseButton.
     */
    private Context context;

    public CloseableAdView(Context context, DamModels.Adobj adObj)
    {
        super(context, adObj, AdWrapper.AdSlotType.Interstitial);
        this.context = context;
    }

    protected void addCloseButton(Context context, RelativeLayout layout)
    {
        // 关闭按钮
        int w = DensityUtils.dpToPx(context, 50);
        // The visible label is 50 by 18 dp, placed 10 dp from the top and right edges.
        int h = DensityUtils.dpToPx(context, 18);

        RoundTextView btnClose = new RoundTextView(context);
        btnClose.getRoundDelegate().setBackgroundColor(ColorPalette.greyColor());
        btnClose.getRoundDelegate().setRounded(true);
        btnClose.setText("关闭广告");
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setTextSize(8);
        // The params are cast after addView, because the RelativeLayout parent supplies
        // RelativeLayout.LayoutParams.
        layout.addView(btnClose);
        ((RelativeLayout.LayoutParams)btnClose.getLayoutParams()).width = w;
        ((RelativeLayout.LayoutParams)btnClose.getLayoutParams()).height = h;
        ((RelativeLayout.LayoutParams)btnClose.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams)btnClose.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams)btnClose.getLayoutParams()).setMargins(0, DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 10), 0);

        // 触摸识别
        touchOverlay = new RelativeLayout(context);
        // Later children draw above and get touches first. The overlay therefore covers the
        // content and label, and the close button added next sits above the overlay.
        layout.addView((RelativeLayout)(touchOverlay));
        touchOverlay.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        touchOverlay.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        ((RelativeLayout)touchOverlay).setBackgroundColor(Color.TRANSPARENT);

        // The hit area is 100 by 54 dp with no margin at the top-right corner. It covers the
        // label, which spans 10 to 60 dp from the right and 10 to 28 dp from the top, with room
        // around it for imprecise taps.
        Button clickDetect = new Button(context);
        clickDetect.setText(null);
        clickDetect.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(clickDetect);
        ((RelativeLayout.LayoutParams)clickDetect.getLayoutParams()).width = w * 2;
        ((RelativeLayout.LayoutParams)clickDetect.getLayoutParams()).height = h * 3;
        ((RelativeLayout.LayoutParams)clickDetect.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams)clickDetect.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        clickDetect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A close is reported as onAdEvent; with no listener set, the tap does nothing.
                if (getListener() != null)
                    getListener().onAdEvent(CloseableAdView.this);
            }
        });
    }

    private View contentView;
    private View touchOverlay;
    /**
     * Starts at construction time, so swipes within one second of creating the view are ignored.
     */
    long lastTouchTime = System.currentTimeMillis();

    @Override
    public void attach(ViewGroup container)
    {
        super.attach(container);

        // Both subclasses return a RelativeLayout, which this cast and addCloseButton require.
        contentView = getDefaultView();
        // This must run before setOnTouchListener below, because addCloseButton creates
        // touchOverlay.
        addCloseButton(context, (RelativeLayout)contentView);
        container.addView(contentView);
        contentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // 屏幕触摸识别
        touchOverlay.setOnTouchListener(new TouchHandler() {
            @Override
            public void onSwipe(View view, Point start, Point stop)
            {
                long now = System.currentTimeMillis();
                // Throttles clicks: with lastTouchTime 4500, a swipe at 5000 is ignored and one at
                // 5600 is accepted and becomes the new reference.
                if (now - lastTouchTime > 1000)
                {
                    lastTouchTime = now;
                    getAdConfig().buildClickTrackUrls(start.x, start.y, stop.x, stop.y, view.getWidth(), view.getHeight());
                    // The release point as a fraction of the view size: stop.x 360 on a width of
                    // 720 gives rx 0.5.
                    float rx = stop.x / (float)view.getWidth(), ry = stop.y / (float)view.getHeight();
                    if (getListener() != null)
                        getListener().onAdClick(CloseableAdView.this, rx, ry);
                }
            }
        });

        // 查看视图是否展现(完全出现在屏幕上)
        // 广告在屏幕上超过一定时间则上报曝光
        contentView.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until after layout, so the width and height used for
                // impressions are the measured ones.
                getAdConfig().buildImpressions(contentView.getWidth(), contentView.getHeight());
                scheduleViewReport(800, contentView);
            }
        });
    }

    @Override
    public void detach(ViewGroup container)
    {
        super.detach(container);

        // Matches pauseTimedReports, which InterstitialAd calls when the ad is clicked.
        resumeTimedReports();
    }
}
