/*
 * A vertical scroll view that lets content overscroll past the top and bottom by up to 200 dp.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ElasticScrollView extends ScrollView {
	
	private int maxOverScroll;
    
    public ElasticScrollView(Context context) {
        this(context, null);
    }
    
    public ElasticScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ElasticScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        initOverScroll();
    }
    
    private void initOverScroll() {
    	Context context = this.getContext();
    	Resources resource = context.getResources();
    	float density = resource.getDisplayMetrics().density;
    	
    	// The pixel limit is fixed in the constructor; for example, density 2.0 gives 400 px.
    	maxOverScroll = (int) (density * 200);
    }
    
    /**
     * The horizontal limit and the remaining arguments pass through unchanged, and the view's
     * overscroll mode still governs whether overscroll occurs.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Replace the incoming maxOverScrollY with our own maxOverScroll
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScroll, isTouchEvent);
    }
}
