/*
 * Holds a list of PromotionInfo that starts empty; callers fill and read it through the returned
 * list itself.
 */
package com.belvinor.parse;

import java.util.ArrayList;

public class Promotions {
	private ArrayList<PromotionInfo> promotionInfoList = new ArrayList<PromotionInfo>();

	public ArrayList<PromotionInfo> getPromotionInfoList() { return promotionInfoList; }
}
