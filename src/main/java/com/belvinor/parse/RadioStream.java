/*
 * Read-only view of one radio stream entry: its title, stream URL, image URL and track URL, each
 * read from its own JSON key.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class RadioStream extends JSONModel {
	RadioStream(JSONObject json) {
		super(json);
	}

	public String getTitle() { return get("title"); }
	public String getStreamUrl() { return get("stream_url"); }
	public String getImageUrl() { return get("image_url"); }
	public String getTrackUrl() { return get("track_url"); }
}
