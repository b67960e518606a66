package com.sysato.me.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.notification.NotificationSettings;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.account.LoginActivity;

/**
 * System notifications for pushes other than chat messages. Each one opens HomeActivity with the
 * extra it reads ("enter_activity_remind", "apply_friend", "approved_friend"); the account conflict
 * opens the login screen.
 */
public class NotificationHelper {

    private static final int ID_ACTIVITY_REMIND = 1002;
    private static final int ID_FRIEND = 1003;
    private static final int ID_ACCOUNT = 1004;

    public static void showActivityRemindNotification(Context context, String title, String info,
                                                      ActivityRemind remind) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("enter_activity_remind", remind);
        show(context, "activity_remind" + remind.getType(), ID_ACTIVITY_REMIND, title, info, intent, true);
    }

    public static void showFriendApplyNotification(UserInfo userInfo, Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("apply_friend", userInfo);
        show(context, "" + userInfo.getUserId(), ID_FRIEND, context.getString(R.string.notify_friend_apply_title),
                String.format(context.getString(R.string.notify_friend_apply_info), userInfo.getDisplayName()),
                intent, true);
    }

    public static void showFriendApprovedNotification(UserInfo userInfo, Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("approved_friend", userInfo);
        show(context, "" + userInfo.getUserId(), ID_FRIEND, context.getString(R.string.notify_friend_approved_title),
                String.format(context.getString(R.string.notify_friend_approved_info), userInfo.getDisplayName()),
                intent, true);
    }

    /**
     * Shown even when alerts are off: the session has already been cleared.
     */
    public static void showAccountConflictNotification(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        show(context, "account", ID_ACCOUNT, context.getString(R.string.app_name),
                context.getString(R.string.account_conflict), intent, false);
    }

    private static void show(Context context, String tag, int id, String title, String text,
                             Intent intent, boolean followSettings) {
        if (followSettings && !NotificationSettings.getInstance().isAlertAllowed()) {
            return;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestCode = (int)((Math.random() * 1000) + 2001);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.logo_launch)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text);
        Notification notification = builder.getNotification();

        if (followSettings) {
            if (NotificationSettings.getInstance().isSoundAlert()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (NotificationSettings.getInstance().isVibrateAlert()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(tag, id, notification);
    }
}
