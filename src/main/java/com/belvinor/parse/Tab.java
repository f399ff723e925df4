/*
 * Describes one tab entry, parsed from a links reply or built in code through the no-argument
 * constructor. Its id, type, title, target and image URLs live in the JSON, while position, badge
 * count and bitmap are plain fields held only in memory.
 */
package com.belvinor.parse;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class Tab extends JSONModel {
	/**
	 * These three are not filled from the reply: they start at 0, 0 and null until a caller sets
	 * them after parsing.
	 */
	private int position;
	private int tabBadgeCount;
	private Bitmap tabBitmap;

	public Tab() {
		super(null);
	}

	Tab(JSONObject json) {
		super(json);
	}

	public String getId() { return get("id"); }
	public String getType() { return get("type"); }
	public void setType(String type) { set("type", type); }
	public String getTitle() { return get("title"); }
	public void setTitle(String title) { set("title", title); }
	public String getTarget() { return get("target"); }
	public String getImageDate() { return get("image_date"); }
	public String getImgUrl() { return get("img_url"); }
	public void setImgUrl(String imgUrl) { set("img_url", imgUrl); }
	public String getImgUrl2x() { return get("img_url_2x"); }
	public void setImgUrl2x(String imgUrl2x) { set("img_url_2x", imgUrl2x); }
	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }
	public Bitmap getTabBitmap() { return tabBitmap; }
	public void setTabBitmap(Bitmap tabBitmap) { this.tabBitmap = tabBitmap; }
	public int getTabBadgeCount() { return tabBadgeCount; }
	public void setTabBadgeCount(int tabBadgeCount) { this.tabBadgeCount = tabBadgeCount; }
}
