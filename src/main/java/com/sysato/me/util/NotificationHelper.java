/*
 * Posts system notifications for activity reminders, account conflicts and friend requests or
 * approvals. Each public method builds an Intent for the target activity with a serializable extra
 * and hands it to show(). show() checks NotificationSettings, wraps the Intent in a PendingIntent
 * and posts the notification with sound and vibration taken from the same settings. Each kind has
 * its own fixed id, which serves as both the notification id and the PendingIntent request code.
 */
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
import com.sysato.me.ui.activity.common.AccountErrorDialogActivity;

/**
 * 系统通知栏：活动提醒、帐号冲突、好友申请与通过。点击后由首页按附带的数据打开对应界面。
 */
public class NotificationHelper {

	/**
	 * Distinct ids keep each kind in its own notification slot, so a new reminder replaces the old
	 * reminder but leaves a friend request in place.
	 */
	private static final int ID_ACTIVITY_REMIND = 2001;
	private static final int ID_ACCOUNT_CONFLICT = 2002;
	private static final int ID_FRIEND_APPLY = 2003;
	private static final int ID_FRIEND_APPROVED = 2004;

	public static void showActivityRemindNotification(Context context, String title, String content,
			ActivityRemind remind) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("enter_activity_remind", remind);
		show(context, ID_ACTIVITY_REMIND, title, content, intent);
	}

	public static void showAccountConflictNotification(Context context) {
		Intent intent = new Intent(context, AccountErrorDialogActivity.class);
		intent.putExtra("error_code", 10000006);
		show(context, ID_ACCOUNT_CONFLICT, context.getString(R.string.app_name),
				context.getString(R.string.notification_account_conflict), intent);
	}

	public static void showFriendApplyNotification(UserInfo userInfo, Context context) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("apply_friend", userInfo);
		show(context, ID_FRIEND_APPLY, userInfo.getDisplayName(),
				context.getString(R.string.notification_friend_apply), intent);
	}

	public static void showFriendApprovedNotification(UserInfo userInfo, Context context) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("approved_friend", userInfo);
		show(context, ID_FRIEND_APPROVED, userInfo.getDisplayName(),
				context.getString(R.string.notification_friend_approved), intent);
	}

	/**
	 * 通知设置不允许提醒时不显示；同一类通知新的替换旧的。
	 */
	private static void show(Context context, int id, String title, String content, Intent intent) {
		NotificationSettings settings = NotificationSettings.getInstance();
		if (!settings.isAlertAllowed()) {
			return;
		}

		// NEW_TASK is needed because the context may be an application or service context, which
		// cannot start an activity without it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using id as the request code keeps each kind's PendingIntent separate.
		// FLAG_UPDATE_CURRENT then swaps in the newest extras for the same kind instead of reusing
		// the old ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder = new Notification.Builder(context)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.logo_launch)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(content);

		// The settings flags are ORed together, so sound only gives DEFAULT_SOUND and both give
		// DEFAULT_SOUND | DEFAULT_VIBRATE. With neither set, the notification is silent.
		int defaults = 0;
		if (settings.isSoundAlert()) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (settings.isVibrateAlert()) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(defaults);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.getNotification());
	}
}
