/*
 * Collects a message, a text builder, a target activity and an Intent through chained setters;
 * showNotification then builds and posts the notification, so all three setters must run first.
 */
package com.PririRix.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts a message as a system notification whose tap opens the given activity with the given
 * intent's extras.
 */
public class CustomNotificationBuilder {
	private static final String CHANNEL_ID = "messages";
	/**
	 * Shared by every builder and incremented on each post, it serves as both notification id and
	 * PendingIntent request code, so posts neither replace each other nor share one
	 * PendingIntent's extras.
	 */
	private static int notificationId = 0;
	private final DefaultNotification notification;
	private final Context context;
	private NotificationTextBuilder textBuilder;
	private Activity activity;
	private Intent intent;

	public CustomNotificationBuilder(DefaultNotification notification, Context context) {
		this.notification = notification;
		this.context = context;
	}

	public CustomNotificationBuilder setNotificationTextBuilder(NotificationTextBuilder textBuilder) {
		this.textBuilder = textBuilder;
		return this;
	}

	public CustomNotificationBuilder setNotificationPendingActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public CustomNotificationBuilder setIntent(Intent intent) {
		this.intent = intent;
		return this;
	}

	public void showNotification() {
		final android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		// Channels exist from API 26; creating the same channel id again leaves the existing one
		// in place.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", android.app.NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		final int id = notificationId++;
		// A copy of the given Intent, extras included, aimed at the activity's class rather than
		// at that instance.
		final Intent open = new Intent(intent).setClass(context, activity.getClass());
		// FLAG_IMMUTABLE is required for PendingIntents from API 31.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(textBuilder.getTitle(notification))
				.setContentText(textBuilder.getText(notification))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
