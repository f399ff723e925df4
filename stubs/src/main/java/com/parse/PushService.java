// Stand-in for Parse's PushService: keeps channel subscriptions in SharedPreferences, receives no push.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PushService {
	private static final String KEY = "channels";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.parse.PushService", Context.MODE_PRIVATE);
	}

	public static Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(prefs(context).getStringSet(KEY, new HashSet<String>()));
	}

	/**
	 * Ignores cls and saves only on the device; real Parse also registers the channel with its
	 * server.
	 */
	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		Set<String> channels = getSubscriptions(context);
		channels.add(channel);
		prefs(context).edit().putStringSet(KEY, channels).apply();
	}

	public static void unsubscribe(Context context, String channel) {
		Set<String> channels = getSubscriptions(context);
		channels.remove(channel);
		prefs(context).edit().putStringSet(KEY, channels).apply();
	}

	/** No push is ever received, so the activity to open is not kept. */
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}
}
