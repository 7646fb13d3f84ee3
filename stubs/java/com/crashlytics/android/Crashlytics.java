// Stand-in for the Crashlytics crash reporter: the call is only logged.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
	/**
	 * This only logs; the real start sets up crash reporting for the app.
	 */
	public static void start(Context context) {
		Log.d("Crashlytics", "start");
	}
}
