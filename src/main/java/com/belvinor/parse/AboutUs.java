/*
 * Wraps the about-us reply object; each getter reads one string key and gives "" when it is
 * missing.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class AboutUs extends JSONModel {
	AboutUs(JSONObject json) {
		super(json);
	}

	public String getTitle() { return get("title"); }
	public String getDescription() { return get("description"); }
	public String getImageURL() { return get("image_url"); }
}
