/*
 * Wraps one entry of the banners array; each getter gives "" when its key is missing.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class Banner extends JSONModel {
	Banner(JSONObject json) {
		super(json);
	}

	public String getBannerId() { return get("id"); }
	public String getImageUrl() { return get("image_url"); }
	public String getImageDate() { return get("image_date"); }
}
