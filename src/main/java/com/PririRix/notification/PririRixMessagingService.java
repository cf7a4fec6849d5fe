/*
 * Copies each key and value of the message's data map into a new Intent; a message without data
 * gives an Intent with no extras, so its title and text read as null.
 */
package com.PririRix.notification;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the messages of the subscribed push topic and hands their data, as an Intent's extras,
 * to the started NotificationManager.
 */
public class PririRixMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		final Intent intent = new Intent();
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		NotificationManager.deliver(intent);
	}
}
