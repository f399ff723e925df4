// Stand-in for Google Analytics' EasyTracker: keeps its context and session state, sends nothing.
package com.belvinor.ganalytics;

import android.content.Context;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();
	private Context context;
	private boolean sessionStarted;

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void startNewSession() {
		sessionStarted = true;
	}

	public void stopSession() {
		sessionStarted = false;
	}

	public void trackView(String page) {
	}

	public void trackEvent(String category, String action, String label, long value) {
	}
}
