// Stand-in for Parse push: keeps the set of subscribed channels in memory; nothing is pushed.
package com.parse;

import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class PushService {
	private static final Set<String> channels = new HashSet<String>();

	/**
	 * cls is ignored; real Parse opens that activity from a push.
	 */
	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		channels.add(channel);
		Log.d("PushService", "subscribe " + channel);
	}

	public static synchronized void unsubscribe(Context context, String channel) {
		channels.remove(channel);
		Log.d("PushService", "unsubscribe " + channel);
	}

	public static synchronized Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(channels);
	}
}
