/*
 * Spaces out retries after failures with a doubling wait, and keeps one shared throttle for each
 * slot name. recordFailure stamps the time and grows failCount to 10 on the first failure and then
 * doubles it up to 3600, giving 10, 20, 40 and so on until 2560, after which 5120 is capped at
 * 3600. isRetryDue compares the elapsed time since the last failure with failCount, and reset sets
 * failCount back to 0 so any non-negative elapsed value counts as due.
 */
package com.teltenor.dam.ad.core;

import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;

import java.util.Date;
import java.util.HashMap;

public class RetryThrottle {
  private Date lastAttempt = new Date(0);
  private int failCount = 0;

  public synchronized void recordFailure() {
    if (failCount == 0) {
      failCount = 10;
    } else {
      failCount = Math.min(failCount * 2, 60 * 60); // Max to one hour 
    }
    lastAttempt = TimeUtils.now();
  }

  public synchronized void reset() {
    lastAttempt = new Date(0);
    failCount = 0;
  }

  public synchronized boolean isRetryDue() {
    long dueSeconds = TimeUtils.elapsed(lastAttempt, 1000);
    return dueSeconds >= failCount;
  }

  public static class ThrottleRegistry {
    private static ThrottleRegistry instance = null;

    private HashMap<String, RetryThrottle> throttles;

    private ThrottleRegistry() {
      this.throttles = new HashMap<String, RetryThrottle>();
    }

    public static synchronized ThrottleRegistry getInstance() {
      if (instance == null) {
        instance = new ThrottleRegistry();
      }
      return instance;
    }

    /**
     * Creates each throttle the first time its name is asked for and never removes it, so every
     * caller using the same name shares the same backoff. An empty name maps to default_slot.
     */
    public synchronized RetryThrottle getThrottle(String slotName) {

      if (StringUtils.isEmpty(slotName)) {
        slotName = "default_slot";
      }

      RetryThrottle throttle = throttles.get(slotName);
      if (throttle == null) {
        throttle = new RetryThrottle();
        throttles.put(slotName, throttle);
      }

      return throttle;
    }
  }
}
