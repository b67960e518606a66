/*
 * Finds the activity that is currently in front by reading the framework's private ActivityThread
 * state through reflection. Any failure along the way, such as a missing class, method or field,
 * is printed and turned into a null result.
 */
package com.teltenor.device;

import android.app.Activity;
import android.os.Build;
import android.util.ArrayMap;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ActivityUtils {
    public static Activity getCurrentActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map activities = null;

            // Before KitKat mActivities is cast to HashMap and from KitKat on to ArrayMap. Either
            // way it is then only iterated through the Map interface.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                activities = (HashMap) activitiesField.get(activityThread);
            } else {
                activities = (ArrayMap) activitiesField.get(activityThread);
            }

            // Returns the first record whose paused flag is false. If more than one is unpaused,
            // the map's iteration order decides which one wins.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }

            // Null when the map is empty or every record is paused.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
