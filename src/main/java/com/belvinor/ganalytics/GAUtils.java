/*
 * Thin static wrappers that forward page views and events to EasyTracker.getTracker(). They fill
 * in defaults: the event label is null or the item title, and the value is always 0.
 */
package com.belvinor.ganalytics;

/** Analytics calls, handed to the EasyTracker. */
public class GAUtils {

	public static void trackPageView(String tabName) {
		EasyTracker.getTracker().trackView(tabName);
	}

	public static void trackEvent(String category, String action) {
		EasyTracker.getTracker().trackEvent(category, action, null, 0);
	}

	public static void trackDetailEvent(String category, String itemTitle, String action) {
		EasyTracker.getTracker().trackEvent(category, action, itemTitle, 0);
	}

	public static void trackDetailPageView(String category, String pageTitle) {
		// For category "Menu" and title "Pizza" the view name is "Menu/Pizza".
		EasyTracker.getTracker().trackView(category + "/" + pageTitle);
	}
}
