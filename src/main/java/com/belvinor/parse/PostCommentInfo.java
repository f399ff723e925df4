/*
 * Parses one page of a post's comments: in the constructor, the "comments" array becomes a list of
 * PostComment. A missing array leaves that list empty, and current and total page read 0 when
 * absent.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class PostCommentInfo extends JSONModel {
	private ArrayList<PostComment> mPostList = new ArrayList<PostComment>();

	PostCommentInfo(JSONObject json) {
		super(json);
		JSONArray comments = json.optJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			mPostList.add(new PostComment(comments.optJSONObject(i)));
		}
	}

	public int getCurrentPage() { return json.optInt("current_page"); }
	public int getTotalPageCount() { return json.optInt("total_pages"); }
	public ArrayList<PostComment> getmPostList() { return mPostList; }
}
