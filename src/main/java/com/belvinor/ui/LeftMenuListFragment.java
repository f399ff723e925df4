/*
 * Builds the slide-out side menu: a header showing the application name above a list of tabs
 * backed by one CategoryAdapter. onCreateView stores the header views in fields, and
 * onActivityCreated installs the adapter and the header click listener. The host calls
 * setAndUpdateLeftSlideMenuInfo to apply theme colours, reload the tabs and mark one selected, and
 * setSelection or refreshMenu for lighter updates. Item and header taps hand control back to the
 * host, which is assumed to be BelviNorTabActivity.
 */
package com.belvinor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.parse.Tab;
import com.belvinor.parse.ThemeInfo;
import com.belvinor.ui.adapter.CategoryAdapter;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

public class LeftMenuListFragment extends ListFragment {
	private static final String LOGID = LeftMenuListFragment.class
			.getSimpleName();

	private ThemeInfo themeInfo;
	private TextView header;
	private View headerBottomLine;
	private LinearLayout headerContainer;
	private ImageView homeImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view IDs are looked up by name through ALCUtils.getResourceId, not through
		// generated R constants.
		View view = inflater.inflate(ALCUtils.getResourceId("layout",
				"fragment_slide_menu"), container, false);

		header = (TextView) view.findViewById(ALCUtils.getResourceId("id",
				"header"));
		header.setText(ALCUtils.getApplicationName());
		headerBottomLine = view.findViewById(ALCUtils.getResourceId(
				"id", "header_bottom_line"));

		headerContainer = (LinearLayout) view.findViewById(ALCUtils
				.getResourceId("id", "header_container"));
		homeImageView = (ImageView) view.findViewById(ALCUtils.getResourceId(
				"id", "home_icon"));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A transparent cache colour hint keeps the list from painting a solid hint colour while
		// scrolling, so the theme background set in updateTheme stays visible.
		getListView().setDivider(null);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		// getLeftMenuListAdapter creates the adapter only if none is set, so this call and every
		// later update share one instance.
		getListView().setAdapter(getLeftMenuListAdapter());

		// Tapping the header returns to the freestyle home layout
		headerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the host is BelviNorTabActivity. The tap does nothing unless the
				// current layout type is "freestyle", ignoring case.
				if (((BelviNorTabActivity) getActivity())
						.getCurrentLayoutType().equalsIgnoreCase("freestyle")) {
					GAUtils.trackEvent("Home", "Home button Pressed");
					((BelviNorTabActivity) getActivity())
							.showFreestyleLayout(true, 1);
					((BelviNorTabActivity) getActivity()).slideMenuToggle();
					setSelection("-1");
				}
			}
		});
		
	}

	/**
	 * Needs onCreateView and onActivityCreated to have run first, because updateTheme writes to
	 * the header fields and the list view.
	 */
	public void setAndUpdateLeftSlideMenuInfo(String selectedTabType) {
		ALCUtils.debugLog(LOGID, "setAndUpdateLeftSlideMenuInfo()");

		updateTheme();

		getLeftMenuListAdapter().setTabListInfo();
		getLeftMenuListAdapter().setSelectedCategoryID(selectedTabType);
		getLeftMenuListAdapter().notifyDataSetChanged();
	}

	public void setSelection(String selectedTabType) {
		getLeftMenuListAdapter().setSelectedCategoryID(selectedTabType);
		getLeftMenuListAdapter().notifyDataSetChanged();
	}

	/**
	 * The theme is re-read from the GlobalVariables singleton on each call, so a changed theme
	 * shows on the next update.
	 */
	private void updateTheme() {
		themeInfo = GlobalVariables.getInstance().getThemeInfo();

		getListView().setBackgroundColor(
				ALCUtils.getColorInt(themeInfo.getSlideHeaderBG()));
		headerContainer.setBackgroundColor(
				ALCUtils.getColorInt(themeInfo.getSlideHeaderBG()));

		header.setTextColor(ALCUtils.getColorInt(themeInfo.getSlideHeaderFont()));
		header.setTypeface(ALCSettings.HELVETICA_BOLD_FONT_TYPEFACE);

		headerBottomLine.setBackgroundColor(ALCUtils.getColorInt(themeInfo
				.getSlideHeaderLine()));
	}

	/**
	 * Lazily creates the adapter on first use and afterwards returns the same instance through the
	 * cast.
	 */
	private CategoryAdapter getLeftMenuListAdapter() {
		if (getListAdapter() == null) {
			setListAdapter(new CategoryAdapter(getActivity()));
		}
		return (CategoryAdapter) getListAdapter();
	}

	/**
	 * The clicked row's item is cast to Tab and passed to the host, which switches the content
	 * shown for that tab.
	 */
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		((BelviNorTabActivity) getActivity()).switchSlideMenuContent(
				(Tab) lv.getItemAtPosition(position), true, 1);
	}

	public void refreshMenu() {
		ALCUtils.debugLog(LOGID, "refreshMenu()");
		getLeftMenuListAdapter().notifyDataSetChanged();
	}

	/**
	 * Exposes header views so the host can change the home icon and title after the menu is built.
	 */
	public ImageView getHomeImageView() {
		return homeImageView;
	}
	
	public TextView getHomeTextView() {
		return header;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
	}

	/**
	 * Fields are package-private so code in this package can fill and read them directly.
	 */
	public static class ViewHolder {
		TextView categoryBadge, categoryName;
		View cellTopDivider, cellBottomDivider;
		LinearLayout cellContainer;
		ImageView categoryIcon;
	}

}
