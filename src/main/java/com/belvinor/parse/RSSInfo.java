/*
 * Turns the "feeds" array of a reply into a list of Rss entries in the constructor; an empty array
 * still gives an empty list, unlike the no-feeds case.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class RSSInfo {
	private ArrayList<Rss> rssList;

	/** The list is null when the reply has no "feeds". */
	RSSInfo(JSONObject json) {
		JSONArray feeds = json.optJSONArray("feeds");
		if (feeds != null) {
			rssList = new ArrayList<Rss>();
			for (int i = 0; i < feeds.length(); i++) {
				rssList.add(new Rss(feeds.optJSONObject(i)));
			}
		}
	}

	public ArrayList<Rss> getRssList() { return rssList; }
}
