/*
 * Shows one restaurant branch: its name, address, opening hours as HTML in a WebView, a map
 * marker, and buttons for directions, phone and email. The branch comes from the saved-state
 * bundle when the fragment is recreated, otherwise from the GlobalVariables singleton.
 * onSaveInstanceState writes the same three keys that initViews reads back. onCreateView inflates
 * the layout and wires the views through initViews, then onActivityCreated fills them from
 * mRestaurant and places the marker, while the lifecycle callbacks forward to the MapView.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.Restaurant;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.ShareContactUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Lint's NewApi check is silenced for the whole class; the setLayerType call in initViews is
 * guarded by its own SDK_INT check.
 */
@SuppressLint("NewApi")
public class LocationDetailFragment extends Fragment {

	private static String LOGID = LocationDetailFragment.class.getSimpleName();
	/**
	 * Set in initViews and dereferenced without null checks from onActivityCreated onward, so it
	 * must be non-null by then.
	 */
	private Restaurant mRestaurant;
	private ShareContactUtils mShareUtils;
	private TextView mBranchName;
	private TextView mBranchAddress;
	private WebView hoursWebView;
	private LinearLayout mMainLayout;
	private RelativeLayout mDirectionBtn;
	private RelativeLayout mPhoneBtn;
	private RelativeLayout mEmailBtn;
	private ScrollView mScrollView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view ids are resolved by name at runtime through ALCUtils.getResourceId
		// rather than through compiled R constants; attachToRoot is false because the fragment
		// manager attaches the returned view.
		View view = inflater.inflate(ALCUtils.getResourceId("layout",
				"fragment_location_detail"), container, false);

		initViews(view, savedInstanceState);

