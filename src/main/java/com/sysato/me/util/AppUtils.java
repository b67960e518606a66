/*
 * Static helpers about the running app: package metadata read through a single getPackageInfo
 * lookup of the app's own package, a foreground check for a named process, and an email compose
 * launcher. The metadata getters fall back to an empty string or 0 when the lookup fails.
 */
package com.sysato.me.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.intracircle.cnt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：应用程序相关信息工具类
 */
public class AppUtils {

    /**
     * 获取应用名称
     * @param context
     * @return
     */
    public static String getAppName(Context context) {
        // loadLabel resolves the application label, which may be a string resource, into display
        // text.
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 获取包名
     * @param context
     * @return
     */
    public static String getPackageName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.packageName;
    }

    /**
     * 获取版本号
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 获取版本号名称
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Returns true only if the first running process whose name starts with processName has
     * foreground or visible importance while the keyguard is not in restricted input mode. Because
     * this is a prefix match, com.app also matches com.app:remote, and the loop stops at the first
     * match in list order.
     */
    public static boolean isProcessForeground(Context context, String processName) {
        boolean isForeground = false;
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inKeyGuard = false;

        if (manager != null) {
            // If no process matches or there is no ActivityManager, the result stays false.
            List<RunningAppProcessInfo> procNames = manager.getRunningAppProcesses();

            for (RunningAppProcessInfo proc : procNames) {
                if (proc.processName.startsWith(processName)) {
                    isForeground = (proc.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || proc.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE);
                    inKeyGuard = km.inKeyguardRestrictedInputMode();

                    isForeground = isForeground && !inKeyGuard;

                    break;
                }
            }
        }

        return isForeground;
    }

    public static void sendEmail(Context context, String subject, String text, String[] to, String[] cc, String[] bcc, ArrayList<Uri> uris) {
        Intent intent;
        // The attachment count picks the intent. None uses ACTION_SENDTO with a mailto: URI, so
        // only mailto handlers resolve it. One uses ACTION_SEND with a single EXTRA_STREAM. Two or
        // more use ACTION_SEND_MULTIPLE with the whole URI list.
        if (uris == null || uris.isEmpty()) {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
        }else if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // NEW_TASK lets startActivity work from a non-Activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null field is left out of the intent rather than sent as an empty extra.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (bcc != null) {
            intent.putExtra(Intent.EXTRA_BCC, bcc);
        }

        // Without a matching activity, startActivity would throw ActivityNotFoundException, so a
        // toast is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ToastUtils.showToast(context.getString(R.string.third_party_no_email_app));
        }
    }

    /**
     * Queries the app's own package with no extra flags. On NameNotFoundException the trace is
     * printed and null is returned, which the public getters turn into their defaults.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

}
