/*
 * Wraps one image entry, from the gallery reply or an article's "images". Parcelling writes its
 * JSON text, which CREATOR parses back.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Gallery extends JSONModel implements Parcelable {
	Gallery(JSONObject json) {
		super(json);
	}

	public String getDescription() { return get("description"); }
	public String getDetailImageUrl() { return get("detail_url"); }
	public String getThumbnailImageUrl() { return get("thumbnail_url"); }

	public static final Creator<Gallery> CREATOR = new Creator<Gallery>() {
		// Unreadable text gives an empty object, so the getters return "".
		public Gallery createFromParcel(Parcel in) { return new Gallery(read(in.readString())); }
		public Gallery[] newArray(int size) { return new Gallery[size]; }
	};
}
