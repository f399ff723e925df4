/*
 * Parses one page of a menu reply. The reply is kept for its scalar fields, and its "items" array
 * becomes a list of MultiTierMenu rows, with the row class chosen once for the whole page.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class MenuInfo extends JSONModel {
	private ArrayList<MultiTierMenu> multiTierMenuList = new ArrayList<MultiTierMenu>();

	/** Items are MenuCategory only in a root ("M") reply; sub-menu replies hold SubMenu items. */
	MenuInfo(JSONObject json, boolean isSubMenu) {
		super(json);
		// The match ignores case, so both "M" and "m" make rows MenuCategory, and only when the
		// caller did not flag a sub-menu. For example, isSubMenu false with "m" gives categories;
		// isSubMenu true with "M" gives SubMenu rows.
		boolean categories = !isSubMenu && getCategoryType().equalsIgnoreCase("M");
		JSONArray items = json.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			multiTierMenuList.add(categories ? new MenuCategory(item) : new SubMenu(item));
		}
	}

	public String getCategoryType() { return get("category_type"); }
	public boolean isUsingCart() { return is("using_cart"); }
	/**
	 * optInt gives 0 when the key is missing or not a number, so an absent page count reads as 0
	 * pages.
	 */
	public int getCurrentPage() { return json.optInt("current_page"); }
	public int getTotalPageCount() { return json.optInt("total_pages"); }
	public ArrayList<MultiTierMenu> getMultiTierMenuList() { return multiTierMenuList; }
}
