/*
 * Base list screen that swaps the layout's standard ListView for a PullToRefreshListView in the
 * same place. It gives subclasses the loading, empty, no-favorites, no-push and push-bar views,
 * plus a list frame and a map frame shown one at a time. applyTheme takes colors and fonts from
 * ALCSettings once the activity is created and again on each theme update from the host, which
 * must be a BelviNorTabActivity. Pull-to-refresh shows the time of the last completed refresh,
 * kept in a shared preference.
 */
package com.belvinor.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshListView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.google.android.gms.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BaseListFragment extends ListFragment implements
        BelviNorTabActivity.ThemeUpdateListener, PullToRefreshBase.OnRefreshListener<ListView> {

    private FrameLayout mListFrame;
    protected PullToRefreshListView mPullToRefreshListView;
    private FrameLayout mMapFrame;
    private MapView mMapView;
    private View mLoadingView = null;
    private TextView mEmptyText = null;
    private ImageView mEmptyFavorites = null;
    private ImageView mNoPushNotif = null;
    private View mPushNotificationBar;
    private TextView mPushTitle;
    private Button mPushOnButton;
    private Button mPushOffButton;
    private View mPushDivider;

    /**
     * Read only by applyTheme, so setDividersEnabled takes effect at the next theme application.
     */
    private boolean isDividersEnabled = true;
    /**
     * True only between onActivityCreated and onDestroyView, while applyTheme can reach the list
     * view.
     */
    private boolean isActivityCreatedCalled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_list_base"),
                container, false);

        // Find the list view
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) lv.getParent();

        // Remove ListView and add PullToRefreshListView in its place
        int childCount = parent.getChildCount();
        // Finds the ListView's index among its siblings so the replacement keeps its place; the
        // loop stops after the swap.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child == lv) {
                parent.removeViewAt(i);
                mPullToRefreshListView = (PullToRefreshListView)inflater.inflate(
                        ALCUtils.getResourceId("layout", "fragment_list"), null);
                parent.addView(mPullToRefreshListView, i, lv.getLayoutParams());
                break;
            }
        }
        getPullToRefreshListView().setOnRefreshListener(this);

        mListFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "list_container_id"));
        mMapFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "map_frame"));

        mLoadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
        mEmptyText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "empty_id"));
        mEmptyFavorites = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "no_favorites"));
        mNoPushNotif = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "no_push_notif"));

        mPushNotificationBar = view.findViewById(ALCUtils.getResourceId("id", "push_top_bar"));
        mPushTitle = (TextView) view.findViewById(ALCUtils.getResourceId("id", "push_title"));
        mPushOnButton = (Button) view.findViewById(
                ALCUtils.getResourceId("id", "btn_push_on"));
        mPushOffButton = (Button) view.findViewById(
                ALCUtils.getResourceId("id", "btn_push_off"));
        mPushDivider = view.findViewById(
                ALCUtils.getResourceId("id", "push_divider"));

        mMapView = (MapView) view.findViewById(ALCUtils.getResourceId("id", "mapview"));

        return view;
    }

    protected PullToRefreshListView getPullToRefreshListView() {
        return mPullToRefreshListView;
    }

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Disables the list so further taps are ignored until onResume enables it again.
		getListView().setEnabled(false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);
        // A transparent cache hint keeps rows from showing a solid color over the themed
        // background while scrolling.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // Child views of a row get focus before the row itself, so controls inside items can take
        // it.
        getListView().setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        applyTheme();
        isActivityCreatedCalled = true;
    }

    protected void applyTheme() {
        getListView().setBackgroundColor(ALCSettings.BG_COLOR);

        if (isDividersEnabled) {
            getListView().setDivider(new ColorDrawable(ALCSettings.TITLE_FONT_COLOR));
            getListView().setDividerHeight(1);
            // Alpha 127 of 255 draws the divider at about half opacity.
            getListView().getDivider().setAlpha(127);
        } else {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
        mEmptyText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
        mEmptyText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);

        mPushNotificationBar.setBackgroundDrawable(ALCUtils.getWPSearchAndNotificationBarGradient());
        mPushDivider.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
        mPushTitle.setTextColor(ALCSettings.TITLE_FONT_COLOR);
        mPushTitle.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
    }

    /**
     * The two frames are exclusive: showing one hides the other.
     */
    protected void showListFrame() {
        mListFrame.setVisibility(View.VISIBLE);
        mMapFrame.setVisibility(View.GONE);
    }

    protected void showMapFrame() {
        mListFrame.setVisibility(View.GONE);
        mMapFrame.setVisibility(View.VISIBLE);
    }

    protected MapView getMapView() {
        return mMapView;
    }

    protected void setDividersEnabled(boolean value) {
        isDividersEnabled = value;
    }

    /**
     * Each show method maps true to VISIBLE and false to GONE, so hidden views take no space.
     */
    protected void showLoadingView(boolean visibility) {
        mLoadingView.setVisibility(getVisibility(visibility));
    }

    protected void showEmptyFavoriteView(boolean visibility) {
        mEmptyFavorites.setVisibility(getVisibility(visibility));
    }

    protected void showNoPushNotifView(boolean visibility) {
        mNoPushNotif.setVisibility(getVisibility(visibility));
    }

    protected void showEmptyTextView(boolean visibility) {
        mEmptyText.setVisibility(getVisibility(visibility));
    }

    protected void setEmptyText(String text) {
        mEmptyText.setText(text);
    }

    /**
     * There is no matching hide method, so once shown the bar stays visible.
     */
    protected void showPushNotificationBar() {
        mPushNotificationBar.setVisibility(View.VISIBLE);
    }

    protected Button getPushOnButton() {
        return mPushOnButton;
    }

    protected Button getPushOffButton() {
        return mPushOffButton;
    }

    private int getVisibility(boolean visibility) {
        return visibility ? View.VISIBLE : View.GONE;
    }

    @Override
    public void onThemeUpdateListener() {
        // Theme updates that arrive before the list exists are skipped; onActivityCreated applies
        // the current theme anyway.
        if (isActivityCreatedCalled) {
            applyTheme();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(null);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view goes away, so later theme callbacks do not reach the destroyed
        // list.
        isActivityCreatedCalled = false;
        super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener#onRefresh(com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase)
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Only the label is updated here; the refresh animation stops only when
        // onPullToRefreshComplete runs.
        refreshLastUpdated();
    }

    /**
     * Ends the refresh and stores the current time, which the next pull shows.
     */
    public void onPullToRefreshComplete() {
        getPullToRefreshListView().onRefreshComplete();
        setUpdatedCurrentTime();
    }

    /**
     * set last refresh update time.
     */
    private void setUpdatedCurrentTime() {
        // A fixed English locale keeps the stored text in the same form whatever the device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        String currentTime = sdf.format(Calendar.getInstance().getTime());
        // One preference key serves every fragment built on this class, so a refresh in one
        // changes the label shown in all of them.
        ALCUtils.setStringPreference("last_updated_time", currentTime);
    }

    private void refreshLastUpdated() {
        String lastUpdated = ALCUtils.getSharedPreference().getString("last_updated_time", "");
        // An empty value means no refresh has completed yet, so the label keeps its default.
        if (lastUpdated.length() > 0) {
            getPullToRefreshListView().setLastUpdatedLabel("Last Updated: " + lastUpdated);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the list that onListItemClick disabled.
        getListView().setEnabled(true);
    }
}
