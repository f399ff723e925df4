/*
 * Wraps the freestyle layout reply and its "assets" as Freestyle models. Parcelling writes only
 * the reply's JSON text, and CREATOR and the constructor rebuild everything from it.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class FreestyleInfo extends JSONModel implements Parcelable {
	private ArrayList<Freestyle> assetList = new ArrayList<Freestyle>();

	FreestyleInfo(JSONObject json) {
		super(json);
		JSONArray assets = this.json.optJSONArray("assets");
		for (int i = 0; assets != null && i < assets.length(); i++) {
			assetList.add(new Freestyle(assets.optJSONObject(i)));
		}
	}

	public ArrayList<Freestyle> getAssetList() { return assetList; }
	public boolean isSwiping() { return is("swiping"); }
	public String getTemplate() { return get("template"); }
	/**
	 * Written into the JSON object, so a changed template survives parcelling.
	 */
	public void setTemplate(String template) { set("template", template); }
	public String getBGColor() { return get("bg_color"); }
	public String getHomeImg() { return get("home_img"); }
	public String getHomeImgDate() { return get("home_img_date"); }

	public static final Creator<FreestyleInfo> CREATOR = new Creator<FreestyleInfo>() {
		// The rebuilt assets come from the JSON only: each has position 0 and a null image path
		// until set again.
		public FreestyleInfo createFromParcel(Parcel in) { return new FreestyleInfo(read(in.readString())); }
		public FreestyleInfo[] newArray(int size) { return new FreestyleInfo[size]; }
	};
}
