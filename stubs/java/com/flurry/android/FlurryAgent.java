// Stand-in for the Flurry analytics agent: the calls are only logged.
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Only logs each call; the real Flurry agent uploads its analytics.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession");
	}

	public static void logEvent(String eventId, Map<String, String> params) {
		Log.d(TAG, "logEvent " + eventId + " " + params);
	}

	public static void onPageView() {
		Log.d(TAG, "onPageView");
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "setUserId " + userId);
	}
}
