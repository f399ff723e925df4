package com.belvinor.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvinor.parse.Restaurant;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;

/** Location tab rows: branch name, address and distance, in the order of the list given. */
public class BranchListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<Restaurant> mBranchList;

	public BranchListAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity);
	}

	/** Keeps the caller's list, not a copy. */
	public void setListData(ArrayList<Restaurant> branchList) {
		mBranchList = branchList;
	}

	@Override
	public int getCount() {
		return mBranchList != null ? mBranchList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mBranchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(ALCUtils.getResourceId("layout", "branch_list_item"), parent, false);
		}
		TextView name = (TextView) view.findViewById(ALCUtils.getResourceId("id", "branch_name"));
		TextView address = (TextView) view.findViewById(ALCUtils.getResourceId("id", "branch_address"));
		TextView distance = (TextView) view.findViewById(ALCUtils.getResourceId("id", "branch_distance"));

		Restaurant branch = mBranchList.get(position);
		name.setText(branch.getBranchName());
		name.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		name.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		address.setText(branch.getAddress());
		address.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		distance.setText(branch.getDistanceWithUnit());
		distance.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		return view;
	}
}
