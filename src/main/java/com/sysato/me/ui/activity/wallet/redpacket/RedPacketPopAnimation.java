/*
 * Builds the pop-in animation: over 350 ms the view scales from 30% to full size about its centre
 * with an overshoot, while a 200 ms fade-in runs alongside.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * 红包弹出动画: 从中心放大并略微回弹, 同时淡入.
 */
public class RedPacketPopAnimation {

    public Animation create() {
        // Passing false lets each child keep its own interpolator, so the overshoot applies to the
        // scaling only.
        AnimationSet set = new AnimationSet(false);
        ScaleAnimation scale = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(new OvershootInterpolator());
        scale.setDuration(350);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(200);
        set.addAnimation(scale);
        set.addAnimation(alpha);
        return set;
    }
}
