/*
 * Reads a message Intent's title and text extras once, at construction; either is null when the
 * message's data lacks that key.
 */
package com.PririRix.notification;

import android.content.Intent;

/**
 * What a push message carries: its "title" and "text" data.
 */
public class DefaultNotification {
	static final String TITLE = "title";
	static final String TEXT = "text";
	private final String title;
	private final String text;

	DefaultNotification(Intent intent) {
		title = intent.getStringExtra(TITLE);
		text = intent.getStringExtra(TEXT);
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
