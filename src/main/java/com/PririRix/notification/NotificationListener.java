/*
 * Gets first refusal of each message, called on the main thread by NotificationManager.
 */
package com.PririRix.notification;

public interface NotificationListener {

	/**
	 * @return true when the listener has dealt with the notification, false to leave it to the
	 * UnhandledNotificationListener.
	 */
	public boolean handleNotification(DefaultNotification defaultNotification);
}
