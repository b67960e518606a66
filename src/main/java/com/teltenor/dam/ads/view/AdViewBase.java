package com.teltenor.dam.ads.view;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Common attach and detach logic. Views it adds to panels are held weakly, so a discarded panel
 * can still be collected.
 */
public abstract class AdViewBase extends AdBaseView {
    private ArrayList<WeakReference<View>> attachedViews;
    protected PointI callback;
    protected Context context2;

    public AdViewBase(Context context, DamModels.Adobj adWrapper, PointI callback) {
        super(context, adWrapper, AdWrapper.AdSlotType.Focus);
        this.callback = callback;
        this.context2 = context;
        this.attachedViews = new ArrayList<WeakReference<View>>();
    }

    /**
     * A null panel removes every tracked view. Cleared references are always dropped. Matches are
     * collected first and removed in a second pass, because removing inside the first loop would
     * throw ConcurrentModificationException.
     */
    private void removeAttachedViews(ViewGroup panel) {
        ArrayList<WeakReference<View>> ltViews = new ArrayList<WeakReference<View>>();
        for(WeakReference<View> view : this.attachedViews) {
            if(panel==null || view.get()==null || (panel==view.get().getParent())) {
                ltViews.add(view);
            }
        }
        for(WeakReference<View> view : ltViews) {
            if(view.get()!=null) {
                ViewParent parent = view.get().getParent();
                if(parent != null && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(view.get());
                }
            }
            this.attachedViews.remove(view);
        }
    }

    @Override
    public void attach(final ViewGroup panel) {
        super.attach(panel);
        // Clears earlier views in this panel first, so attaching twice does not stack two copies.
        this.removeAttachedViews(panel);
        final View defView = this.getDefaultView();
        panel.addView(defView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.attachedViews.add(new WeakReference<View>(defView));
        
        defView.setOnTouchListener(new TouchHandler() {
            @Override
            public void onSwipe(View view, Point downPoint, Point upPoint) {
                getAdConfig().buildClickTrackUrls(
                        downPoint.x, downPoint.y, 
                        upPoint.x, upPoint.y, 
                        view.getWidth(), view.getHeight());
                // Ratios of the release point to the view size. For example, a release at x 540 in
                // a 1080-wide view gives 0.5.
                float randomX = (float) upPoint.x / view.getWidth();
                float randomY = (float) upPoint.y / view.getHeight();
                if(getListener() != null) {
                    getListener().onAdClick(AdViewBase.this, randomX, randomY);
                }
            }
        });
        
        // Posted so it runs after layout. Before that, getWidth and getHeight return 0 and the
        // impression size would be wrong.
        defView.post(new Runnable() {
            @Override
            public void run() {
                getAdConfig().buildImpressions(defView.getWidth(), defView.getHeight());
                scheduleReports(1000, AdViewBase.this.attachedViews);
            }
        });
    }

    @Override
    public void detach(ViewGroup panel) {
        super.detach(panel);
        this.removeAttachedViews(panel);

        // Reports resume after detach and are rescheduled with whatever views remain attached.
        this.resumeTimedReports();
        scheduleReports(1000, AdViewBase.this.attachedViews);
    }
}
