/*
 * Shows one of two lists in the right slide menu, either RSS feeds or WordPress category maps,
 * through a single adapter switched by isShowingWP. Each list keeps its own selected id, and the
 * matching row is highlighted. The tab activity replaces a list and its selection through the
 * setAndUpdate methods, which also switch the mode. A click records the new selection, passes the
 * row back to BelviNorTabActivity with null for the other kind, and redraws. The adapter is
 * attached only in onActivityCreated; notifying it before then changes nothing on screen.
 */
package com.belvinor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.parse.Rss;
import com.belvinor.parse.ThemeInfo;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Right slide menu: the RSS feeds or the WordPress categories (maps with "id" and "title"). */
public class RightSlideMenuListFragment extends ListFragment {
	private static final String LOGID = RightSlideMenuListFragment.class.getSimpleName();

	/**
	 * Both lists start empty, so the adapter reports zero rows until a setter supplies data.
	 */
	private List<Rss> mRssList = new ArrayList<Rss>();
	private List<HashMap<String, String>> mWPList = new ArrayList<HashMap<String, String>>();
	private String mSelectedRssId = "";
	private String mSelectedWPId = "";
	/**
	 * Decides both which list the adapter shows and how a click is handled.
	 */
	private boolean isShowingWP = false;
	private RightMenuAdapter mAdapter = new RightMenuAdapter();

	public RightSlideMenuListFragment() {
	}

	public void setAndUpdateRSSInfoToRightSlideMenu(String selectedChildRSS, List<Rss> rssList) {
		mSelectedRssId = selectedChildRSS;
		// The caller's list object itself is kept; changes the caller makes to it later appear on
		// the next notify.
		mRssList = rssList;
		setRssInfo();
	}

	public void setAndUpdateWPInfoToRightSlideMenu(String selectedChildWP, List<HashMap<String, String>> categoryList) {
		mSelectedWPId = selectedChildWP;
		mWPList = categoryList;
		setWPInfo();
	}

	public void setRssInfo() {
		isShowingWP = false;
		notifyDataSetChanged();
	}

	public void setWPInfo() {
		isShowingWP = true;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mAdapter);
	}

	/** Also called by BelviNorTabActivity after each theme update, to recolour the list. */
	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		ThemeInfo themeInfo = GlobalVariables.getInstance().getThemeInfo();
		if (themeInfo != null) {
			// The background follows the theme only when theme info exists; otherwise the current
			// background stays.
			getListView().setBackgroundColor(ALCUtils.getColorInt(themeInfo.getSlideHeaderBG()));
		}
		notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (isShowingWP) {
			// The WordPress selection is read from the map's "id" key; the RSS field is passed as
			// null.
			mSelectedWPId = mWPList.get(position).get("id");
			((BelviNorTabActivity) getActivity()).updateListOnRightSlideMenuItemClick(null, mWPList.get(position));
		} else {
			mSelectedRssId = mRssList.get(position).getId();
			((BelviNorTabActivity) getActivity()).updateListOnRightSlideMenuItemClick(mRssList.get(position), null);
		}
		notifyDataSetChanged();
	}

	private class RightMenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts and rows come from the same flag, so switching modes and notifying swaps the
			// whole list at once.
			return isShowingWP ? mWPList.size() : mRssList.size();
		}

		@Override
		public Object getItem(int position) {
			return isShowingWP ? mWPList.get(position) : mRssList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as is; new ones come from the platform's single-text row
			// layout.
			TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(getActivity())
					.inflate(android.R.layout.simple_list_item_1, parent, false));
			String rowId;
			if (isShowingWP) {
				row.setText(mWPList.get(position).get("title"));
				rowId = mWPList.get(position).get("id");
			} else {
				row.setText(mRssList.get(position).getTitle());
				rowId = mRssList.get(position).getId();
			}
			// The comparison ignores case, and a row whose id is null is never highlighted. For
			// example, with a selected id of "12", only the row with id "12" gets the theme's line
			// colour.
			boolean selected = rowId != null && rowId.equalsIgnoreCase(isShowingWP ? mSelectedWPId : mSelectedRssId);
			ThemeInfo themeInfo = GlobalVariables.getInstance().getThemeInfo();
			row.setTextColor(ALCUtils.getColorInt(themeInfo.getSlideHeaderFont()));
			row.setBackgroundColor(selected ? ALCUtils.getColorInt(themeInfo.getSlideHeaderLine()) : Color.TRANSPARENT);
			return row;
		}
	}
}
