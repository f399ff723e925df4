/*
 * Holds the server address and the path strings read from the wrapped JSON, and each getter reads
 * its key when called. CREATOR parses the parceled string back to JSON and passes it to the
 * constructor.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** The WordPress server and its paths (formats with %s), from v2/wordpress.php. */
public class WPAPI extends JSONModel implements Parcelable {
	WPAPI(JSONObject json) {
		super(json);
	}

	public String getServer() { return get("server"); }
	public String getArticles() { return get("articles"); }
	public String getCategoryArticles() { return get("category_articles"); }
	public String getCategories() { return get("categories"); }
	public String getArticleDetail() { return get("article_detail"); }
	public String getComments() { return get("comments"); }
	public String getSearch() { return get("search"); }

	public static final Creator<WPAPI> CREATOR = new Creator<WPAPI>() {
		public WPAPI createFromParcel(Parcel in) { return new WPAPI(read(in.readString())); }
		public WPAPI[] newArray(int size) { return new WPAPI[size]; }
	};
}
