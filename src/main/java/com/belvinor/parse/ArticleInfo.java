/*
 * Wraps one page of the articles reply: the paging numbers come from the object, and each "posts"
 * entry becomes an Article.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ArticleInfo extends JSONModel {
	private ArrayList<Article> articleList = new ArrayList<Article>();

	ArticleInfo(JSONObject json) {
		super(json);
		JSONArray posts = json.optJSONArray("posts");
		for (int i = 0; posts != null && i < posts.length(); i++) {
			articleList.add(new Article(posts.optJSONObject(i)));
		}
	}

	/**
	 * Both give 0 when the key is absent.
	 */
	public int getCurrentPage() { return json.optInt("current_page"); }
	public int getTotalPageCount() { return json.optInt("total_pages"); }
	public ArrayList<Article> getArticleList() { return articleList; }
}
