/*
 * Stand-in for the push service's messaging service: a plain Service whose onMessageReceived
 * does nothing until a subclass overrides it. Nothing here receives messages from a server.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
