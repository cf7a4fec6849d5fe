/*
 * Takes messages the listener declined, with the Intent that carried them.
 */
package com.PririRix.notification;

import android.content.Intent;

public interface UnhandledNotificationListener {

	public void onNotificationNotHandled(DefaultNotification defaultNotification, Intent bundle);
}
