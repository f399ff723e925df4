// Stand-in for Google Analytics' EasyTracker: sends nothing.
package com.belvinor.ganalytics;

import android.content.Context;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	/**
	 * Context is ignored; the real one reads settings.
	 */
	public void setContext(Context context) {
	}

	public void startNewSession() {
	}

	public void stopSession() {
	}

	public void trackView(String page) {
	}

	public void trackEvent(String category, String action, String label, long value) {
	}
}
