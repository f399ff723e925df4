/*
 * Read-only view of one entry in a post list reply; every field, comments_count included, comes
 * back as the string the base model's get gives for its key.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class Post extends JSONModel {
	Post(JSONObject json) {
		super(json);
	}

	public String getPid() { return get("pid"); }
	public String getUsername() { return get("username"); }
	public String getPostTime() { return get("post_time"); }
	public String getCommentsCount() { return get("comments_count"); }
	public String getDescription() { return get("description"); }
	public String getUserImageUrl() { return get("user_image_url"); }
	public String getThumbImageUrl() { return get("thumb_image_url"); }
}
