/*
 * Wraps one post object of the articles reply, with its "images" array turned into Gallery models
 * at construction. Parcelling writes only the JSON text. CREATOR rebuilds the object from that
 * text, and the constructor rebuilds the gallery list.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class Article extends JSONModel implements Parcelable {
	private ArrayList<Gallery> gallayImageList = new ArrayList<Gallery>();

	Article(JSONObject json) {
		super(json);
		// Uses this.json, which JSONModel sets to an empty object for null input, so a missing
		// array gives an empty list.
		JSONArray images = this.json.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++) {
			gallayImageList.add(new Gallery(images.optJSONObject(i)));
		}
	}

	public String getGuid() { return get("id"); }
	public String getTitle() { return get("title"); }
	public String getSynopsis() { return get("excerpt"); }
	public String getDescription() { return get("content"); }
	public String getPubDate() { return get("date"); }
	public String getWebLink() { return get("url"); }
	/**
	 * optInt gives 0 when the count is missing.
	 */
	public int getCommentCount() { return json.optInt("comment_count"); }
	public String getFeatureImageSmall() { return get("thumbnail_small"); }
	public String getFeatureImageBig() { return get("thumbnail_big"); }
	public ArrayList<Gallery> getGallayImageList() { return gallayImageList; }
	public boolean isGImagesAvailable() { return gallayImageList.size() > 0; }

	public static final Creator<Article> CREATOR = new Creator<Article>() {
		public Article createFromParcel(Parcel in) { return new Article(read(in.readString())); }
		public Article[] newArray(int size) { return new Article[size]; }
	};
}
