/*
 * Runs a vertical ticker of home-page activity summaries in a ViewFlipper and, when tapped, opens
 * the detail screen for whichever entry is showing. setActivityShows stops and empties the
 * flipper, copies the list into the shows field, builds one TextView per item in list order and
 * restarts flipping. The click handler depends on the flipper's child index matching the index in
 * shows, which holds because both are filled in the same order from the same input.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics.EventTracker;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.activity.log.PublishDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeActivityShowView extends RelativeLayout {
    
    private ViewFlipper flipper;
    
    /**
     * Private copy of the current list; entry i is the item behind flipper child i.
     */
    private List<PublishInfo> shows = new ArrayList<PublishInfo>();
    
    public HomeActivityShowView(Context context) {
        this(context, null);
    }

    public HomeActivityShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public HomeActivityShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_home_activity_show_view, this );
        
        flipper = (ViewFlipper) findViewById(R.id.home_activity_show_fipper);
        
        // Each entry slides up in as the previous one slides up out.
        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_up_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_up_out));
        
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int index = flipper.getDisplayedChild();
                // The bounds check makes a tap on an empty ticker do nothing.
                if ( index >= 0 && index < shows.size() ) {
                    PublishInfo show = shows.get(index);
                    if ( show != null ) {
                        EventTracker.trackHomePageClick(getContext(), EventTracker.HomePageClick.HOME_PAGE_CLICK_SHOW);
                        
                        Intent intent = new Intent(getContext(), PublishDetailActivity.class);
                        // The detail screen receives the whole item under the "publish_info"
                        // extra.
                        intent.putExtra("publish_info", show);
                        
                        getContext().startActivity(intent);
                    }
                }
            }
        });
    }
    
    public void setActivityShows(List<PublishInfo> shows) {
        // Flipping is stopped before the children are removed and restarted only once new ones
        // exist.
        flipper.stopFlipping();
        flipper.removeAllViews();
        
        this.shows.clear();
        // A null or empty list leaves shows empty, so no text views are added and flipping stays
        // stopped.
        if ( shows != null && !shows.isEmpty() ) {
            this.shows.addAll(shows);
        }

        if ( !this.shows.isEmpty() ) {
            for (PublishInfo pi : shows) {
                String content = null;
                // Type 5 items, or items with a blank title, fall back in order to their text
                // content, then a voice-message label, then an image label; if none applies,
                // content stays null and the entry shows no text.
                if (pi.getType() == 5 || TextUtils.isEmpty(pi.getTitle())) {
                    if (!TextUtils.isEmpty(pi.getTextContent())) {
                        content = pi.getTextContent();
                    } else if (pi.hasAudio()) {
                        content = getResources().getString(R.string.msg_thread_send_voice_content);
                    } else if (pi.hasImage()){
                        content = getResources().getString(R.string.msg_thread_send_image_content);
                    } 
                } else {
                    content = pi.getTitle();
                }

                TextView textView = createTextView(content);
                flipper.addView(textView);
            }

            flipper.startFlipping();
        }
    }
    
    private TextView createTextView(String text) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the layout's root TextView itself is returned and can be
        // added straight to the flipper.
        TextView textView = (TextView) inflater.inflate(R.layout.layout_home_activity_show_text_view, null);
        textView.setText(text);
        return textView;
    }
}
