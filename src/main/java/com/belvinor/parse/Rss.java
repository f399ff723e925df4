/*
 * Read-only view of one feed entry: its id, title and url.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class Rss extends JSONModel {
	Rss(JSONObject json) {
		super(json);
	}

	public String getId() { return get("id"); }
	public String getTitle() { return get("title"); }
	public String getUrl() { return get("url"); }
}
