/*
 * Wraps one event object whose getters read its keys. JSONResponseParseHandler.parseEventDetail
 * writes the detail keys and "valid_parse" into the same object.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** Detail replies are merged into the list item, so the detail fields travel with its parcel. */
public class Event extends JSONModel implements Parcelable {
	Event(JSONObject json) {
		super(json);
	}

	public String getNewsID() { return get("news_id"); }
	public String getTitle() { return get("title"); }
	public String getSynopsis() { return get("synopsis"); }
	public String getDescription() { return get("description"); }
	public String getThumbnailImageURL() { return get("thumbnail_url"); }
	public String getOriginalImageURL() { return get("image_url"); }
	public String getImageDate() { return get("image_date"); }
	public String getMediaURL() { return get("media_url"); }
	public String getEventDateTime() { return get("event_date"); }
	public String getShareURL() { return get("share_url"); }
	public String getPhone() { return get("phone"); }
	public String getAddress() { return get("address"); }
	/**
	 * optDouble parses string values such as "1.5" and gives NaN when the key is missing or not a
	 * number.
	 */
	public double getLatitude() { return json.optDouble("latitude"); }
	public double getLongitude() { return json.optDouble("longitude"); }
	/**
	 * False before any detail merge, since the key is absent and reads as ""; merge stores a
	 * Boolean, which optString turns into "true" or "false".
	 */
	public boolean isValidParse() { return is("valid_parse"); }

	public static final Creator<Event> CREATOR = new Creator<Event>() {
		public Event createFromParcel(Parcel in) { return new Event(read(in.readString())); }
		public Event[] newArray(int size) { return new Event[size]; }
	};
}
