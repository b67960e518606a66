/*
 * Device and view helpers: list installed packages and pick one by install time, check Wi-Fi, app
 * foreground state and the keyguard, and estimate how much of a view is on screen and uncovered.
 * getVisibleRatio climbs to the root and gathers every view that follows the target in child order
 * at each level. It expands visible groups into their descendants, keeps leaf views and groups
 * with a non-transparent color background, and subtracts the largest single overlap from the
 * on-screen area. isViewVisible combines the view's own flags with isViewInForeground, which
 * consults permissions, the keyguard and ActivityUtils.
 */
package com.teltenor.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.teltenor.dam.models.store.InstApp;
import com.teltenor.dam.models.store.InstAppList;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {
    public static InstApp getLatestSystemApp(Context context, InstAppList instAppList){
        return findLatestApp(context, true, instAppList);
    }

    /**
     * Keeps the matching app with the smallest installAt timestamp: a later candidate replaces the
     * current one only when its timestamp is strictly smaller, so on a tie the first one seen
     * stays. Apps are skipped when their install time is null, their system flag differs from
     * isSystem, or their install year is before 2011. A null list or no match gives null. Example:
     * system apps at timestamps 500 and 300 yield the one at 300.
     */
    private static InstApp findLatestApp(Context context, boolean isSystem, InstAppList instAppList){
        InstApp latestSystemApp = null;

        if(instAppList != null){
            for(InstApp instApp : instAppList.data){
                if(instApp.installAt() != null){
                    int year = TimeUtils.getYear(instApp.installAt());
                    if(instApp.mIsSystem != isSystem || year < 2011)
                        continue;
                    if(latestSystemApp == null){
                        latestSystemApp = instApp;
                    } else if(TimeUtils.getTimestamp(instApp.installAt()) < TimeUtils.getTimestamp(latestSystemApp.installAt())){
                        latestSystemApp = instApp;
                    }
                }
            }
        }

        return latestSystemApp;
    }

    /**
     * Builds one InstApp per installed package from its label, package name, first-install and
     * last-update times and its system flag. An exception stops the loop and is logged, but the
     * apps added so far are still returned, so the result may be partial or empty but is never
     * null.
     */
    public static InstAppList getInstalledApps(Context context){
        InstAppList instAppList = new InstAppList();

        try{
            PackageManager packageManager = context.getPackageManager();

            List<PackageInfo> list = packageManager.getInstalledPackages(0);

            if (list != null) {
                for(PackageInfo p : list){
                    String label = p.applicationInfo.loadLabel(packageManager).toString();
                    // FLAG_SYSTEM is bit 0, so the masked value is 0 or 1 and the system flag is
                    // set exactly when that bit is set.
                    InstApp instApp = InstApp.create(label, p.packageName, p.firstInstallTime, p.lastUpdateTime, (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0);
                    instAppList.data.add(instApp);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Logger.warn("Get installed apps failed");
        }

        return instAppList;
    }

    /**
     * A null view is not visible. Otherwise the view must be neither INVISIBLE nor GONE, isShown
     * must hold for the view and all its ancestors, and the app must pass isViewInForeground.
     */
    public static boolean isViewVisible(View view){
        return view != null && view.getVisibility() != View.INVISIBLE && view.getVisibility() != View.GONE && view.isShown() && isViewInForeground(view);
    }

    /**
     * Returns false without the network-state permission, and also when there is no active network
     * or its type is not Wi-Fi.
     */
    public static boolean isWifiConnected(Context context){
        boolean isWifi = false;

        if(PermissionChecker.canReadNetworkState(context)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = manager.getActiveNetworkInfo();

            if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
            }
        }

        return isWifi;
    }

    /**
     * The checks run in order and the first hit decides. First comes the app-foreground test, made
     * only when the running-apps permission is held, then the keyguard lock. Last, for an Activity
     * context, it asks whether ActivityUtils reports a different unpaused activity. If the current
     * activity cannot be found (null), the view counts as in the foreground.
     */
    public static boolean isViewInForeground(View view){
        boolean isViewInForeground = true;

        if(PermissionChecker.hasRunningAppsPermission(view.getContext()) && !isAppInForeground(view.getContext())){
            isViewInForeground = false;
        }
        else if(isKeyguardLocked(view.getContext())){
            isViewInForeground = false;
        }
        else if(view.getContext() instanceof Activity){
            Activity activity = (Activity)view.getContext();
            Activity currentActivity = ActivityUtils.getCurrentActivity();
            if(currentActivity != null && currentActivity != activity) {
                return false;
            }
        }

        return isViewInForeground;
    }

    /**
     * On API 21 and up, it looks for a process at IMPORTANCE_FOREGROUND whose package list
     * contains this app's package; a null process list yields false. Below 21 it needs the
     * running-apps permission and compares the package of the top task's top activity.
     */
    public static boolean isAppInForeground(Context context){
        boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 21) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

            if (processes != null) {
                isForeground = false;

                for (ActivityManager.RunningAppProcessInfo p : processes) {
                    if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String pn : p.pkgList) {
                            if (pn.equals(context.getPackageName())) {
                                isForeground = true;
                            }
                        }
                    }
                }
            }
        }
        else{
            if(PermissionChecker.hasRunningAppsPermission(context)){
                // Only the top task is requested and read.
                ActivityManager.RunningTaskInfo taskInfo = activityManager.getRunningTasks(1).get(0);
                ComponentName componentInfo = taskInfo.topActivity;
                String packageName = componentInfo.getPackageName();
                if(packageName.equals(context.getPackageName())){
                    isForeground = true;
                }
            }
        }

        return isForeground;
    }

    /**
     * A null view counts as on screen. Otherwise the view's measured bounds at its screen position
     * and the display rectangle go through DeviceUtils.intersect, and a result with zero width or
     * height yields false.
     */
    public static boolean isViewOnScreen(View view){
        if(view == null)
            return true;

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenW = wm.getDefaultDisplay().getWidth();
        int screenH = wm.getDefaultDisplay().getHeight();

        int myLeft = location[0];
        int myTop = location[1];
        int myRight = view.getMeasuredWidth() + location[0];
        int myBottom = view.getMeasuredHeight() + location[1];

        Rect myRect = new Rect(myLeft, myTop, myRight, myBottom);
        Rect screenRect = new Rect(0, 0, screenW, screenH);
        Rect finalRect = DeviceUtils.intersect(screenRect, myRect);

        if(finalRect.width() * finalRect.height() == 0)
            return false;
        else
            return true;
    }

    /**
     * Check view is visible or not
     *
     * @param view should be visible or not view
     *
     * @return float from 0.0 - 1.0, 0.0 points out completely invisible, 1.0 for fully visible
     */
    public static float getVisibleRatio(View view){

        if(view == null){
            Logger.warn("View is empty, back!");
            return 0;
        }

        // Climbs to the topmost ViewGroup ancestor. A view with no ViewGroup parent is its own
        // root and is treated as fully visible.
        boolean hasParent = true;
        View parent = view;

        while(hasParent){
            if(parent.getParent() != null && parent.getParent() instanceof ViewGroup)
                parent = (ViewGroup)parent.getParent();
            else
                hasParent = false;
        }
        if(parent == view)
            return 1.0f;

        ArrayList<View> siblings = new ArrayList<View>();

        // At each level, from the view up to the root, it collects the children that come after
        // the current node in its parent's child order. By default these are drawn later, so they
        // may cover the target.
        View sibling = view;
        while(sibling != null){
            siblings.addAll(getFollowingSiblings(sibling));
            ViewParent vp = sibling.getParent();
            if(vp != null && vp instanceof View)
                sibling = (View)vp;
            else
                sibling = null;
        }
        // Putting the target first gives it index 0, so every later entry is a possible cover.
        siblings.add(0, view);

        int myIndex = siblings.indexOf(view);

        if(myIndex < 0 && myIndex >= siblings.size()){
            Logger.warn("Not found self index, back!");
            return 0;
        }

        ArrayList<View> subViews = new ArrayList<View>();

        // Candidate groups that are not INVISIBLE or GONE expand into the group itself plus its
        // descendants, and hidden groups are dropped whole. Leaf views are kept whatever their
        // visibility and are filtered in the area loop.
        for(int i = myIndex + 1; i < siblings.size(); ++i){
            View subView = siblings.get(i);
            if(subView instanceof ViewGroup){
                if(subView.getVisibility() != View.INVISIBLE && subView.getVisibility() != View.GONE) {
                    ArrayList<View> suba = getAllChildViews((ViewGroup) subView);
                    subViews.addAll(suba);
                }
            }
            else{
                subViews.add(subView);
            }
        }

        ArrayList<View> finalSubViews = new ArrayList<View>();

        // A group counts as covering only when its background is a ColorDrawable with nonzero
        // alpha; any other group is treated as see-through. Leaf views are always kept.
        for(View subView : subViews){
            if(subView instanceof ViewGroup){
                Drawable drawable = subView.getBackground();
                if(drawable != null && drawable instanceof ColorDrawable && ((ColorDrawable) drawable).getAlpha() != 0){
                    finalSubViews.add(subView);
                }
            }
            else{
                finalSubViews.add(subView);
            }
        }

        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenW = wm.getDefaultDisplay().getWidth();
        int screenH = wm.getDefaultDisplay().getHeight();

        // With a zero screen dimension no area can be measured, so the view is reported as fully
        // visible.
        if(screenW * screenH == 0){
            Logger.warn("Get screen size failed " + screenW + "x" + screenH + ", ignore visible detection");
            return 1.0f;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int myLeft = location[0];
        int myTop = location[1];
        int myRight = view.getMeasuredWidth() + location[0];
        int myBottom = view.getMeasuredHeight() + location[1];

        Rect myRect = new Rect(myLeft, myTop, myRight, myBottom);
        Rect screenRect = new Rect(0, 0, screenW, screenH);
        Rect finalRect = DeviceUtils.intersect(screenRect, myRect);

        // minArea starts at the view's area clipped to the screen. Zero means nothing is on
        // screen, and the method returns 0.
        int minArea = finalRect.width() * finalRect.height();

        if(minArea == 0){
            Logger.info("Self view rect on screen is zero, back!");
            return 0;
        }

        // For each visible cover, the cover's on-screen rect is intersected with the view's
        // on-screen rect, and the overlap is subtracted from the view's clipped area. minArea
        // keeps the smallest remainder, so only the single largest overlap counts, not the sum.
        // Example: clipped area 10000 with overlaps 2000 and 3000 gives minArea 7000.
        for(int i = 0; i < finalSubViews.size(); ++i){
            View item = finalSubViews.get(i);
            if(item.getVisibility() == View.INVISIBLE || item.getVisibility() == View.GONE)
                continue;
            int[] loc = new int[2];
            item.getLocationOnScreen(loc);
            int left = loc[0];
            int top = loc[1];
            int right = item.getMeasuredWidth() + loc[0];
            int bottom = item.getMeasuredHeight() + loc[1];

            Rect r = new Rect(left, top, right, bottom);
            Rect s = new Rect(0, 0, screenW, screenH);
            Rect final_r = DeviceUtils.intersect(s, r);
            Rect inter = DeviceUtils.intersect(final_r, finalRect);
            int area = inter.width() * inter.height();

            Logger.info("Self index " + myIndex + " sub " + i + " " + item.getWidth() + "x" + item.getHeight() + "itemRect " + final_r + "myRect " + finalRect + "inter " + inter + " interArea " + area);

            minArea = Math.min(minArea, finalRect.width() * finalRect.height() - area);
        }

        // The divisor is the full measured area, not the clipped one. Example: a 200x100 view
        // (20000) with 10000 on screen and no covers gives 0.5.
        float finalRatio = ((float)minArea) / (view.getMeasuredWidth() * view.getMeasuredHeight());

        Logger.info("View max visible area is " + finalRatio);

        return finalRatio;
    }

    /**
     * True while the keyguard restricts input, as on the lock screen.
     */
    public static boolean isKeyguardLocked(Context context){
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Returns the parent's children that come after this view. The list is empty when the parent
     * is missing or is not a ViewGroup, or when the view is the last child.
     */
    private static ArrayList<View> getFollowingSiblings(View me){
        ArrayList<View> views = new ArrayList<View>();

        ViewParent parent = me.getParent();
        if(parent != null && parent instanceof ViewGroup){
            boolean selfFound = false;

            for(int i = 0; i < ((ViewGroup)parent).getChildCount(); ++i){
                View v = ((ViewGroup)parent).getChildAt(i);
                if(selfFound){
                    views.add(v);
                }
                else{
                    if(v == me)
                        selfFound = true;
                }
            }
        }

        return views;
    }

    /**
     * Flattens a group into a new list that starts with the group itself.
     */
    private static ArrayList<View> getAllChildViews(ViewGroup parent){
        ArrayList<View> views = new ArrayList<View>();

        getAllChildViews(parent, views);

        return views;
    }

    /**
     * Pre-order walk that adds the group, then each leaf child, and recurses into child groups
     * that are not INVISIBLE or GONE. Hidden child groups and all their descendants are skipped,
     * while hidden leaf children are still added.
     */
    private static void getAllChildViews(ViewGroup parent, ArrayList<View> views){
        views.add(parent);

        final int childCount = parent.getChildCount();
        if (childCount == 0) {
            return;
        }

        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            if(child instanceof ViewGroup){
                if(child.getVisibility() != View.INVISIBLE && child.getVisibility() != View.GONE)
                    getAllChildViews((ViewGroup)child, views);
            }
            else{
                views.add(child);
            }
        }

        return;
    }
}
