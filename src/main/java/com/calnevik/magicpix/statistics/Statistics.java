/*
 * Thin wrapper over FlurryAgent. onStart and onStop open and close an analytics session for the
 * stored context and key. Events and errors are forwarded between them.
 */
package com.calnevik.magicpix.statistics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Statistics {
	private final Context context;
	private final String      apiKey;

	public Statistics(Context context, String apiKey) {
		this.context = context;
		this.apiKey = apiKey;
	}

	public void onStart() {
		FlurryAgent.onStartSession(context, apiKey);
	}

	public void onStop() {
		FlurryAgent.onEndSession(context);
	}

	public void recordEvent(StatisticsEvent event, Map<String, String> params) {
		// The event name sent is the enum constant's name, for example "CAPTURED_IMAGE", because
		// StatisticsEvent does not override toString.
		FlurryAgent.logEvent(event.toString(), params);
	}

	public void recordError(String title, String message, String category) {
		FlurryAgent.onError(title, message, category);
	}
}
