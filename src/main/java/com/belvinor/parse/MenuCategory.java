/*
 * Read-only view of one category row in a root menu reply; each getter reads one JSON key through
 * the base model's get.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class MenuCategory extends JSONModel implements MultiTierMenu {
	MenuCategory(JSONObject json) {
		super(json);
	}

	public String getCategoryId() { return get("category_id"); }
	public String getTitle() { return get("title"); }
	public String getThumbnailImageURL() { return get("thumbnail_url"); }
	public String getImageDate() { return get("image_date"); }
}
