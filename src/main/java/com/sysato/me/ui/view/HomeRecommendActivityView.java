/*
 * Inflates a fixed recommended-activities layout into this LinearLayout and adds no behaviour of
 * its own; both shorter constructors chain to the three-argument one, so creation from XML or from
 * code inflates the same layout.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.intracircle.cnt.R;

public class HomeRecommendActivityView extends LinearLayout {
    
    public HomeRecommendActivityView(Context context) {
        this(context, null);
    }
    
    public HomeRecommendActivityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeRecommendActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_home_recommend_activity_view, this);
    }
}
