/*
 * Lets CustomNotificationBuilder ask what to show, so callers can reword a message.
 */
package com.PririRix.notification;

/**
 * Gives the title and text that the system notification shows for a message.
 */
public interface NotificationTextBuilder {

	public CharSequence getTitle(DefaultNotification notification);

	public CharSequence getText(DefaultNotification notification);
}
