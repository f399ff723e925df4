/*
 * Base of the reply models: each keeps one JSONObject that its getters read with defaults and that
 * set() can add to. Parcelling and Java serialization both store only the object's text. read()
 * turns text back into an object, giving an empty one on failure.
 */
package com.belvinor.parse;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Base of the models: each keeps and reads the JSON object of its reply, and parcels just its text. */
public abstract class JSONModel implements Serializable {
	/**
	 * Marked transient because JSONObject is not Serializable; writeObject and readObject carry it
	 * as text.
	 */
	transient JSONObject json;

	JSONModel(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	String get(String key) {
		// optString gives "" for a missing key and converts other values, for example 3 to "3".
		return json.optString(key);
	}

	/** "1" or "true" (any case) is true. */
	boolean is(String key) {
		String value = get(key);
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	void set(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by the CREATORs and by readObject; bad text gives an empty object instead of an
	 * exception.
	 */
	static JSONObject read(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json.toString());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		json = read((String) in.readObject());
	}
}
