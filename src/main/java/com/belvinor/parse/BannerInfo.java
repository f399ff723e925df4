/*
 * Wraps the banners reply: the background image fields come from the object, and each "banners"
 * entry becomes a Banner.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class BannerInfo extends JSONModel {
	private ArrayList<Banner> bannerList = new ArrayList<Banner>();

	BannerInfo(JSONObject json) {
		super(json);
		JSONArray banners = json.optJSONArray("banners");
		// Without a "banners" array the list stays empty.
		for (int i = 0; banners != null && i < banners.length(); i++) {
			bannerList.add(new Banner(banners.optJSONObject(i)));
		}
	}

	public String getBgImageUrl() { return get("bg_image_url"); }
	public String getBgImageDate() { return get("bg_image_date"); }
	public ArrayList<Banner> getBannerList() { return bannerList; }
}
