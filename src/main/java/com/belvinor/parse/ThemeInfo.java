/*
 * Wraps the theme reply's JSON object. The constructor builds the Tab list from the "tabs" array
 * once, and parses the text under "colors", "fonts" and "header_image" into their own JSON objects
 * once. The other getters read their key from the wrapped JSON on every call, and the slide-header
 * getters look inside the parsed colors object. CREATOR parses the parceled string back to JSON
 * and runs the same constructor, so the tabs and the three sub-objects are rebuilt after
 * unparceling.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ThemeInfo extends JSONModel implements Parcelable {
	private ArrayList<Tab> tabsList = new ArrayList<Tab>();
	/**
	 * Parsed once in the constructor from the text each key holds, so later getters never parse
	 * again.
	 */
	final JSONObject colors, fonts, headerImage;

	ThemeInfo(JSONObject json) {
		super(json);
		JSONArray tabs = this.json.optJSONArray("tabs");
		// The null test sits in the loop condition, so a reply without a "tabs" array leaves the
		// list empty instead of failing.
		for (int i = 0; tabs != null && i < tabs.length(); i++) {
			tabsList.add(new Tab(tabs.optJSONObject(i)));
		}
		colors = read(get("colors"));
		fonts = read(get("fonts"));
		headerImage = read(get("header_image"));
	}

	public ArrayList<Tab> getTabsList() { return tabsList; }
	/**
	 * Replaces the list object itself; getTabsList returns this same field, so callers that edit
	 * that list change the theme's tabs.
	 */
	public void setTabsList(ArrayList<Tab> tabsList) { this.tabsList = tabsList; }
	public String getLayout() { return get("layout"); }
	public String getAccountEmail() { return get("account_email"); }
	/**
	 * optInt gives 0 when the key is missing or is not a number.
	 */
	public int getAccoutState() { return json.optInt("account_state"); }
	public String getAPIVersion() { return get("api_version"); }
	public String getVersion() { return get("version"); }
	public String getLastNotificationMssgRecievedDate() { return get("last_notification_date"); }
	public String getErrorMssg() { return get("error_msg"); }
	public String getGoogleAnalyticsID() { return get("ga_id"); }
	public String getGooglePlayUrl() { return get("play_url"); }
	public String getAndroidAppVersion() { return get("android_app_version"); }
	public String getFbAppId() { return get("fb_app_id"); }
	public String getShareServerUrl() { return get("share_server_url"); }
	public String getMenuOrderServerUrl() { return get("menu_order_server_url"); }
	public String getTwitterAppId() { return get("twitter_id"); }
	public String getAdmobID() { return get("admob_id"); }
	public String getAdmobToShow() { return get("admob_show"); }
	public String getSlideHeaderBG() { return colors.optString("slide_header_bg"); }
	public String getSlideHeaderFont() { return colors.optString("slide_header_font"); }
	public String getSlideHeaderLine() { return colors.optString("slide_header_line"); }

	public static final Creator<ThemeInfo> CREATOR = new Creator<ThemeInfo>() {
		public ThemeInfo createFromParcel(Parcel in) { return new ThemeInfo(read(in.readString())); }
		public ThemeInfo[] newArray(int size) { return new ThemeInfo[size]; }
	};
}
