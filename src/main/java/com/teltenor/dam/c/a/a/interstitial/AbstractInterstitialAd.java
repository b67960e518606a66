/*
 * Full-screen interstitial and splash base. showSplash registers with the base view, takes the
 * subclass's createView content, overlays controls via buildLayout, adds the result at full parent
 * size, wires a full-screen touch layer to click tracking, and after layout builds impressions and
 * schedules a view report. The overlay has a top-right "关闭广告" label ringed by an animated path;
 * the path animation completing or a tap on an enlarged transparent button over that label sends
 * onAdEvent to the listener. A "广告" badge sits at top left. With autoClose set, a click finishes
 * the animation immediately.
 */
package com.teltenor.dam.c.a.a.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.ColorPalette;
import com.teltenor.device.DensityUtils;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.anim.AnimatedPathView;
import com.teltenor.device.widget.RoundTextView;

public abstract class AbstractInterstitialAd extends AdBaseView {

    private View closeContainer;
    /**
     * Package-private so code in this package can turn off finishing the animation on click.
     */
    boolean autoClose = true;

    public AbstractInterstitialAd(Context context, DamModels.Adobj ad) {
        super(context, ad, AdWrapper.AdSlotType.InterstitialFull);
        // The field is declared near the end of the class; showSplash passes it to buildLayout.
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    void buildLayout(Context context, RelativeLayout splashContainer) {
        // The close label is 50 by 18 dp, converted to pixels for the current density.
        int labelWidth = DensityUtils.dpToPx(context, 50);
        int labelHeight = DensityUtils.dpToPx(context, 18);

        // The id lets the animation view align itself to the label through the ALIGN rules below.
        int progressId = 1;
        // Label
        RoundTextView countingLabel = new RoundTextView(context);
        countingLabel.getRoundDelegate().setBackgroundColor(ColorPalette.greyColor());
        countingLabel.getRoundDelegate().setRounded(true);
        countingLabel.setText("关闭广告");
        countingLabel.setGravity(Gravity.CENTER);
        countingLabel.setTextSize(8.0f);
        countingLabel.setId(progressId);
        splashContainer.addView(countingLabel);
        ((LayoutParams) countingLabel.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_TOP, -1);
        ((LayoutParams) countingLabel.getLayoutParams()).width = labelWidth;
        ((LayoutParams) countingLabel.getLayoutParams()).height = labelHeight;
        ((LayoutParams) countingLabel.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        ((LayoutParams) countingLabel.getLayoutParams()).setMargins(0,
                DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 10),
                0);

        // The same 5 serves as the path inset and as negative margins of 5 on every side, so the
        // view extends 5 px past the label and the inset path lies on the label's edge: a 100-px
        // label gives a 110-px view with the path from 5 to 105.
        int margin = 5;

        progressAnimation = new AnimatedPathView(context);
        Path path = DeviceUtils.createPath(margin, margin, margin + labelWidth,
                margin + labelHeight);
        progressAnimation.setPath(path, ColorPalette.beigeColor(),
                ColorPalette.redColor(), margin);
        progressAnimation.setAnimateDuration(5000);
        splashContainer.addView(progressAnimation);
        ((LayoutParams) progressAnimation.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
        ((LayoutParams) progressAnimation.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
        ((LayoutParams) progressAnimation.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_TOP, progressId);
        ((LayoutParams) progressAnimation.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_BOTTOM, progressId);
        ((LayoutParams) progressAnimation.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_LEFT, progressId);
        ((LayoutParams) progressAnimation.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_RIGHT, progressId);
        ((LayoutParams) progressAnimation.getLayoutParams()).setMargins(-margin,
                -margin, -margin, -margin);

        // Close container
        closeContainer = new RelativeLayout(context);
        // Added after the label and animation, this transparent MATCH_PARENT layer sits above them
        // and receives touches across the whole ad; showSplash attaches its touch handler.
        closeContainer.setBackgroundColor(Color.TRANSPARENT);
        splashContainer.addView(closeContainer);
        closeContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        closeContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;

        Button closeLabel = new Button(context);
        closeLabel.setText(null);
        closeLabel.setBackgroundColor(0);
        // Added after the touch layer so it is on top; twice the label's width and three times its
        // height, with no margins, it gives a much larger top-right hit area than the 50 by 18 dp
        // label.
        splashContainer.addView(closeLabel);
        ((LayoutParams) closeLabel.getLayoutParams()).width = labelWidth * 2;
        ((LayoutParams) closeLabel.getLayoutParams()).height = labelHeight * 3;
        ((LayoutParams) closeLabel.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_TOP, -1);
        ((LayoutParams) closeLabel.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_RIGHT, -1);

        progressAnimation.setCallback(new AnimatedPathView.ProgressCallback() {

            @Override
            public void onProgress(float ratio) {
                // Only a ratio of 1 or more (animation complete) fires; this path and the close
                // button send the same onAdEvent.
                if (ratio >= 1.0f) {
                    if (getListener() != null) {
                        getListener().onAdEvent(AbstractInterstitialAd.this);
                    }
                }
            }

        });

        closeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onAdEvent(AbstractInterstitialAd.this);
                }
            }

        });

