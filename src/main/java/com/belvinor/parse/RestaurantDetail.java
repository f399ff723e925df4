/*
 * Parses a branch list reply: in the constructor, each entry of "branches" becomes a Restaurant.
 * The reply-wide distance unit is read from the same JSON, and a missing array leaves the list
 * empty.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class RestaurantDetail extends JSONModel {
	private ArrayList<Restaurant> restaurantList = new ArrayList<Restaurant>();

	RestaurantDetail(JSONObject json) {
		super(json);
		JSONArray branches = json.optJSONArray("branches");
		for (int i = 0; branches != null && i < branches.length(); i++) {
			restaurantList.add(new Restaurant(branches.optJSONObject(i)));
		}
	}

	public ArrayList<Restaurant> getRestaurantList() { return restaurantList; }
	public String getDistanceUnit() { return get("distance_unit"); }
}
