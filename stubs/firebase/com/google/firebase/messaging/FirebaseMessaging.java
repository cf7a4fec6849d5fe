/*
 * Stand-in for the push service's client (firebase-messaging), which needs Google Play services,
 * a configured FirebaseApp and the push server, none of which run here. It only keeps the topics
 * that the app subscribes to.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private final Set<String> topics = new CopyOnWriteArraySet<String>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	/**
	 * This only stores the topic, unlike the real client, which returns a Task.
	 */
	public void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public Set<String> getTopics() {
		return topics;
	}
}
