/*
 * Wraps a stamp card reply together with a success flag the caller passes in, so an object exists
 * even when the request failed. The counts read 0 through optInt when absent, and the two setters
 * rewrite the collected count and the offer flag in the JSON the getters read.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class StampInfo extends JSONModel {
	private boolean success;

	/** success: the stamp card request and its reply both succeeded. */
	StampInfo(JSONObject json, boolean success) {
		super(json);
		this.success = success;
	}

	public boolean getSuccess() { return success; }
	public int getStampCollected() { return json.optInt("stamps_collected"); }
	public int getTotalStamps() { return json.optInt("stamps_total"); }
	public String getStampExpiryDate() { return get("expiry_date"); }
	public String getServerTime() { return get("server_time"); }
	public boolean getIsValidForOffer() { return is("valid_for_offer"); }
	public void setStampCollected(int stampCollected) { set("stamps_collected", stampCollected); }
	public void setIsValidForOffer(boolean isValidForOffer) { set("valid_for_offer", isValidForOffer); }
}
