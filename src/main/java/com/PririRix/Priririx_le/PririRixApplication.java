/*
 * Subscribes every install to one Firebase Cloud Messaging topic when the application process
 * starts.
 */
package com.PririRix.Priririx_le;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;

public class PririRixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on each process start, so this subscription request is sent again on every launch.
        FirebaseMessaging.getInstance().subscribeToTopic("priririx-users-topic");
    }
}
