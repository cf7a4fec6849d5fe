/*
 * Checks that a data message handed to the app's messaging service posts one notification with the
 * message's title and text. Tapping it opens SSSActivity with the title as an extra. After the
 * activity stops and restarts, a later message must still post its own notification.
 */
package com.PririRix.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.PririRix.Priririx_le.Launch;
import com.PririRix.Priririx_le.stretchsensor.SSSActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	/**
	 * Creates a fresh service for every message, passes it only the title and text pairs, and
	 * idles the main looper so any posted work has finished.
	 */
	private static void receive(String title, String text) {
		final Map<String, String> data = new HashMap<String, String>();
		data.put("title", title);
		data.put("text", text);
		Robolectric.buildService(PririRixMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aTopicMessageIsPostedOnceAndOpensTheApp() {
		final ActivityController<SSSActivity> controller = Launch.start(true);
		final SSSActivity activity = controller.get();
		final ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		receive("Update", "A new sensor firmware is out");
		assertEquals(1, notifications.size());
		final Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Update", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new sensor firmware is out", notification.extras.getString(Notification.EXTRA_TEXT));
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SSSActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Update", open.getStringExtra("title"));

		// After the activity has gone through stop and restart, a second message must add a second
		// notification rather than replace the first.
		controller.pause().stop().restart().start().resume();
		receive("Second", "Another");
		assertEquals(2, notifications.size());
	}
}
