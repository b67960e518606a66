/*
 * Posts a system notification for an incoming chat message, or cancels one for a chat. show() runs
 * a chain of early exits: missing input, alerts switched off, group events, opened red packets,
 * and a muted friend or group. It then builds the title and text from the sender and, for group
 * chats, the stored group, and attaches an intent that opens HomeActivity with the message. Sound
 * and vibration are throttled through a timestamp kept in PreferenceStore. Notifications are
 * tagged per chat with a fixed id, so cancelNotification can remove them.
 */
package com.sysato.me.chat.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.intracircle.cnt.R;

import com.sysato.me.config.AppSettings;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.dao.GroupDao;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.notification.NotificationSettings;
import com.sysato.me.ui.activity.HomeActivity;

import java.util.Date;

public class MessageNotifier {

    /**
     * Tag and id must match those used by show(), which tags with the group id or the sender's
     * user id as a string and uses id 1001.
     */
    public static void cancelNotification(Context context, long threadId) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("" + threadId, 1001);
    }

    private Context context;
    private LocalMessage message;

    public MessageNotifier(Context context, LocalMessage message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Chat type 0 checks the sender's do-not-disturb flag in FriendManager and type 1 the group's
     * mute flag in GroupManager; a private message without a sender, or any other type, counts as
     * not blocked.
     */
    private boolean isBlocked() {
        boolean result = false;

        switch (message.getChatTypeValue()) {
            case 0: {
                if (message.getSender() != null) {
                    result = FriendManager.getInstance().isDisturbOn(message.getSender().getUserId());
                }
                break;
            }
            case 1: {
                result = GroupManager.getInstance().isGroupMuted(message.getGroupId());
                break;
            }
        }

        return result;
    }

    public void show() {
        if (message == null || context == null) {
            return;
        }

        // This global switch from NotificationSettings is checked before, and overrides, the
        // per-chat settings in isBlocked.
        if (!NotificationSettings.getInstance().isAlertAllowed()) {
            return;
        }

        if (message.isGroupEvent()) {
            return;
        }

        if (message.isRedPacketOpened()) {
            return;
        }

        if (isBlocked()) {
            return;
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        GroupInfo group = null;
        String senderName = "";
        if (message.getSender() != null) {
            senderName = message.getSender().getDisplayName();
        }
        if (message.isGroupChat()) {
            // The lookup uses the signed-in user's id from AppSettings; if no group is found, a
            // generic group title is used below.
            group = GroupDao.loadGroup(message.getGroupId(), AppSettings.getInstance().getUserId());
        }

        String contentTitle = "";
        // Text comes from the content's own display text; for group chats it is wrapped again
        // below with the sender name through a format resource.
        String contentText = message.getContent().getDisplayText(context, message.isSent());

        if (message.isGroupChat()) {
            if (group != null) {
                contentTitle = group.getName();
            } else {
                contentTitle = context.getString(R.string.msg_group_message);
            }
            String format = context.getString(R.string.group_msg_content_info_format);
            contentText = String.format(format, senderName, contentText);
        } else {
            contentTitle = senderName;
        }

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("new_message", message);
        // Math.random() * 1000 + 1001 truncates to a code from 1001 to 2000. Most notifications
        // therefore get their own PendingIntent, instead of sharing one whose extras
        // FLAG_UPDATE_CURRENT would overwrite with the latest message.
        int requestCode = (int)((Math.random() * 1000) + 1001);

        boolean isSoundOn = NotificationSettings.getInstance().isSoundAlert();
        boolean isVibrateOn = NotificationSettings.getInstance().isVibrateAlert();

        builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.logo_launch)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText);
        Notification notification = builder.getNotification();

        // sound and vibration are only added when the last alert is old enough
        if (shouldAlert(PreferenceStore.getLong2("woozai_notification_old_time", 0L))) {
            if (isSoundOn) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            if (isVibrateOn) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // The timestamp is stored whenever the window has passed, even when both sound and
            // vibration are off, so later alerts inside the window stay silent either way.
            PreferenceStore.putLong("woozai_notification_old_time", new Date().getTime());
        }

        // Using the chat as the tag with a fixed id makes a newer message replace that chat's
        // previous notification. A private chat without a sender is posted with an empty tag.
        manager.notify(
                ""
                + (message.isGroupChat() ? message.getGroupId() : (message.getSender() != null ? message.getSender().getUserId() : "")), 1001, notification);
    }

    /**
     * Zero means no alert has been recorded, so it returns true. Otherwise the whole seconds since
     * the last alert must exceed 3: a gap of 3999 ms gives 3 and returns false, while 4000 ms
     * gives 4 and returns true. A negative gap, from a clock set back, also allows the alert.
     */
    private static boolean shouldAlert(long lastAlertTime) {
        boolean result = true;

        if (lastAlertTime != 0L) {
            long elapsedSeconds = (new Date().getTime() - lastAlertTime) / 1000L;
            result = elapsedSeconds > 3L || elapsedSeconds < 0L;
        }

        return result;
    }

}
