/*
 * Counts down to a target time in whole minutes and shows days, hours and minutes on three
 * flip-card flippers. Each flipper holds two cards: position 1 shows the current value and
 * position 0 the value one step lower, so flipToPrevious animates the next value into view.
 * setStartDate works out the minutes left, redraws, and schedules a tick at the next whole clock
 * minute. Each tick flips the affected flippers, decrements minutesLeft, and schedules the next
 * tick a minute later while minutes remain. The flip listeners call refreshDisplay, which rewrites
 * both cards and resets each flipper to position 1; ticks stop on detach and restart from the
 * stored target on attach.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.aphidmobile.flip.FlipViewController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ActivityCountdownView extends LinearLayout {
    
    /**
     * Posts message 1 for each tick. Every path removes message 1 before posting, so at most one
     * tick is pending.
     */
    private Handler tickHandler;
    
    private List<CountDownCardView> dayCards;
    private List<CountDownCardView> hourCards;
    private List<CountDownCardView> minCards;
    
    private FlipViewController dayFlipper;
    private FlipViewController hourFlipper;
    private FlipViewController minFlipper;
    
    private RelativeLayout dayContainer;
    private RelativeLayout hourContainer;
    private RelativeLayout minContainer;
    
    /**
     * Whole minutes until the target, rounded up and never negative. Both refreshDisplay and the
     * tick handler read it, and only the handler decrements it.
     */
    private long minutesLeft;
    
    /**
     * Kept so that onAttachedToWindow can recompute minutesLeft after time spent detached.
     */
    private Date countdownTarget;
    
    /**
     * All three listeners redraw from minutesLeft after a flip, re-anchoring the cards on the new
     * current value.
     */
    private FlipViewController.ViewFlipListener dayFlipListener = new FlipViewController.ViewFlipListener() {
        @Override
        public void onViewFlipped(View view, int position) {
            refreshDisplay();
        }
    };
    
    private FlipViewController.ViewFlipListener hourFlipListener = new FlipViewController.ViewFlipListener() {
        @Override
        public void onViewFlipped(View view, int position) {
            refreshDisplay();
        }
    };
    
    private FlipViewController.ViewFlipListener minFlipListener = new FlipViewController.ViewFlipListener() {
        @Override
        public void onViewFlipped(View view, int position) {
            refreshDisplay();
        }
    };
    
    /**
     * Each adapter hands out its two fixed card views by position and ignores convertView, so the
     * same two card objects are always shown.
     */
    private BaseAdapter dayAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return dayCards.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = dayCards.get(position);
            return view;
        }
    };
    
    private BaseAdapter hourAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return hourCards.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = hourCards.get(position);
            return view;
        }
    };
    
    private BaseAdapter minAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return minCards.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = minCards.get(position);
            return view;
        }
    };
    
    public ActivityCountdownView(Context context) {
        this(context, null);
    }
    
    public ActivityCountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ActivityCountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        tickHandler = new CountdownHandler();
        
        // Each flipper gets two cards starting at 00. Touch and over-flip are disabled so that
        // only the tick handler moves them, and the adapter starts at position 1, the current
        // card.
        dayCards = new ArrayList<CountDownCardView>();
        dayCards.add(createCard("00"));
        dayCards.add(createCard("00"));
        dayFlipper = new FlipViewController(context);
        dayFlipper.setOverFlipEnabled(false);
        dayFlipper.setFlipByTouchEnabled(false);
        dayFlipper.setAdapter(dayAdapter, 1);
        dayFlipper.setOnViewFlipListener(dayFlipListener);
        
        hourCards = new ArrayList<CountDownCardView>();
        hourCards.add(createCard("00"));
        hourCards.add(createCard("00"));
        hourFlipper = new FlipViewController(context);
        hourFlipper.setOverFlipEnabled(false);
        hourFlipper.setFlipByTouchEnabled(false);
        hourFlipper.setAdapter(hourAdapter, 1);
        hourFlipper.setOnViewFlipListener(hourFlipListener);
        
        minCards = new ArrayList<CountDownCardView>();
        minCards.add(createCard("00"));
        minCards.add(createCard("00"));
        minFlipper = new FlipViewController(context);
        minFlipper.setOverFlipEnabled(false);
        minFlipper.setFlipByTouchEnabled(false);
        minFlipper.setAdapter(minAdapter, 1);
        minFlipper.setOnViewFlipListener(minFlipListener);
        
        LayoutInflater.from(context).inflate(R.layout.layout_activity_count_down_view, this, true);
        
        dayContainer = (RelativeLayout) findViewById(R.id.activity_count_down_day_container);
        dayContainer.addView(dayFlipper);
        
        hourContainer = (RelativeLayout) findViewById(R.id.activity_count_down_hour_container);
        hourContainer.addView(hourFlipper);
        
        minContainer = (RelativeLayout) findViewById(R.id.activity_count_down_min_container);
        minContainer.addView(minFlipper);
        
        minutesLeft = 0;
        
        // One day card is measured with no size limit. Its size is applied to all three containers
        // through a single shared LayoutParams object, so the three digit groups match in size.
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        
        CountDownCardView card = dayCards.get(1);
        card.measure(w, h);
        
        ViewGroup.LayoutParams containerLayoutParams = dayContainer.getLayoutParams();
        containerLayoutParams.width = card.getMeasuredWidth();
        containerLayoutParams.height = card.getMeasuredHeight();
        
        dayContainer.setLayoutParams(containerLayoutParams);
        hourContainer.setLayoutParams(containerLayoutParams);
        minContainer.setLayoutParams(containerLayoutParams);
        
        refreshDisplay();
    }
    
    public void setStartDate(Date startDate) {
        // Any pending tick from an earlier target is dropped before recomputing.
        tickHandler.removeMessages(1);
        countdownTarget = startDate;
        
        if (startDate == null) {
            minutesLeft = 0;
            refreshDisplay();
        } else {
            Date now = new Date();
            // Rounds up to whole minutes. Example: a gap of 90,500 ms gives 1 full minute plus 1
            // for the remainder, so 2. A past target gives a value of 0 or less, which is clamped
            // to 0 on the next line.
            minutesLeft = (startDate.getTime() - now.getTime()) / (60 * 1000) + ((startDate.getTime() - now.getTime()) % (60 * 1000) > 0 ? 1 : 0);
            minutesLeft = minutesLeft < 0 ? 0 : minutesLeft;
            
            refreshDisplay();
            
            if (startDate.after(now)) {
                // The first tick lands on the next whole clock minute: the time one minute ahead
                // with seconds and milliseconds zeroed. Example: at 42.3 s past a minute the delay
                // is 17.7 s; exactly on a minute it is a full 60 s.
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(now.getTime() + 60 * 1000);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                
                long delay = calendar.getTimeInMillis() - now.getTime();
                scheduleTick(delay);
            }
        }
    }
    
    /**
     * Splits minutesLeft into days, hours within the day and minutes within the hour. Example:
     * 1500 minutes gives 1 day, 1 hour and 0 minutes. Above 99 days the display is pinned at
     * 99:23:59.
     */
    private void refreshDisplay() {
        
        long days = 0L;
        long hours = 0L;
        long minutes = 0L;
        
        days = minutesLeft >= 24 * 60 ? minutesLeft / (24 * 60) : 0;
        hours = minutesLeft >= 60 ? (minutesLeft % (24 * 60)) / 60 : 0;
        minutes = minutesLeft > 0 ? minutesLeft % 60 : 0;
        
        if (days > 99) {
            days = 99;
            hours = 23;
            minutes = 59;
        }
        
        String text = null;

        // Single digits get a leading zero. Card 1 gets the current value and card 0 the value the
        // next flip reveals. Days stay at 00 at zero, while hours wrap from 00 to 23 and minutes
        // from 00 to 59.
        text = (days < 10 ? "0" : "") + String.valueOf(days);
        dayCards.get(1).setCount(text);
        text = (days - 1 < 10 ? "0" : "") + String.valueOf(days - 1);
        if (days > 0) {
            dayCards.get(0).setCount(text);
        } else {
            dayCards.get(0).setCount("00");
        }
        
        // Refreshing the adapter and selecting position 1 puts each flipper back on the current
        // card after a flip has left it on card 0.
        dayAdapter.notifyDataSetChanged();
        dayFlipper.setSelection(1);

        text = (hours < 10 ? "0" : "") + String.valueOf(hours);
        hourCards.get(1).setCount(text);
        text = (hours - 1 < 10 ? "0" : "") + String.valueOf(hours - 1);
        if (hours > 0) {
            hourCards.get(0).setCount(text);
        } else {
            hourCards.get(0).setCount("23");
        }
        
        hourAdapter.notifyDataSetChanged();
        hourFlipper.setSelection(1);
        
        text = (minutes < 10 ? "0" : "") + String.valueOf(minutes);
        minCards.get(1).setCount(text);
        text = (minutes - 1 < 10 ? "0" : "") + String.valueOf(minutes - 1);
        if (minutes > 0) {
            minCards.get(0).setCount(text);
        } else {
            minCards.get(0).setCount("59");
        }
        
        minAdapter.notifyDataSetChanged();
        minFlipper.setSelection(1);
    }
    
    private CountDownCardView createCard(String count) {
        CountDownCardView card = new CountDownCardView(getContext());
        card.setCount(count);
        
        return card;
    }
    
    private void scheduleTick(long delay) {
        tickHandler.removeMessages(1);
        
        tickHandler.sendEmptyMessageDelayed(1, delay);
    }
    
    /**
     * Recomputes from the stored target, so minutes that passed while detached are not shown as
     * remaining, and restarts ticking.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (countdownTarget != null) {
            setStartDate(countdownTarget);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Dropping the pending tick stops the countdown while the view is off screen.
        tickHandler.removeMessages(1);
        super.onDetachedFromWindow();
    }
    
    private class CountdownHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (msg.what) {
            case 1:
                
                // The day value is computed for the minute about to begin. While it is above 99
                // the pinned display does not flip, but minutesLeft still counts down below.
                long days = (minutesLeft - 1) >= 24 * 60 ? (minutesLeft - 1) / (24 * 60) : 0;
                if (days <= 99) {
                    // A day boundary is crossed when minutesLeft is a multiple of 1440, and an
                    // hour boundary when it is a multiple of 60. Example: from 120 minutes (02:00)
                    // the hour and minute flippers both flip, to 01:59.
                    if (minutesLeft % (24 * 60) == 0) {
                        dayFlipper.flipToPrevious();
                    }
                    if (minutesLeft % 60 == 0) {
                        hourFlipper.flipToPrevious();
                    }
                    
                    minFlipper.flipToPrevious();
                }
                
                // Ticking stops once minutesLeft reaches 0, leaving every group at 00.
                minutesLeft--;
                if (minutesLeft > 0) {
                    scheduleTick(60 * 1000);
                }
               
                break;
            }
        }
    }

}