        // Logo icon
        RoundTextView logoLabel = new RoundTextView(context);
        // 0x66000000 is black at alpha 0x66, about 40 percent opaque.
        logoLabel.getRoundDelegate().setBackgroundColor(0x66000000);
        logoLabel.getRoundDelegate().setRounded(true);
        logoLabel.setText("广告");
        logoLabel.setTextColor(Color.WHITE);
        logoLabel.setGravity(Gravity.CENTER);
        logoLabel.setTextSize(9.0f);
        splashContainer.addView(logoLabel);
        ((LayoutParams) logoLabel.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_TOP, -1);
        ((LayoutParams) logoLabel.getLayoutParams()).width = DensityUtils.dpToPx(
                context, 30);
        ((LayoutParams) logoLabel.getLayoutParams()).height = DensityUtils.dpToPx(
                context, 18);
        ((LayoutParams) logoLabel.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_LEFT, -1);
        ((LayoutParams) logoLabel.getLayoutParams()).setMargins(
                DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 10),
                0, 0);
    }

    /**
     * width and height go to createView and to click tracking; the container itself is then
     * stretched to MATCH_PARENT.
     */
    public void showSplash(ViewGroup parent, final int width, final int height) {
        super.attach(parent);
        final View splashContainer = createView(width, height);
        // The cast requires createView to return a RelativeLayout, which both subclasses shown do.
        buildLayout(this.context, (RelativeLayout) splashContainer);
        // Logged before the view is added or laid out, so this prints the unmeasured size.
        Logger.debug("Get splash content view " + splashContainer.getWidth() + "x"
                + splashContainer.getHeight());
        parent.addView(splashContainer);
        // LayoutParams exist only after addView, so the sizes are set afterwards.
        splashContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        splashContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        closeContainer.setOnTouchListener(new TouchHandler() {

            @Override
            public void onSwipe(View v, Point down, Point up) {
                // Click tracking gets the declared width and height, while the ratios below divide
                // by the touch layer's real size: release at (540, 960) on a 1080 by 1920 layer
                // gives 0.5, 0.5.
                getAdConfig().buildClickTrackUrls(down.x, down.y, up.x, up.y,
                        width, height);
                // 将点击值返回，因为使用matchparent，所以将点击值除以全屏
                float clickDownXRatio = (float) up.x / v.getWidth();
                float clickDownYRatio = (float) up.y / v.getHeight();
                if (getListener() != null) {
                    getListener().onAdClick(AbstractInterstitialAd.this, clickDownXRatio, clickDownYRatio);
                }
                if (autoClose) {
                    progressAnimation.finish();
                }
            }

        });

        // Posting waits for layout so the measured size feeds impressions; the report is scheduled
        // for this single view, 800 being the delay value.
        splashContainer.post(new Runnable() {
            @Override
            public void run() {
                getAdConfig().buildImpressions(splashContainer.getWidth(), splashContainer.getHeight());
                scheduleViewReport(800, splashContainer);
            }
        });
    }

    @Override
    public void detach(ViewGroup container) {
        super.detach(container);
        // Timed reporting is resumed after the base detach.
        resumeTimedReports();
    }

    private Context context;
    /**
     * Created in buildLayout; the touch handler set up in showSplash uses it, which is safe only
     * because showSplash calls buildLayout first.
     */
    AnimatedPathView progressAnimation;
}
