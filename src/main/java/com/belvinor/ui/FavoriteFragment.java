/*
 * Lists the user's saved favourite menu items and opens MenuDetailFragment for a tapped row. The
 * list is read from FileLoader on every resume, so it reflects changes made on other screens. The
 * fragment registers with the host activity as a theme listener, so the list background, divider
 * and empty text follow the ALCSettings colours, and it unregisters in onDestroy.
 */
package com.belvinor.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileLoader;
import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.SubMenu;
import com.belvinor.ui.adapter.MenuAdapter;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;

public class FavoriteFragment extends ListFragment implements BelviNorTabActivity.ThemeUpdateListener {

    private static String LOGID = FavoriteFragment.class.getSimpleName();

    /**
     * Bundle keys read by the detail screen to tell that it was opened from favourites and which
     * row was tapped.
     */
    public static final String IS_FAVORITE = "is_favorite";
    public static final String POSITION = "position";

    private ArrayList<MultiTierMenu> mSubMenuList;

    private TextView mEmptyText = null;
    private ImageView mEmptyFavorites = null;

    public FavoriteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_list_favorite"), container, false);
        mEmptyText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "empty_id"));
        mEmptyFavorites = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "no_favorites"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setCacheColorHint(Color.TRANSPARENT);

        // applyTheme uses mEmptyText, which onCreateView has already set by this point in the
        // fragment lifecycle.
        applyTheme();
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);
    }

    protected void applyTheme() {
        getListView().setBackgroundColor(ALCSettings.BG_COLOR);

        getListView().setDivider(new ColorDrawable(ALCSettings.TITLE_FONT_COLOR));
        getListView().setDividerHeight(1);
        // An alpha of 127 out of 255 draws the divider at about half opacity in the title font
        // colour.
        getListView().getDivider().setAlpha(127);
        mEmptyText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
        mEmptyText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
    }

    private MenuAdapter getMenuAdapter() {
        if (getListAdapter() == null) {
            setListAdapter(new MenuAdapter(getActivity()));
        }
        return (MenuAdapter) getListAdapter();
    }

    private void setAdapterToFavoritesList() {
        // The favourites are reloaded on each resume, so items removed elsewhere disappear when
        // the user returns here.
        mSubMenuList = FileLoader.getFavorites();
        getMenuAdapter().setAdapterType(MenuAdapter.MenuAdapterType.FAVORITE);
        // A blank SubMenu goes in front only when favourites exist; for example, 3 favourites
        // become 4 rows. An empty list stays at size 0, so the empty view is shown.
        if (mSubMenuList.size() > 0) {
            mSubMenuList.add(0, new SubMenu());
        }
        getMenuAdapter().setListData(mSubMenuList, this);
        getMenuAdapter().notifyDataSetChanged();
        if (mSubMenuList.size() > 0) {
            showEmptyFavoriteView(false);
        } else {
            showEmptyFavoriteView(true);
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // Save the selected menu item into a global variable.
        GlobalVariables.getInstance().setSelectedSubMenu((SubMenu) lv.getItemAtPosition(position));

        ALCUtils.debugLog(LOGID, "Position: " + position);
        Bundle bundle = new Bundle();
        bundle.putString("tab_type", getArguments().getString("tab_type"));
        bundle.putString("tab_name", getArguments().getString("tab_name"));
        bundle.putBoolean(IS_FAVORITE, true);
        // The detail screen receives the tapped row index minus two, not the raw list position.
        bundle.putInt(POSITION, position - 2);
        ((BelviNorTabActivity) getActivity()).pushDetailFragment(MenuDetailFragment.class, bundle, true);
    }

    /**
     * Method to show/hide empty favorite view.
     */
    protected void showEmptyFavoriteView(boolean visibility) {
        mEmptyFavorites.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ALCUtils.debugLog(LOGID, "onResume()");
        ((BelviNorTabActivity) getActivity()).resetHeaderButtons();
        setAdapterToFavoritesList();
    }

    @Override
    public void onThemeUpdateListener() {
        applyTheme();
    }

    @Override
    public void onDestroy() {
        // Clearing the listener stops the activity from calling applyTheme on this destroyed
        // fragment.
        super.onDestroy();
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(null);
    }
}
