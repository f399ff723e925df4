/*
 * Exposes a track's title and artist, each read from its key in the wrapped JSON.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class TrackInfo extends JSONModel {
	TrackInfo(JSONObject json) {
		super(json);
	}

	public String getTitle() { return get("title"); }
	public String getArtist() { return get("artist"); }
}
