/*
 * Messages cross threads here: deliver posts to the Handler of the started manager, so start must
 * run before messages come, or they are dropped.
 */
package com.PririRix.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Offers each push message that reaches the app, on the main thread, to the listener of the latest
 * start; a message that it does not handle goes to the unhandled listener with the Intent that
 * carried it.
 */
public class NotificationManager {
	/**
	 * Only the latest started manager is offered the messages, so each is shown once.
	 */
	private static NotificationManager started;
	private final Handler handler;
	private NotificationListener listener;
	private UnhandledNotificationListener unhandledListener;

	public NotificationManager(Context context) {
		// Bound to the main looper, so handling runs there whatever thread constructs the manager
		// or delivers to it.
		handler = new Handler(context.getMainLooper());
	}

	public void start(NotificationListener listener, UnhandledNotificationListener unhandledListener) {
		this.listener = listener;
		this.unhandledListener = unhandledListener;
		// A later start replaces this one as the target.
		started = this;
	}

	/**
	 * Called by the messaging service for each message, on any thread.
	 */
	static void deliver(final Intent intent) {
		// Read once into a local, so the posted task uses the manager seen here even if another
		// one starts meanwhile.
		final NotificationManager manager = started;
		if (manager == null) {
			return;
		}
		manager.handler.post(new Runnable() {
			@Override
			public void run() {
				final DefaultNotification notification = new DefaultNotification(intent);
				if (!manager.listener.handleNotification(notification)) {
					manager.unhandledListener.onNotificationNotHandled(notification, intent);
				}
			}
		});
	}
}
