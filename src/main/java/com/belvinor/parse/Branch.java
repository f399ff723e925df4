/*
 * Wraps one branch entry of the branches reply, plus the stamp card that parseStampInfoResponse
 * attaches later.
 */
package com.belvinor.parse;

import org.json.JSONObject;

public class Branch extends JSONModel {
	/**
	 * Held outside the JSON object, so it is not part of the branch's JSON text.
	 */
	private StampInfo stampInfo;

	Branch(JSONObject json) {
		super(json);
	}

	public String getBranchID() { return get("branch_id"); }
	public String getBranchName() { return get("branch_name"); }
	/** The code that the branch shows for a stamp to be collected by scanning it. */
	public String getPasscode() { return get("passcode"); }
	/** Null until a stamp card reply for this branch has been parsed. */
	public StampInfo getStampInfo() { return stampInfo; }
	public void setStampInfo(StampInfo stampInfo) { this.stampInfo = stampInfo; }
}
