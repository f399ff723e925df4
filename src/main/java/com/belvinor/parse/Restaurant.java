/*
 * Wraps one restaurant branch and can travel between Android components as a Parcelable. The
 * distance setters write into the same JSON the server fields are read from, so local values
 * replace what the reply held.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Restaurant extends JSONModel implements Parcelable {
	Restaurant(JSONObject json) {
		super(json);
	}

	public String getBranchName() { return get("branch_name"); }
	public String getAddress() { return get("address"); }
	public String getEmail() { return get("email"); }
	public String getPhone() { return get("phone"); }
	public String getHours() { return get("hours"); }
	/**
	 * optDouble gives NaN, not 0, when the key is missing or not numeric, so test with
	 * Double.isNaN before using a coordinate or distance.
	 */
	public double getLatitude() { return json.optDouble("latitude"); }
	public double getLongitude() { return json.optDouble("longitude"); }
	public double getDistance() { return json.optDouble("distance"); }
	public void setDistance(double distance) { set("distance", distance); }
	public String getDistanceWithUnit() { return get("distance_with_unit"); }
	public void setDistanceWithUnit(String distance) { set("distance_with_unit", distance); }

	/**
	 * Reads one string from the parcel and rebuilds the branch from what read returns.
	 */
	public static final Creator<Restaurant> CREATOR = new Creator<Restaurant>() {
		public Restaurant createFromParcel(Parcel in) { return new Restaurant(read(in.readString())); }
		public Restaurant[] newArray(int size) { return new Restaurant[size]; }
	};
}
