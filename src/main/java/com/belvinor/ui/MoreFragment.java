/*
 * Lists the tabs held in GlobalVariables' more-tab list. Each row is inflated from the tab
 * indicator layout and shows a title, an icon and a badge. A tap sets isComingFromMoreTabs and
 * passes the chosen tab's position and the More tab's position to the tab activity. Every resume
 * redraws the rows so badge counts are current, then clears the More badge flag.
 */
package com.belvinor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.parse.Tab;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

/** Lists the tabs under More; a tap opens that tab in the More slot, as LaunchScreen does. */
public class MoreFragment extends ListFragment {
	private static final String LOGID = MoreFragment.class.getSimpleName();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onActivityCreated()");
		setListAdapter(new MoreTabAdapter());
		applyTheme();
	}

	private void applyTheme() {
		// A transparent cache colour hint keeps the list from painting a default colour over the
		// themed background while it scrolls.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundColor(ALCSettings.BG_COLOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		if (GlobalVariables.getInstance().isMoreThemeUpdatedRequired) {
			applyTheme();
			GlobalVariables.getInstance().isMoreThemeUpdatedRequired = false;
		}
		// Badges of the listed tabs may have changed while another tab was shown.
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		// Cleared after the redraw above, which already shows the new badges.
		GlobalVariables.getInstance().isMoreBadgeUpdateRequired = false;
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Tab tab = (Tab) lv.getItemAtPosition(position);
		BelviNorTabActivity activity = (BelviNorTabActivity) getActivity();
		GlobalVariables.isComingFromMoreTabs = true;
		// The chosen tab is looked up by its type, so its position comes from the activity's full
		// tab order rather than from this list's row index.
		activity.toggleMoreTab(activity.getTabPosition(tab.getType()), activity.getMoreTabPosition());
	}

	private class MoreTabAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list gives no rows, so getItem is never called on it.
			return GlobalVariables.getInstance().getMoreTabList() != null
					? GlobalVariables.getInstance().getMoreTabList().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return GlobalVariables.getInstance().getMoreTabList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are reused. Every field is set again below, so a recycled row keeps nothing
			// from its old tab.
			if (view == null) {
				// No parent: the list's default row params replace the indicator's 0dp tab width.
				view = getActivity().getLayoutInflater().inflate(
						ALCUtils.getResourceId("layout", "tab_indicator"), null);
			}
			Tab tab = (Tab) getItem(position);
			((TextView) view.findViewById(ALCUtils.getResourceId("id", "title"))).setText(tab.getTitle());
			((ImageView) view.findViewById(ALCUtils.getResourceId("id", "icon"))).setImageBitmap(tab.getTabBitmap());

			// 2439 is the activity's "N" sentinel for the Notification and Version badges.
			TextView badge = (TextView) view.findViewById(ALCUtils.getResourceId("id", "tab_badge"));
			int count = tab.getTabBadgeCount();
			// For example, a count of 3 shows "3", and 2439 shows "N". A count of 0 or below hides
			// the badge.
			badge.setText(count == 2439 ? "N" : String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
