package com.belvinor.parse;

import org.json.JSONObject;

public class Branch extends JSONModel {
	private StampInfo stampInfo;

	Branch(JSONObject json) {
		super(json);
	}

	public String getBranchID() { return get("branch_id"); }
	public String getBranchName() { return get("branch_name"); }
	/** Null until a stamp card reply for this branch has been parsed. */
	public StampInfo getStampInfo() { return stampInfo; }
	public void setStampInfo(StampInfo stampInfo) { this.stampInfo = stampInfo; }
}
