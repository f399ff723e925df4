/*
 * Holds only the Gallery list built from the reply's "images" array.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class GalleryInfo {
	private ArrayList<Gallery> imageList = new ArrayList<Gallery>();

	GalleryInfo(JSONObject json) {
		// A missing array leaves the list empty.
		JSONArray images = json.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++) {
			imageList.add(new Gallery(images.optJSONObject(i)));
		}
	}

	public ArrayList<Gallery> getImageList() { return imageList; }
}
