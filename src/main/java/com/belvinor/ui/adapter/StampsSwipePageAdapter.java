package com.belvinor.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvinor.parse.Branch;
import com.belvinor.parse.StampInfo;
import com.belvinor.ui.BelviNorTabActivity;
import com.belvinor.ui.PointsPagedFragment;
import com.belvinor.ui.widget.PagedAdapter;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;
import java.util.Date;

/** One stamp card a branch; its buttons call the "Stamp" PointsPagedFragment. */
public class StampsSwipePageAdapter extends PagedAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private ArrayList<Branch> mBranchList;

	public StampsSwipePageAdapter(Activity activity, ArrayList<Branch> branchList) {
		super();
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mBranchList = branchList;
	}

	private PointsPagedFragment getPointsFragment() {
		return (PointsPagedFragment) ((BelviNorTabActivity) mActivity).getSupportFragmentManager()
				.findFragmentByTag("Stamp");
	}

	@Override
	public int getCount() {
		return mBranchList.size();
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
			view = mInflater.inflate(ALCUtils.getResourceId("layout", "stamps_page"), parent, false);
		}
		TextView branchName = (TextView) view.findViewById(ALCUtils.getResourceId("id", "stamp_branch_name"));
		TextView stampCount = (TextView) view.findViewById(ALCUtils.getResourceId("id", "stamp_count"));
		TextView message = (TextView) view.findViewById(ALCUtils.getResourceId("id", "stamp_message"));
		Button getStampButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_get_stamp"));
		Button reloadButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_stamp_reload"));
		Button resetButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_stamp_reset"));
		View loading = view.findViewById(ALCUtils.getResourceId("id", "stamp_loading"));

		view.setBackgroundColor(ALCSettings.BG_COLOR);
		branchName.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		branchName.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		stampCount.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		message.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);

		Branch branch = mBranchList.get(position);
		branchName.setText(branch.getBranchName());
		StampInfo stampInfo = branch.getStampInfo();

		stampCount.setVisibility(View.GONE);
		message.setVisibility(View.GONE);
		getStampButton.setVisibility(View.GONE);
		reloadButton.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);
		loading.setVisibility(stampInfo == null ? View.VISIBLE : View.GONE);

		final PointsPagedFragment fragment = getPointsFragment();
		if (stampInfo == null) {
			fragment.requestStampDataForRestaurantID(position);
			return view;
		}
		fragment.hideLoadingView(true);

		if (!stampInfo.getSuccess()) {
			showMessage(message, "stamp_load_failed");
			reloadButton.setVisibility(View.VISIBLE);
			// onStampReloadClick reads the page index from the tag.
			reloadButton.setTag(Integer.valueOf(position));
			reloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onStampReloadClick(v);
				}
			});
			return view;
		}

		stampCount.setVisibility(View.VISIBLE);
		stampCount.setText(mActivity.getString(ALCUtils.getResourceId("string", "stamp_count_format"),
				stampInfo.getStampCollected(), stampInfo.getTotalStamps()));

		// A server time that cannot be read counts as not expired.
		Date serverTime = fragment.covertServerToLocalTimeZone(stampInfo.getServerTime());
		if (serverTime != null && fragment.isStampExpired(stampInfo.getStampExpiryDate(), serverTime)) {
			showMessage(message, "stamp_expired");
		} else if (stampInfo.getIsValidForOffer()) {
			showMessage(message, "stamp_offer_ready");
			resetButton.setVisibility(View.VISIBLE);
			resetButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onStampResetClick(v);
				}
			});
		} else {
			getStampButton.setVisibility(View.VISIBLE);
			getStampButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onGetStampClick();
				}
			});
		}
		return view;
	}

	private void showMessage(TextView message, String stringName) {
		message.setText(ALCUtils.getResourceId("string", stringName));
		message.setVisibility(View.VISIBLE);
	}
}
