/*
 * Builds, in its constructor, one Tab per entry of the reply's "links" array, kept in a list that
 * getLinksList returns.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class LinksInfo {
	private ArrayList<Tab> linksList = new ArrayList<Tab>();

	LinksInfo(JSONObject json) {
		JSONArray links = json.optJSONArray("links");
		// A missing array leaves the list empty, never null.
		for (int i = 0; links != null && i < links.length(); i++) {
			linksList.add(new Tab(links.optJSONObject(i)));
		}
	}

	public ArrayList<Tab> getLinksList() { return linksList; }
}
