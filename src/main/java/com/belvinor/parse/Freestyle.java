/*
 * Wraps one asset entry of the freestyle layout reply, plus a screen position and a local image
 * path kept outside its JSON.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class Freestyle extends JSONModel {
	/**
	 * Not in the JSON, so these are not in the text that FreestyleInfo parcels.
	 */
	private int position;
	private String imagePath;

	Freestyle(JSONObject json) {
		super(json);
	}

	public String getAsssetId() { return get("asset_id"); }
	public String getUrl() { return get("url"); }
	public String getImageDate() { return get("image_date"); }
	public String getImagePath() { return imagePath; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }
}
