/*
 * Shows a MapView with one marker and its info window, under a header title taken from the intent.
 * For the "Links" type, the address string is geocoded on a background thread and the marker is
 * placed back on the UI thread. For other types, the intent's latitude and longitude are used
 * directly. The overrides forward the activity lifecycle to the MapView, as it requires.
 */
package com.belvinor.ui;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;

import com.belvinor.util.ALCUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

/** A map with one marker for an event, a directory item or a link (whose address is geocoded). */
public class BasicMapActivity extends Activity {
	private static final String LOGID = BasicMapActivity.class.getSimpleName();

	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ALCUtils.getResourceId("layout", "activity_basic_map"));

		final String title = getIntent().getStringExtra("title");
		final String address = getIntent().getStringExtra("address");
		((TextView) findViewById(ALCUtils.getResourceId("id", "header_text"))).setText(title);

		mMapView = (MapView) findViewById(ALCUtils.getResourceId("id", "mapview"));
		// Must be forwarded before showMarker calls getMap.
		mMapView.onCreate(savedInstanceState);

		if ("Links".equals(getIntent().getStringExtra("type"))) {
			// The look-up may take long, so it runs off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						List<Address> found = new Geocoder(BasicMapActivity.this).getFromLocationName(address, 1);
						// With no match the map shows no marker; the search asks for one match at
						// most.
						if (found != null && found.size() > 0) {
							final LatLng latLng = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
							// Map calls must run on the UI thread, hence the hand-back.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showMarker(latLng, title, address);
								}
							});
						}
					} catch (IOException e) {
						ALCUtils.debugLog(LOGID, "Geocoding failed: " + e.getMessage());
					}
				}
			}).start();
		} else {
			// Missing extras default to 0, which puts the marker at latitude 0, longitude 0.
			showMarker(new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0)), title, address);
		}
	}

	private void showMarker(LatLng latLng, String title, String address) {
		GoogleMap map = mMapView.getMap();
		// getMap can return null when the map is not ready, and then nothing is drawn.
		if (map != null) {
			map.addMarker(new MarkerOptions().position(latLng).title(title).snippet(address)
					.icon(BitmapDescriptorFactory.fromResource(ALCUtils.getResourceId("drawable", "marker"))))
					.showInfoWindow();
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		// Pause and destroy are forwarded before the superclass call and resume after it, keeping
		// the MapView inside the activity's active span.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}
}
