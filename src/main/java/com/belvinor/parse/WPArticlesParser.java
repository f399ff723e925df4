/*
 * Turns reply strings into models or into lists of row maps. Every method catches any exception,
 * logs it and returns null, so callers must test for null rather than catch.
 */
package com.belvinor.parse;

import com.belvinor.util.ALCUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** Parses the WordPress replies whose shapes JSONResponseParseHandler's javadoc lists. */
public class WPArticlesParser {
	private static final String LOGID = WPArticlesParser.class.getSimpleName();

	/** A new Article from the detail reply's "post", or null when the reply has none. */
	public static Article parseArticleDetails(String response, Article article) {
		try {
			return new Article(new JSONObject(response).getJSONObject("post"));
		} catch (Exception e) {
			ALCUtils.debugLog(LOGID, "Invalid article detail: " + e.getMessage());
			return null;
		}
	}

	/** An article list page (also the search reply), or null when the reply is not JSON. */
	public static ArticleInfo parseArticles(String response) {
		try {
			return new ArticleInfo(new JSONObject(response));
		} catch (Exception e) {
			ALCUtils.debugLog(LOGID, "Invalid articles: " + e.getMessage());
			return null;
		}
	}

	/** Categories as rows with keys id and title (as the right slide menu reads them). */
	public static ArrayList<HashMap<String, String>> parseCategories(String response) {
		return parseRows(response, "categories", "id", "title");
	}

	/** Comments as rows with keys id, name, date ("yyyy-MM-dd HH:mm") and content. */
	public static ArrayList<HashMap<String, String>> parseComments(String response) {
		return parseRows(response, "comments", "id", "name", "date", "content");
	}

	/**
	 * Shared by the categories and comments parsers: it reads the array under listKey and copies
	 * each requested key of every element into one row map. optString fills a missing key with "",
	 * so every row has all keys. A reply without the array, or an element that is not an object,
	 * makes the whole result null, never a partial list, and an empty array gives an empty list.
	 * Example: keys id and title over [{"id":3}] give one row {id=3, title=}.
	 */
	private static ArrayList<HashMap<String, String>> parseRows(String response, String listKey, String... keys) {
		try {
			JSONArray items = new JSONObject(response).getJSONArray(listKey);
			ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < items.length(); i++) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (String key : keys) {
					row.put(key, items.getJSONObject(i).optString(key));
				}
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			ALCUtils.debugLog(LOGID, "Invalid " + listKey + ": " + e.getMessage());
			return null;
		}
	}
}
