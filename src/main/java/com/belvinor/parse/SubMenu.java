/*
 * Models one item of a sub-menu list, backed by the reply JSON. Its setters write back into that
 * JSON, so merged detail data and local flags such as cart use or the QR-scan marker sit beside
 * the server fields. It serves as a MultiTierMenu row inside MenuInfo, and as a Parcelable it is
 * rebuilt from a single string.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** Detail replies are merged into the list item, so the detail fields travel with its parcel. */
public class SubMenu extends JSONModel implements MultiTierMenu, Parcelable {
	/**
	 * No-argument form for items built in code through the setters rather than from a reply.
	 */
	public SubMenu() {
		super(null);
	}

	SubMenu(JSONObject json) {
		super(json);
	}

	public String getMenuID() { return get("menu_id"); }
	public void setMenuID(String menuID) { set("menu_id", menuID); }
	public String getTitle() { return get("title"); }
	public void setTitle(String title) { set("title", title); }
	public String getSynopsis() { return get("synopsis"); }
	public String getDescription() { return get("description"); }
	public String getPrice() { return get("price"); }
	public void setPrice(String price) { set("price", price); }
	public String getSpecialPrice() { return get("special_price"); }
	public void setSpecialPrice(String specialPrice) { set("special_price", specialPrice); }
	public String getThumbnailImageURL() { return get("thumbnail_url"); }
	public void setThumbnailImageURL(String url) { set("thumbnail_url", url); }
	public String getOriginalImageURL() { return get("image_url"); }
	public void setOriginalImageURL(String url) { set("image_url", url); }
	public String getImageDate() { return get("image_date"); }
	public void setImageDate(String imageDate) { set("image_date", imageDate); }
	public String getMediaURL() { return get("media_url"); }
	public void setMediaURL(String mediaURL) { set("media_url", mediaURL); }
	public String getShareURL() { return get("share_url"); }
	public String getPhone() { return get("phone"); }
	public String getAddress() { return get("address"); }
	/**
	 * optDouble gives NaN, not 0, when the coordinate is missing or not a number.
	 */
	public double getLatitude() { return json.optDouble("latitude"); }
	public double getLongitude() { return json.optDouble("longitude"); }
	public String getDistanceWithUnit() { return get("distance_with_unit"); }
	public void setDistanceWithUnit(String distance) { set("distance_with_unit", distance); }
	/** Null until the server or setSubMenuType gives it. */
	public String getSubMenuType() { return json.optString("type", null); }
	/**
	 * Writes the same "type" key the server uses, so a local value replaces whatever the reply
	 * held and getSubMenuType then returns it.
	 */
	public void setSubMenuType(String type) { set("type", type); }
	public String getCategoryTitle() { return get("category_title"); }
	public void setCategoryTitle(String categoryTitle) { set("category_title", categoryTitle); }
	public void setFromQRSCan(boolean fromQRScan) { set("from_qr_scan", fromQRScan); }
	/**
	 * Visible unless the value is exactly "0"; any other string, such as "1", counts as visible.
	 */
	public boolean getIsVisibleMenu() { return !get("visible").equals("0"); }
	public boolean isInStock() { return is("in_stock"); }
	public boolean isUsingCart() { return is("using_cart"); }
	public void setUsingCart(boolean usingCart) { set("using_cart", usingCart); }
	public boolean isValidParse() { return is("valid_parse"); }

	/**
	 * Reads one string from the parcel and rebuilds the item from what the base model's read makes
	 * of it.
	 */
	public static final Creator<SubMenu> CREATOR = new Creator<SubMenu>() {
		public SubMenu createFromParcel(Parcel in) { return new SubMenu(read(in.readString())); }
		public SubMenu[] newArray(int size) { return new SubMenu[size]; }
	};
}
