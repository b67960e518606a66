/*
 * Posts and cancels system notifications for wallet events. Each notification is keyed by the
 * event's detail as tag plus the fixed id 1006, so one is shown per detail, a repeated detail
 * replaces the earlier one, and cancelNotification with the same tag removes it. showNotification
 * does nothing without a context and event, or when alerts are turned off in NotificationSettings.
 */
package com.sysato.me.wallet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.intracircle.cnt.R;

import com.sysato.me.notification.NotificationSettings;
import com.sysato.me.receiver.WalletNotice;
import com.sysato.me.ui.activity.HomeActivity;

public class WalletNotifier {

	private Context context;
	private WalletNotice event;

	public static void cancelNotification(Context context, String tag) {
		if (context != null) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(tag, 1006);
		}
	}
	
	public WalletNotifier(Context ctx, WalletNotice e) {
		context = ctx;
		event = e;
	}
	
	public void showNotification() {
		if (context == null || event == null) {
			return;
		}
		
		if (!NotificationSettings.getInstance().isAlertAllowed()) {
			return;
		}
		
		Notification.Builder builder = new Notification.Builder(context);
		
		// Bitmask of sound and vibration: both settings on gives DEFAULT_SOUND | DEFAULT_VIBRATE,
		// and neither gives 0, a silent notification.
		int defaults = 0;
		if (NotificationSettings.getInstance().isSoundAlert()) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		
		if (NotificationSettings.getInstance().isVibrateAlert()) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		Intent intent = new Intent(context, HomeActivity.class);
		// NEW_TASK is needed to start an activity from a context that may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// HomeActivity receives the event under the "wallet_event" extra.
		intent.putExtra("wallet_event", event);

		// A request code per detail gives each notification its own PendingIntent, so its extras
		// keep its own event.
		builder  
		.setContentIntent(PendingIntent.getActivity(context, event.detail.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)) 
		.setSmallIcon(R.drawable.logo_launch)  
		.setWhen(System.currentTimeMillis())  
		.setAutoCancel(true)  
		.setContentTitle(event.getNoticeText(context))  
		.setDefaults(defaults);  

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(event.detail, 1006, builder.getNotification());
	}
	
}
