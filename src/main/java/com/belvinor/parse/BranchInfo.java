/*
 * Holds only the Branch list built from the reply's "branches" array; the rest of the reply is not
 * kept.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class BranchInfo {
	private ArrayList<Branch> branchList = new ArrayList<Branch>();

	BranchInfo(JSONObject json) {
		// A missing array leaves the list empty.
		JSONArray branches = json.optJSONArray("branches");
		for (int i = 0; branches != null && i < branches.length(); i++) {
			branchList.add(new Branch(branches.optJSONObject(i)));
		}
	}

	public ArrayList<Branch> getBranchList() { return branchList; }
}
