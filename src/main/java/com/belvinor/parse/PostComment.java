/*
 * Holds one comment of a post, read from a comment list reply or filled in by hand. Each getter
 * and setter pair reads and writes the same JSON key through the base model, so a value set here
 * is what the matching getter later returns.
 */
package com.belvinor.parse;

import org.json.JSONObject;

/** In the list header row (the post), userImageUrl is the post picture and postUserImageUrl its author's avatar. */
public class PostComment extends JSONModel {
	/**
	 * Starts with no reply object, so every field comes only from the setters.
	 */
	public PostComment() {
		super(null);
	}

	PostComment(JSONObject json) {
		super(json);
	}

	public String getCid() { return get("cid"); }
	public void setCid(String cid) { set("cid", cid); }
	public String getUsername() { return get("username"); }
	public void setUsername(String username) { set("username", username); }
	public String getDateTime() { return get("date_time"); }
	public void setDateTime(String dateTime) { set("date_time", dateTime); }
	public String getDescription() { return get("description"); }
	public void setDescription(String description) { set("description", description); }
	public String getUserImageUrl() { return get("user_image_url"); }
	public void setUserImageUrl(String url) { set("user_image_url", url); }
	public String getPostUserImageUrl() { return get("post_user_image_url"); }
	public void setPostUserImageUrl(String url) { set("post_user_image_url", url); }
}
