/*
 * Uses a message's own title and text, unchanged, as what the notification shows.
 */
package com.PririRix.notification;

public class DefaultTextBuilder implements NotificationTextBuilder {

	@Override
	public CharSequence getTitle(DefaultNotification notification) {
		return notification.getTitle();
	}

	@Override
	public CharSequence getText(DefaultNotification notification) {
		return notification.getText();
	}
}
