/*
 * Abstract base for one slide. Each instance keeps its Context, a Bundle for attaching data and an
 * optional click listener. Subclasses build the slide in getView and pass that view to
 * attachClickListener, so a tap reports this item to the listener.
 */
package com.sysato.me.ui.view.autoscrollviewpager.slider;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * 滑动项基类
 */
public abstract class SliderItem {

    protected Context context;
    protected OnSliderClickListener clickListener;
    private Bundle bundle;

    protected SliderItem(Context context) {
        this.context = context;
        this.bundle = new Bundle();
    }

    /**
     * 返回生成好对象的View
     *
     * @return SliderItemView
     */
    public abstract View getView();

    /**
     * 返回传递数据的Bundle
     *
     * @return Bundle
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * 添加OnSliderClickListener
     *
     * @param listener The OnSliderClickListener to fire.
     * @return SliderItem
     */
    public SliderItem setOnSliderClickListener(OnSliderClickListener listener) {
        this.clickListener = listener;
        // Returns this so that setup calls can be chained.
        return this;
    }

    protected void attachClickListener(View view) {
        final SliderItem item = this;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so one set after
                // attachClickListener still fires; with none set, the tap is ignored.
                if (clickListener != null) {
                    clickListener.onSliderClick(item);
                }
            }
        });
    }

    public interface OnSliderClickListener {
        void onSliderClick(SliderItem slider);
    }
}