		return view;
	}

	/**
	 * mMap stays null when MapView.getMap returns null; checkReady and the try block in
	 * addMarkerToMap cover that case.
	 */
	private MapView mMapView;
	private GoogleMap mMap;

	private void initViews(View v, Bundle savedInstanceState) {
		//if we have a previous state
		if (savedInstanceState != null) {
			ALCUtils.debugLog(LOGID, "Restoring previous state");
			
			// These keys must match the ones written in onSaveInstanceState, or the restore yields
			// null values.
			mRestaurant = savedInstanceState.getParcelable("selectedBranch");
			GlobalVariables.getInstance().setRestaurantId(savedInstanceState.getString("restaurantId"));
			GlobalVariables.getInstance().setThemeInfo( savedInstanceState.getParcelable("themeInfo"));
			

			// Runs only after the restaurant id and theme have been put back into GlobalVariables
			// from the bundle.
			JSONResponseParseHandler parseHandler = new JSONResponseParseHandler(
					this.getActivity());
			parseHandler.updateThemeInfo();
		} else {
			ALCUtils.debugLog(LOGID, "Getting from GlobalVariable");
			// On a fresh creation the branch is the one last stored as selected in
			// GlobalVariables.
			this.mRestaurant = GlobalVariables.getInstance().getSelectedBranch();
		}

		this.mShareUtils = new ShareContactUtils(getActivity());

		this.mMainLayout = (LinearLayout) v.findViewById(ALCUtils
				.getResourceId("id", "main_layout"));
		this.mMainLayout.setBackgroundColor(ALCSettings.BG_COLOR);

		this.mScrollView = (ScrollView) v.findViewById(ALCUtils.getResourceId(
				"id", "scroll_view"));
		this.mScrollView.setBackgroundColor(ALCSettings.BG_COLOR);

		this.mBranchName = (TextView) v.findViewById(ALCUtils.getResourceId(
				"id", "bname"));
		this.mBranchAddress = (TextView) v.findViewById(ALCUtils
				.getResourceId("id", "baddress"));
		this.hoursWebView = (WebView) v.findViewById(ALCUtils.getResourceId(
				"id", "hours_txt"));
		this.hoursWebView.setBackgroundColor(ALCSettings.BG_COLOR);

		// Render the hours web view in software
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			hoursWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		// A load error hides the whole hours view instead of leaving a browser error page on
		// screen.
		this.hoursWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				LocationDetailFragment.this.hoursWebView.setVisibility(View.GONE);
			}

		});

		this.mDirectionBtn = (RelativeLayout) v.findViewById(ALCUtils
				.getResourceId("id", "btn_direction"));
		this.mDirectionBtn.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
		this.mDirectionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDirectionClick();
			}
		});

		this.mPhoneBtn = (RelativeLayout) v.findViewById(ALCUtils
				.getResourceId("id", "btn_phone"));
		this.mPhoneBtn.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
		this.mPhoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhoneClick();
			}
		});

		this.mEmailBtn = (RelativeLayout) v.findViewById(ALCUtils
				.getResourceId("id", "btn_email"));
		this.mEmailBtn.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
		this.mEmailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEmailClick();
			}
		});

		this.mMapView = (MapView) v.findViewById(ALCUtils.getResourceId("id",
				"mapview"));
		// Each event is passed to the MapView's own onTouchEvent and its result is returned, so
		// the map still sees the full gesture while the ScrollView's interception is toggled.
		this.mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Allow ScrollView to intercept touch events.
					LocationDetailFragment.this.mScrollView.requestDisallowInterceptTouchEvent(false);
					break;

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// Disallow ScrollView to intercept touch events, so a drag pans the map.
					LocationDetailFragment.this.mScrollView.requestDisallowInterceptTouchEvent(true);
					break;
				}

				return LocationDetailFragment.this.mMapView.onTouchEvent(event);
			}
		});		
		// MapView needs onCreate forwarded with the bundle before getMap is called in
		// setUpMapIfNeeded.
		this.mMapView.onCreate(savedInstanceState);
		
        // Set up the map.
        setUpMapIfNeeded();
        
        // A failure here is only printed; the later marker code runs inside its own try block.
        try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after onCreateView, so every view field assigned in initViews
		// exists here.
		this.mBranchName.setText(this.mRestaurant.getBranchName());
		this.mBranchAddress.setText(this.mRestaurant.getAddress());

		// An empty email string, for example "", hides the button; any non-empty value shows it.
		// Phone follows the same rule below.
		if (this.mRestaurant.getEmail().length() > 0) {
			this.mEmailBtn.setVisibility(View.VISIBLE);
		} else {
			this.mEmailBtn.setVisibility(View.GONE);
		}

		if (this.mRestaurant.getPhone().length() > 0) {
			this.mPhoneBtn.setVisibility(View.VISIBLE);
		} else {
			this.mPhoneBtn.setVisibility(View.GONE);
		}

		// Empty hours hide the WebView. Otherwise the HTML template's %BodyBGColor% and
		// %BodyFontColor% placeholders are replaced with the theme colours before loading, so the
		// page matches the fragment background.
		if (this.mRestaurant.getHours().length() == 0) {
			this.hoursWebView.setVisibility(View.GONE);
		} else {
			this.hoursWebView.setVisibility(View.VISIBLE);
			String hoursStr = this.mRestaurant.getHours();
			hoursStr = hoursStr.replace("%BodyBGColor%",
					ALCUtils.getColorString(ALCSettings.BG_COLOR));
			hoursStr = hoursStr.replace("%BodyFontColor%", ALCUtils
					.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR));
			this.hoursWebView.loadData(hoursStr, "text/html", "UTF-8");
			this.hoursWebView.setBackgroundColor(ALCSettings.BG_COLOR);
		}
		// The marker is placed once the text views are filled, and again on every later
		// onActivityCreated.
		addMarkerToMap();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		ALCUtils.debugLog(LOGID, "onSaveInstanceState()");
		// Theme and restaurant id are saved as well, because initViews restores them into
		// GlobalVariables before it calls updateThemeInfo.
		outState.putParcelable("selectedBranch", this.mRestaurant);
		outState.putParcelable("themeInfo", GlobalVariables.getInstance().getThemeInfo());
		outState.putString("restaurantId", GlobalVariables.getInstance()
				.getRestaurantId());
	
		super.onSaveInstanceState(outState);
	}

	public void onEmailClick() {
		mShareUtils.openEmailView(this.mRestaurant.getEmail(), "", "", "", "");
		// Requires a "tab_name" argument; getArguments() is dereferenced directly in every click
		// handler and in onResume.
		GAUtils.trackEvent(getArguments().getString("tab_name"), "Email");
	}

	public void onPhoneClick() {
		mShareUtils.openPhoneDialer(this.mRestaurant.getPhone());
		GAUtils.trackEvent(getArguments().getString("tab_name"), "Phone");
	}

	public void onDirectionClick() {
		String dirURL;
		// This assumes the host activity is an BelviNorTabActivity. With no known location the
		// start address is left empty, so only the destination is set, e.g.
		// "saddr=&daddr=40.5,-3.7".
		Location loc = ((BelviNorTabActivity) getActivity()).getLocation();

		if (loc != null) {
			// With a known location, for example lat 40.4 and lon -3.6, the URL becomes
			// "...saddr=40.4,-3.6&daddr=<branch lat>,<branch lon>", so the route starts from the
			// device.
			dirURL = String.format(
					"http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
					String.valueOf(loc.getLatitude()),
					String.valueOf(loc.getLongitude()),
					this.mRestaurant.getLatitude(),
					this.mRestaurant.getLongitude());
		} else {
			dirURL = String.format(
					"http://maps.google.com/maps?saddr=&daddr=%s,%s",
					this.mRestaurant.getLatitude(),
					this.mRestaurant.getLongitude());
		}

		mShareUtils.showDirections(dirURL);
		GAUtils.trackEvent(getArguments().getString("tab_name"), "Direction");
	}
	
	private void setUpMap() {
	    // Shows the my-location layer and hides the zoom buttons; the map is then driven only by
	    // touch and the camera move in addMarkerToMap.
	    mMap.setMyLocationEnabled(true);
 	    mMap.getUiSettings().setZoomControlsEnabled(false);
	
	}
	
	/**
	 * Safe to call repeatedly: once mMap is set, later calls do nothing.
	 */
	private void setUpMapIfNeeded() {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mMap == null) {
	        	// Try to obtain the map from the MapView.
	        	mMap = mMapView.getMap();
	            // Check if we were successful in obtaining the map.
	            if (mMap != null) {
	                setUpMap();
	            }
	        }
	}
	

	private boolean checkReady() {
		return mMap != null;
	}

	public void onClearMap() {
		if (!checkReady()) {
			return;
		}
		this.mMap.clear();
	}

	private void addMarkerToMap() {
		ALCUtils.debugLog(LOGID, "addMarkersToMap()");
		// Clearing first means repeated calls leave a single marker on the map.
		onClearMap();
		try{
			// NaN coordinates mean no marker and no camera move.
			if(Double.isNaN(mRestaurant.getLatitude()) || Double.isNaN(mRestaurant.getLongitude()) ){
				return;
			}
			
			// Only the longitude is tested. Double.compare treats 0.0 and -0.0 as different, so a
			// longitude of exactly 0.0 skips the marker while -0.0 adds one.
			if(Double.compare(0, mRestaurant.getLongitude()) != 0){
				LatLng latLng = new LatLng(mRestaurant.getLatitude(), mRestaurant.getLongitude());
				// The marker title is the branch's distance text. showInfoWindow opens the title
				// at once, and the camera then animates to the marker at zoom level 12.
				Marker marker = this.mMapView.getMap().addMarker(new MarkerOptions()
					.position(latLng)				
					.title(mRestaurant.getDistanceWithUnit())
					.icon(BitmapDescriptorFactory.fromResource(ALCUtils.getResourceId("drawable", "marker"))));
				marker.showInfoWindow();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		ALCUtils.debugLog(LOGID, "onResume()");
		// MapView must receive each lifecycle call from its host; onResume is forwarded after
		// super.
		this.mMapView.onResume();
		

		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		// The flag is set to true on both resume and pause, and never cleared here.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
		
		// A detail page view is tracked on every resume, not just the first one.
		GAUtils.trackDetailPageView(getArguments().getString("tab_name"), this.mRestaurant.getBranchName());
	}
	
	@Override
	public void onPause() {
		// The map is paused before super.onPause, which reverses the order used in onResume.
		this.mMapView.onPause();
		super.onPause();
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	
	}
	
	@Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mMapView.onLowMemory();
    }

	@Override
	public void onDestroyView() {
		// The MapView is destroyed together with the fragment's view, because a new one is
		// inflated in the next onCreateView.
		this.mMapView.onDestroy();
		super.onDestroyView();

	}
	

}
