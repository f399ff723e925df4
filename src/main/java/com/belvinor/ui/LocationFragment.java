package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.Restaurant;
import com.belvinor.parse.RestaurantDetail;
import com.belvinor.ui.adapter.BranchListAdapter;
import com.belvinor.ui.widget.RefreshableListView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.LocationUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class LocationFragment extends ListFragment implements
        BelviNorTabActivity.ThemeUpdateListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private static final String LOGID = LocationFragment.class.getSimpleName();

    private View mLoadingView = null;
    private TextView mEmptyText = null;

    // Map Widget
    private MapView mMapView;
    private GoogleMap mMap;

    // frames
    private FrameLayout mMapFrame, mListFrame;

    private ImageButton mMapButton, mListButton;

    private RestaurantDetail mRestaurantDetail;
    private HttpConnection mHttpConnection;
    private JSONResponseParseHandler mJsonResponseParseHandler;
    private String cacheResponse;

    private HashMap<Marker, Integer> mMarkerObjectMap = new HashMap<Marker, Integer>();

    private boolean isCacheContactJsonFileExits = false;
    private boolean isFragmentCreated = false;
    private boolean isPullToRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_guestbook"), container, false);
        setupViews(rootView, savedInstanceState);
        return rootView;
    }

    /**
     * Initialize the views with IDs
     * 
     * @param rootView
     *            fragmentRootView from which you can get child views
     */
    private void setupViews(View rootView, Bundle savedInstanceState) {
        mListFrame = (FrameLayout) rootView.findViewById(ALCUtils.getResourceId("id", "list_container_id"));
        mMapFrame = (FrameLayout) rootView.findViewById(ALCUtils.getResourceId("id", "map_frame"));
        // List
        mLoadingView = rootView.findViewById(ALCUtils.getResourceId("id", "loading_view"));
        mEmptyText   = (TextView) rootView.findViewById(ALCUtils.getResourceId("id", "empty_id"));
        // Maps
        mMapView = (MapView) rootView.findViewById(ALCUtils.getResourceId("id", "mapview"));
        // MapView needs onCreate forwarded before getMap can return a map.
        mMapView.onCreate(savedInstanceState);
        setUpMapIfNeeded();
        // Initialize the Google Maps
        try {
            // This sets up the Maps factories used in addMarkersToMap, such as
            // BitmapDescriptorFactory and CameraUpdateFactory. If Play Services is missing, the
            // error is only printed.
            MapsInitializer.initialize(getActivity());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        
        /**
         * check for restaurant object is not null, Already restaurant detail object updates while onResume of this fragment
         * then add markers to map with branch's Lat n lon
         */
        if (mRestaurantDetail != null && mRestaurantDetail.getRestaurantList().size() > 0) {
            // The fragment instance can outlive its view. When the view is made again, data
            // already held is drawn on the new map here.
            addMarkersToMap(mRestaurantDetail.getRestaurantList());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ALCUtils.debugLog(LOGID, "onActivityCreated()");
        
        /** Register for theme update listener */
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);
        
        /** Call OnPull to Refresh update listener */
        ((RefreshableListView) getListView()).setOnUpdateTask(new OnPullToRefreshListener());
        // A transparent cache colour hint keeps the themed list background from being painted over
        // while scrolling.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        /** Applying themes */
        applyTheme();
        
        // Theme callbacks are ignored until this point, because applyTheme needs the list view and
        // the empty text.
        isFragmentCreated = true;
        setEmptyText(getString(ALCUtils.getResourceId("string", "no_branch_mssg")));
    }

    /**
     * Showing the map and list header buttons
     */
    private void setHeaderButtons() {
        ((BelviNorTabActivity) getActivity()).resetHeaderButtons();
        /**
         * Right button2
         */
        mMapButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn2(40, 37);
        LinearLayout.LayoutParams headerMapLayoutParams = (LinearLayout.LayoutParams) mMapButton
                .getLayoutParams();
        headerMapLayoutParams.leftMargin = ALCUtils.dpToPixels(0);
        mMapButton.setLayoutParams(headerMapLayoutParams);
        mMapButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_map_switch"));
        mMapButton.setVisibility(View.VISIBLE);
        mMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtils.trackEvent(getArguments().getString("tab_name"),
                        "Map");
                showMapFrame(); // show the map frame
            }
        });

        /**
         * Right button3
         */
        mListButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn3(40, 37);
        mListButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_list_switch"));
        mListButton.setVisibility(View.VISIBLE);
        mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtils.trackEvent(getArguments().getString("tab_name"),
                        "List");
                showListFrame(); // show the list frame
            }
        });
    }

    /**
     * update map and list buttons
     * 
     * @param value
     */
    private void updateMapListButtons(boolean value) {
        // true means the map is showing: the map button is turned off and the list button on.
        mMapButton.setEnabled(!value);
        mListButton.setEnabled(value);
    }

    /**
     * show the map frame
     */
    private void showMapFrame() {
        // The chosen frame is stored globally so onResume can restore it.
        GlobalVariables.getInstance().setCurrentLocationState("map.state");
        updateMapListButtons(true);
        /** Disabling slided menu */
        ((BelviNorTabActivity) getActivity()).disableSlidingMenuTouch();
        mMapFrame.setVisibility(View.VISIBLE);
        mListFrame.setVisibility(View.GONE);
    }

    /**
     * show the list frame
     */
    private void showListFrame() {
        GlobalVariables.getInstance().setCurrentLocationState("branch.state");
        updateMapListButtons(false);
        // Sliding-menu touch is turned off while the map shows. It is turned back on here only
        // when the layout type is not "tabs".
        if(!((BelviNorTabActivity) getActivity()).getCurrentLayoutType().equalsIgnoreCase("tabs")) {
            /** Enabling sided Menu */
            ((BelviNorTabActivity) getActivity()).enableSlidingMenu();
            /** Enabling left Sliding Menu */
            ((BelviNorTabActivity) getActivity()).enableLeftSlidingMenu();
        }
        mMapFrame.setVisibility(View.GONE);
        mListFrame.setVisibility(View.VISIBLE);

        GAUtils.trackEvent(getArguments().getString("tab_name"), "List");
    }

    /**
     * @return BranchListAdapter
     */
    private BranchListAdapter getBranchListAdapter() {
        // The adapter is created lazily, on first use.
        if (getListAdapter() == null) {
            setListAdapter(new BranchListAdapter(getActivity()));
        }
        return (BranchListAdapter) getListAdapter();
    }

    /**
     * set restaurant branch list to list adapter and notify to update UI.
     */
    private void setAdapterToRestaurantBranchList() {
        ALCUtils.debugLog(LOGID, "setAdapterToRestaurantBranchList()");
        if (mRestaurantDetail != null) {
            if (mRestaurantDetail.getRestaurantList().size() > 0) {
                showEmptyTextView(false);
                // Sorting must come before addMarkersToMap. The marker indices are taken from this
                // same list and later used by onInfoWindowClick.
                updateDistanceAndSortBranchList(mRestaurantDetail.getRestaurantList());
                addMarkersToMap(mRestaurantDetail.getRestaurantList());
                getBranchListAdapter().setListData(mRestaurantDetail.getRestaurantList());
                getBranchListAdapter().notifyDataSetChanged();
            } else {
                showEmptyTextView(true);
            }
        }
        // The loader is hidden on every path, including when mRestaurantDetail is still null.
        showLoadingView(false);
    }

    /**
     * ListItem click's event gets called
     * 
     * @param l
     *            ListView
     * @param v
     *            selected View
     * @param position
     *            clicked item position
     * @param id
     *            clicked item id
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        /**
         * Disabling listView so that multiple clicks won't work
         */
        getListView().setEnabled(false);
        // Each click disables the list, so only one detail fragment is pushed until onResume
        // enables it again.
        pushLocationDetailFragment((Restaurant) l.getItemAtPosition(position));
    }

    private void pushLocationDetailFragment(Restaurant branch) {

        Bundle bundle = new Bundle();
        /** passing arguments to another fragment */
        bundle.putString("tab_type", getArguments().getString("tab_type"));
        bundle.putString("tab_name", getArguments().getString("tab_name"));
        // The detail fragment gets the branch through GlobalVariables, not through the bundle.
        GlobalVariables.getInstance().setSelectedBranch(branch);

        ((BelviNorTabActivity) getActivity()).pushDetailFragment(
                LocationDetailFragment.class, bundle, true);

    }

    /**
     * Call when update task is complete
     */
    private void notifyPullToRefreshUpdateComplete() {
        try {
            // onUpdateComplete is only called while a pull-to-refresh is running. If the call
            // fails, the flag is cleared so later responses do not retry it.
            if (isPullToRefresh) {
                ((RefreshableListView) getListView()).onUpdateComplete();
            }
        } catch (Exception e) {
            isPullToRefresh = false;
            e.printStackTrace();
        }
    }

    /****************************************************************
     * N E T W O R K - R E C E I V E H A N D L E R
     ***************************************************************/

    /**
     * check any cache json response available for Branch/Contacts in Cache dir.
     * If available load with that and do web request in the back.
     * 
     * @param requestType
     *            type of request: Load - FirstTime View loads, Reload - UI
     *            loads when click on Tab, BReload - PullToRefresh.
     */
    private void requestToGetContactsForRestaurantID(String requestType) {
        // Check for file in Cache Directory
        cacheResponse = FileLoader
                .getCacheJSONResponseFileAsString(FileCache.CONTACTS_JSON());
        if (cacheResponse != null) { // Cache file is available
            isCacheContactJsonFileExits = true;
        } else {
            isCacheContactJsonFileExits = false;
        }

        // "Load" shows the cached list at once and still asks the server. "Reload" keeps the cache
        // flag as found, so the handler only redraws when the server version differs. "BReload"
        // (pull-to-refresh) clears the flag, so the handler always applies and caches the response
        // and then ends the refresh animation.
        if (requestType.equalsIgnoreCase("Load")) {
            if (isCacheContactJsonFileExits) {
                ALCUtils.debugLog(LOGID,
                        "--- Cache Restaurant/Branch List Load ---");
                // pass onJSON response string, and parse it
                mRestaurantDetail = getJSONResponseParseHandler()
                        .parseRestaurantContactResponse(cacheResponse);
                setAdapterToRestaurantBranchList();
            }
        } else if (requestType.equalsIgnoreCase("Reload")) {

        } else if (requestType.equalsIgnoreCase("BReload")) { // If comes from
                                                              // PullToRefresh
            isCacheContactJsonFileExits = false;
        }
        // The request is sent for every request type. The cached string stays in cacheResponse so
        // the handler can compare versions.
        mHttpConnection = new HttpConnection(new RestaurantContactHandler(),
                getActivity());
        mHttpConnection.get(String.format("%sv2/contact.php?rid=%s",
                ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId()));
    }

    /**
     * Updating branches/contacts list and maps when server JSON response and
     * cache file
     * 
     * @param response
     *            - String
     * @param restDetail
     *            - RestaurantDetail Object
     */
    private void updateRestaurantBranchListAndMaps(String response,
            RestaurantDetail restDetail) {
        // The response is written to the cache before it is shown, so the next "Load" starts from
        // this data.
        FileLoader.cacheJSONResponseAsFile(response,
                FileCache.CONTACTS_JSON());
        mRestaurantDetail = restDetail;
        setAdapterToRestaurantBranchList();
    }

    /**
     * Creating the JsonParseHandler object
     * 
     * @return JsonParseHandler
     */
    private JSONResponseParseHandler getJSONResponseParseHandler() {
        if (mJsonResponseParseHandler == null) {
            mJsonResponseParseHandler = new JSONResponseParseHandler(
                    getActivity());
        }
        return mJsonResponseParseHandler;
    }

    // Maps Start

    /**
     * Setting up map
     */
    private void setUpMap() {
        mMap.setOnInfoWindowClickListener(this);
        mMap.setMyLocationEnabled(true);
    }

    /**
     * does map not available, then initiate the map
     */
    private void setUpMapIfNeeded() {

        // mMap is null on first use and after every onPause. getMap can itself return null, and
        // then the listeners stay unset until a later call.
        if (mMap == null) {

            mMap = mMapView.getMap();

            if(mMap != null) { 

                setUpMap();

            } 
        } 
    }

    /**
     * Adding to map view
     */
    private void addMarkersToMap(ArrayList<Restaurant> branchList) {
        ALCUtils.debugLog(LOGID, "addMarkersToMap()");
        
        // Both the map markers and the marker-to-index map are emptied together. Old Marker keys
        // would otherwise point at indices of a list that may have changed.
        onClearMap();
        mMarkerObjectMap.clear();
        
        try {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            int locSize = branchList.size();
            boolean shouldAnimateCamere = false;
            if (locSize > 0) {

                for (int i = 0; i < locSize; i++) {
                    
                    Restaurant branch = branchList.get(i);
                    if(Double.isNaN(branch.getLatitude()) || Double.isNaN(branch.getLongitude())){ // no valid coordinates
                      continue;
                    }
                    // A latitude of exactly 0 counts as "no coordinates", so branches on the
                    // equator get no marker. The branch keeps its list position, so indices can
                    // have gaps.
                    if(Double.compare(0, branch.getLatitude()) == 0) { // latitude is zero
                        continue;
                    }
                    shouldAnimateCamere = true;
                    LatLng latLng = new LatLng(branch.getLatitude(), branch.getLongitude());
                    
                    Marker marker = mMapView.getMap().addMarker(
                            new MarkerOptions()
                                    .position(latLng)
                                    .title(branch.getBranchName())
                                    .snippet(branch.getAddress())
                                    .icon(BitmapDescriptorFactory.fromResource(ALCUtils.getResourceId("drawable", "marker"))));
                    
                    // The value is the branch's index in getRestaurantList() when the markers were
                    // built. setAdapterToRestaurantBranchList sorts that list in place before
                    // calling here, so the index matches the sorted order until the list is
                    // replaced.
                    mMarkerObjectMap.put(marker, i);
                    builder.include(latLng);
                }
                // newLatLngBounds with only a padding needs a map that has been laid out, so the
                // camera move is put off until the first camera change. The listener removes
                // itself, so it runs once. The flag guards builder.build(), which throws when no
                // point was included.
                if(shouldAnimateCamere){
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
    
                        @Override
                        public void onCameraChange(CameraPosition position) {
                            // Move camera to include markers in map with
                            // adjustable padding.
                            mMap.animateCamera(CameraUpdateFactory
                                    .newLatLngBounds(builder.build(), 50));
    
                            mMap.setOnCameraChangeListener(null);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks whether the map is available
     * 
     * @return true or false
     */
    private boolean checkReady() {
        // The MapView's map is asked, not mMap: onPause drops mMap, but addMarkersToMap still
        // adds to the MapView's map. The map is not ready before the MapView has one.
        if (mMapView.getMap() == null) {
            return false;
        }
        return true;
    }

    /**
     * Clearing all markers
     */
    public void onClearMap() {
        if (!checkReady()) {
            return;
        }
        mMapView.getMap().clear();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        int position = mMarkerObjectMap.get(marker);
        
        try {
            // The index comes from mMarkerObjectMap. A failed lookup in the current list is only
            // printed.
            Restaurant branch = mRestaurantDetail.getRestaurantList().get(position);
            /** Call branch detail screen */
            pushLocationDetailFragment(branch);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false; // false-you actually perform the default behaviour
                      // (displays an info window and centres the map on the
                      // marker)
    }

    // Maps End

    /****************************************************************
     * O T H E R S
     ***************************************************************/
    /**
     * set distance to each restaurant branch. and sort branches list based on
     * distance.
     * 
     * @param branchList
     *            - Restaurant's branch list
     */
    private void updateDistanceAndSortBranchList(ArrayList<Restaurant> branchList) {
        // Distances need a current location. Without one the list keeps its server order.
        Location cLocation = ((BelviNorTabActivity) getActivity()).getLocation();
        if (cLocation != null && branchList != null) { // if your current
                                                       // location and branch
                                                       // location is not null,
            // calculate distance
            for (Restaurant branch : branchList) {
                double dist = LocationUtils.getDistanceInMeters(
                        branch.getLatitude(), branch.getLongitude(),
                        cLocation);
                branch.setDistance(dist);
                // The unit comes from mRestaurantDetail. This method is only called after that
                // field has been checked for non-null.
                branch.setDistanceWithUnit(LocationUtils.getDistance(dist,
                        mRestaurantDetail.getDistanceUnit()));
            }
            // then sort it.
            Collections.sort(branchList, new DistanceComparator());
        }
        // Without a current location the list is left unsorted.
    }

    private class OnPullToRefreshListener implements RefreshableListView.OnUpdateTask {

        @Override
        public void updateUI() {
            isPullToRefresh = false;
        }

        @Override
        public void onUpdateStart() {
            isPullToRefresh = true;
            requestToGetContactsForRestaurantID("BReload");
        }

        @Override
        public void updateBackground() {
            /** Default do nothing */
        }
    }

    // --- Distance Comparator ---
    private class DistanceComparator implements Comparator<Restaurant> {

        @Override
        public int compare(Restaurant lhs, Restaurant rhs) {
            // Sorts by ascending distance, nearest branch first.
            return (lhs.getDistance() < rhs.getDistance()) ? -1 : (lhs
                    .getDistance() == rhs.getDistance()) ? 0 : 1;
        }

    }

    @Override
    public void onThemeUpdateListener() {
        /** update theme if fragment is created */
        if (isFragmentCreated) {
            // Applied again on theme change only once the views exist.
            applyTheme();
        }
    }

    protected void applyTheme() {

        getListView().setBackgroundColor(ALCSettings.BG_COLOR);
        getListView().setDivider(new ColorDrawable(ALCSettings.TITLE_FONT_COLOR));
        // setDivider resets the divider height from the drawable, so the height is set after it.
        // An alpha of 127 out of 255 draws the divider at about half opacity.
        getListView().setDividerHeight(1);
        getListView().getDivider().setAlpha(127);
        
        mEmptyText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
        mEmptyText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
    }

    protected void showLoadingView(boolean visibility) {
        mLoadingView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    protected void setEmptyText(String text) {
        mEmptyText.setText(text);
    }

    protected void showEmptyTextView(boolean visibility) {
        mEmptyText.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    // ==== Activity LifeCycle Start ====

    @Override
    public void onResume() {
        super.onResume();
        ALCUtils.debugLog(LOGID, "onResume()");

        // The list was disabled on item click; enabling it again here lets it take clicks after
        // returning.
        getListView().setEnabled(true);

        mMapView.onResume();
        setUpMapIfNeeded();

        // activate tab_r_btn_3 (view switch btns)
        setHeaderButtons();
        // A branch or map click sets this flag before the detail fragment is pushed. Coming back
        // from the detail screen restores the last frame without another request.
        if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) { // with
                                                                     // PullToRefresh
                                                                     // or
                                                                     // regular
                                                                     // Transaction

            if (getBranchListAdapter().getCount() > 0) { // Branch List is
                                                         // already available
                                                         // and check cache
                                                         // response

                ALCUtils.debugLog(LOGID, "Branch already available");
                // Any stored state other than "branch.state" shows the map.
                if (GlobalVariables.getInstance().getCurrentLocationState()
                        .equalsIgnoreCase("branch.state")) {
                    showListFrame();
                } else { // map state
                    showMapFrame();
                }
                // onLoad Data
                requestToGetContactsForRestaurantID("Reload"); // --> updating
                                                               // restaurant
                                                               // branch list
                                                               // and map pins
            } else {
                // List adapter is empty or null
                ALCUtils.debugLog(LOGID, "Branches not available");
                // default is loading view shows
                showLoadingView(true);
                // by default list frame will be shown, always.
                showListFrame();
                // onLoad Data
                requestToGetContactsForRestaurantID("Load"); // --> first time
                                                             // load with cache
            }
        } else { // coming from --> [[[DetailFragment]]]
            // The flag is reset here so the next resume counts as a regular visit.
            GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
            if (GlobalVariables.getInstance().getCurrentLocationState()
                    .equalsIgnoreCase("branch.state")) {
                showListFrame();
            } else { // map state
                showMapFrame();
            }
        }
    }

    @Override
    public void onPause() {
        // The MapView gets its pause before the fragment's own. mMap is dropped so the next
        // onResume fetches the map again and registers its listeners anew.
        mMapView.onPause(); // 1st thing to do.
        mMap = null;
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView has to be told about lifecycle events such as low memory, as with onCreate,
        // onResume and onPause.
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    // ==== Activity LifeCycle end ====

    /**
     * Contact/Branch List Handler
     */
    private class RestaurantContactHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            RestaurantDetail restDetail;

            // DID_SUCCEED carries the response body as a String in msg.obj.
            switch (msg.what) {
            case HttpConnection.DID_SUCCEED:
                String serverResponse = (String) msg.obj;
                ALCUtils.debugLog(LOGID, "---Restaurants---\n" + serverResponse + "\n---Response End---");
                restDetail = getJSONResponseParseHandler()
                        .parseRestaurantContactResponse(serverResponse);
                // check response come or not
                if (restDetail != null) { // response structure is not changed
                    // A cache was read for this request. The response only replaces the list when
                    // its version differs from the cached one. Otherwise the loader is just
                    // hidden.
                    if (isCacheContactJsonFileExits) { // cache file already
                                                       // exist
                        ALCUtils.debugLog(LOGID, "---File already exits in Cache---");
                        // Check local file version with server version
                        boolean isVersionSame = getJSONResponseParseHandler()
                                .isServerAndCacheVersionSame(serverResponse,
                                        cacheResponse);
                        if (isVersionSame) {
                            ALCUtils.debugLog(LOGID, "---Both version's are same---");
                            showLoadingView(false);
                        } else {
                            // different versions. we have to update local
                            // storage.
                            ALCUtils.debugLog(LOGID, "---Both version's are not same---");
                            updateRestaurantBranchListAndMaps(serverResponse,
                                    restDetail);
                        }
                    } else {
                        ALCUtils.debugLog(LOGID, "---File not exits in cache---");
                        // we need to cache this data irrespective of either a
                        // pull to refresh or regular transaction
                        updateRestaurantBranchListAndMaps(serverResponse,
                                restDetail);
                        // The refresh animation is only stopped on this path. Pull-to-refresh
                        // always gets here because it clears the cache flag.
                        notifyPullToRefreshUpdateComplete();
                    }
                } else { // parsing problem found
                    notifyPullToRefreshUpdateComplete();
                    showLoadingView(false);
                    ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
                }
                break;
            // Codes 1 and 3 both end the refresh and hide the loader. A toast is shown only when
            // no cached list was read, so a user who already sees cached data gets no message.
            case HttpConnection.DID_ERROR:
                notifyPullToRefreshUpdateComplete();
                showLoadingView(false);
                // if file is not exists, Show error message. If we
                // already have file for this call, don't show any message to
                // user.
                if (!isCacheContactJsonFileExits) {
                    AlertUtils.showToast(getActivity(), 3);
                }
                break;
            case HttpConnection.NO_NETWORK_CONNECTIVITY:
                notifyPullToRefreshUpdateComplete();
                showLoadingView(false);
                if (!isCacheContactJsonFileExits) {
                    AlertUtils.showToast(getActivity(), 2);
                }
                break;
            default:
                break;
            }
        }

    }
}
