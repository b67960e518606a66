/*
 * Decides when an ad counts as seen and sends a single report for it. start polls the tracked
 * views every 500 ms on the main looper. While at least one live view is visible over enough of
 * its area, the time since the last check is added to a running total; when none is, the total
 * resets to zero. Once the total reaches the required duration, or when finish is called,
 * reportExposure sends the ad id to DataSavingReporter. The reported flag limits this to one
 * report per tracker, and stop cancels polling without reporting.
 */
package com.teltenor.dam.ad.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;
import com.teltenor.device.ViewUtils;
import com.teltenor.dam.download.DataSavingReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class ExposureTracker
{
  /**
   * Set before the report is sent; once it is true, polling ends and finish sends nothing more.
   */
  public boolean reported = false;

  private Handler handler = new Handler(Looper.getMainLooper());
  private int requiredDuration;
  private int accumulatedTime;
  private float minVisibleArea;
  /**
   * Held as weak references, so tracking does not keep a view alive; once all of them are cleared,
   * polling stops.
   */
  private ArrayList<WeakReference<View>> views;

  private static int checkIntervalMs = 500;
  private String adId;

  public void stop()
  {
    this.views = null;
    handler.removeCallbacksAndMessages(null);
  }

  public ExposureTracker(String adId)
  {
    this.adId = adId;
  }

  /**
   * Restarting clears pending checks and the accumulated time, but a tracker that has already
   * reported stays reported.
   */
  public void start(
      int requiredDuration,
      ArrayList<WeakReference<View>> views,
      float minVisibleArea)
  {
    handler.removeCallbacksAndMessages(null);

    this.views = views;
    this.requiredDuration = requiredDuration;
    this.minVisibleArea = minVisibleArea;
    this.accumulatedTime = 0;

    final Date now = TimeUtils.now();

    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        checkExposure(now);
      }
    }, checkIntervalMs);
  }

  /**
   * Reports no matter how much visible time has accumulated.
   */
  public void finish()
  {
    handler.removeCallbacksAndMessages(null);
    reportExposure();
  }

  private void checkExposure(Date previous)
  {
    final Date now = TimeUtils.now();

    if (views == null || reported) {
      return;
    }

    boolean allViewsNull = true;

    boolean visible = false;

    // One qualifying view is enough to count the whole ad as visible.
    for (WeakReference<View> viewRef: views) {
      if (viewRef.get() != null) {
        if (ViewUtils.isViewVisible(viewRef.get())) { // 判断是否可见
          float visibleRatio = ViewUtils.getVisibleRatio(viewRef.get());

          if (visibleRatio >= minVisibleArea) {
            visible = true;
          } else {
            Logger.info("Addam Ad Exposure view no adequate visual area was found, clear the accumulative time" + visibleRatio + " view size:" +( viewRef.get().getWidth() + "x" + viewRef.get().getHeight()));
          }
        } else {

          Logger.info("Addam Ad Exposure view is not visible, clear the accumulative time " + viewRef + " view size:" +( viewRef.get().getWidth() + "x" + viewRef.get().getHeight()));
        }

        allViewsNull = false;
      }
    }

    // When every view has been collected, the method returns without rescheduling, so no report is
    // sent unless finish is called.
    if (allViewsNull) {
      Logger.info("Addam Ad Exposure no view can be checked RETURN");
      return;
    }

    if (visible) {
      // Each check passes its own timestamp to the next one, so the amount added measures the real
      // gap between consecutive checks rather than assuming the 500 ms interval.
      accumulatedTime += TimeUtils.diff(now, previous, 1);
    } else {
      accumulatedTime = 0;
    }

    if (accumulatedTime >= requiredDuration) {
      reportExposure();
    } else {
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          checkExposure(now);
        }
      }, checkIntervalMs);
    }
  }

  private void reportExposure()
  {
    if (!reported) {
      reported = true;

      // An empty ad id marks the tracker as reported without sending anything.
      if(!StringUtils.isEmpty(adId)){
        DataSavingReporter.sendDataSavingRequest(adId);
      }
    }
  }
}
