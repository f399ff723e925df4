/*
 * Builds a list screen whose views come from a layout looked up by name, and keeps references to a
 * list frame and a map frame, loading and empty-state overlays, a push bar and a map view, which
 * subclasses drive through protected show and get methods. On activity creation it registers
 * itself as the activity's theme listener and paints these views from ALCSettings. Later theme
 * callbacks repaint only while isActivityCreatedCalled is set, and onDestroyView clears that flag.
 * Tapping a row disables the list until the next onResume enables it again.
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

import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.google.android.gms.maps.MapView;

/**
 * List fragment base that holds a list frame and a map frame, loading and empty-state overlays and
 * a push notification bar, and colours them from ALCSettings. The host activity must be an
 * BelviNorTabActivity, because it is cast to that type to register this fragment for theme
 * updates.
 */
public class BaseListFragment2 extends ListFragment implements BelviNorTabActivity.ThemeUpdateListener {

    /**
     * Only one frame is visible at a time: showListFrame and showMapFrame set one to VISIBLE and
     * the other to GONE.
     */
    private FrameLayout mListFrame, mMapFrame;

    private MapView mMapView;

    private View mPushDivider, mPushNotificationBar;

    private View mLoadingView = null;

    private TextView mEmptyText = null, mPushTitle;

    private ImageView mEmptyFavorites = null, mNoPushNotif = null;

    private Button mPushOnButton, mPushOffButton;

    /**
     * Read only inside applyTheme, so a setDividersEnabled call takes effect at the next
     * applyTheme, either in onActivityCreated or on a theme update.
     */
    private boolean isDividersEnabled = true;

    /**
     * Set once the first applyTheme has run and cleared in onDestroyView, so theme callbacks only
     * touch views that exist.
     */
    private boolean isActivityCreatedCalled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every id looked up below is resolved by name through ALCUtils; if the layout lacks one,
        // findViewById returns null and the first show or theme call on that field throws
        // NullPointerException.
        View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_list_base"), container, false);

        mListFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "list_container_id"));
        mMapFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "map_frame"));
        mLoadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
        mEmptyText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "empty_id"));
        mEmptyFavorites = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "no_favorites"));
        mNoPushNotif = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "no_push_notif"));
        mPushNotificationBar = view.findViewById(ALCUtils.getResourceId("id", "push_top_bar"));
        mPushTitle = (TextView) view.findViewById(ALCUtils.getResourceId("id", "push_title"));
        mPushOnButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_push_on"));
        mPushOffButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_push_off"));
        mPushDivider = view.findViewById(ALCUtils.getResourceId("id", "push_divider"));
        mMapView = (MapView) view.findViewById(ALCUtils.getResourceId("id", "mapview"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);

        // A transparent cache colour hint keeps the background colour set in applyTheme visible
        // while the list scrolls.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // FOCUS_AFTER_DESCENDANTS lets focusable views inside rows take focus before the list
        // itself does.
        getListView().setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

        // applyTheme needs both the fields set in onCreateView and getListView, so it can only run
        // after the view exists.
        applyTheme();

        // Set after the first paint, so a theme callback that arrives earlier is ignored rather
        // than touching half-built state.
        isActivityCreatedCalled = true;
    }

    protected void applyTheme() {
        // Background color
        getListView().setBackgroundColor(ALCSettings.BG_COLOR);

        // Dividers
        if (isDividersEnabled) {
            // The divider is a 1 px line in the title font colour; alpha 127 out of 255 draws it
            // at about half opacity.
            getListView().setDivider(new ColorDrawable(ALCSettings.TITLE_FONT_COLOR));
            getListView().setDividerHeight(1);
            getListView().getDivider().setAlpha(127);
        } else {
            // Both a null divider and a height of 0 are set, so rows are left with no gap between
            // them.
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }

        // Empty text
        mEmptyText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
        mEmptyText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);

        // Notification bar
        mPushNotificationBar.setBackgroundDrawable(ALCUtils.getWPSearchAndNotificationBarGradient());
        mPushDivider.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
        mPushTitle.setTextColor(ALCSettings.TITLE_FONT_COLOR);
        mPushTitle.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list stays disabled until onResume, so further taps are ignored while the click is
        // being handled.
        getListView().setEnabled(false);
    }

    protected void showListFrame() {
        mListFrame.setVisibility(View.VISIBLE);
        mMapFrame.setVisibility(View.GONE);
    }

    protected void showMapFrame() {
        mListFrame.setVisibility(View.GONE);
        mMapFrame.setVisibility(View.VISIBLE);
    }

    /**
     * @return the mMapView
     */
    protected MapView getMapView() {
        return mMapView;
    }

    protected void setDividersEnabled(boolean value) {
        isDividersEnabled = value;
    }

    protected void showLoadingView(boolean visibility) {
        // true maps to VISIBLE and false to GONE, so a hidden overlay takes no layout space.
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
        // Skips repainting when no view is present, for example after onDestroyView.
        if (isActivityCreatedCalled)
            applyTheme();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(null);
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before super tears the view down, so a theme callback during
        // teardown skips applyTheme.
        isActivityCreatedCalled = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the list that onListItemClick disabled.
        getListView().setEnabled(true);
    }
}
