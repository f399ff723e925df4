package com.belvinor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.parse.Tab;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Scanner;

/** App-wide helpers. The application context is set once at start by BelviNorApplication. */
public class ALCUtils {

	private static final boolean DEBUG = false;
	private static final String PREFERENCES = "belvinor_prefs";
	private static Context context;

	public enum FooterStatus {
		LOAD_MORE_POSTS, LOADING_POSTS, NO_MORE_POSTS
	}

	/** Shows a paged list's footer text and spinner for the status. */
	public static void setFooterStatus(TextView text, ProgressBar spinner, FooterStatus status) {
		text.setVisibility(status == FooterStatus.NO_MORE_POSTS ? View.GONE : View.VISIBLE);
		spinner.setVisibility(status == FooterStatus.LOADING_POSTS ? View.VISIBLE : View.GONE);
		if (status != FooterStatus.NO_MORE_POSTS) {
			text.setText(getResourceId("string", status == FooterStatus.LOADING_POSTS ? "loading_text" : "show_more_text"));
		}
	}

	public static void init(Context appContext) {
		context = appContext;
	}

	public static Context getContext() {
		return context;
	}

	public static void debugLog(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static int getResourceId(String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean checkConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnectivityAvailabe(Context ctx) {
		return checkConnection(ctx);
	}

	public static SharedPreferences getSharedPreference() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setBooleanPreference(String key, boolean value) {
		getSharedPreference().edit().putBoolean(key, value).commit();
	}

	public static void setStringPreference(String key, String value) {
		getSharedPreference().edit().putString(key, value).commit();
	}

	public static String getApplicationName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getCurrentApplicationVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Converts a value in dp to pixels. */
	public static int dpToPixels(int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	public static String getColorString(int color) {
		return String.format("#%06X", 0xFFFFFF & color);
	}

	public static int getColorInt(String color) {
		return Color.parseColor(color);
	}

	/** A new drawable on every call: from the header colour down to a darker shade of it. */
	public static Drawable getHeaderGradient() {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				ALCSettings.HEADER_BG_COLOR, darker(ALCSettings.HEADER_BG_COLOR) });
	}

	public static Drawable getWPSearchAndNotificationBarGradient() {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				ALCSettings.BG_COLOR, darker(ALCSettings.BG_COLOR) });
	}

	private static int darker(int color) {
		return Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
	}

	/** Reads the named text file from res/raw. */
	public static String getTemplateFromResources(String name) {
		InputStream in = context.getResources().openRawResource(getResourceId("raw", name));
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

	public static boolean isOSVersionIsICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isSmallScreen() {
		return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	public static boolean isLargeScreen() {
		return getScreenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static int getScreenSize() {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** The "v" parameter of a watch URL, else the last path segment. */
	public static String parseYoutubeVideoId(String url) {
		Uri uri = Uri.parse(url);
		String id = uri.getQueryParameter("v");
		return id != null ? id : uri.getLastPathSegment();
	}

	public static String toURLEncoder(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/** True when the current theme has a tab of this type (case ignored). */
	public static boolean validateTabType(String section) {
		GlobalVariables vars = GlobalVariables.getInstance();
		if (section == null || vars == null || vars.getThemeInfo() == null) {
			return false;
		}
		for (Tab tab : vars.getThemeInfo().getTabsList()) {
			if (tab.getType().equalsIgnoreCase(section)) {
				return true;
			}
		}
		return false;
	}
}
