/*
 * Parses one page of a post list reply into Post objects built once in the constructor; a missing
 * "posts" array gives an empty list, and the page numbers read 0 when absent.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class PostInfo extends JSONModel {
	private ArrayList<Post> postList = new ArrayList<Post>();

	PostInfo(JSONObject json) {
		super(json);
		JSONArray posts = json.optJSONArray("posts");
		for (int i = 0; posts != null && i < posts.length(); i++) {
			postList.add(new Post(posts.optJSONObject(i)));
		}
	}

	public int getCurrentPage() { return json.optInt("current_page"); }
	public int getTotalPageCount() { return json.optInt("total_pages"); }
	public ArrayList<Post> getPostList() { return postList; }
}
