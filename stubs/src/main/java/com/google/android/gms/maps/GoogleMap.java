// Stand-in for Google Maps' GoogleMap: keeps its markers and camera and draws them on its MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final MapView mView;
	final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 1);
	private final UiSettings mUiSettings = new UiSettings();
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnCameraChangeListener mCameraChangeListener;

	/** The camera is reported to its listener after each change, once the view has a size. */
	private final Runnable mReportCamera = new Runnable() {
		@Override
		public void run() {
			if (mCameraChangeListener != null && mView.getWidth() > 0) {
				mCameraChangeListener.onCameraChange(mCamera);
			}
		}
	};

	GoogleMap(MapView view) {
		mView = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public void clear() {
		mMarkers.clear();
		mView.invalidate();
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps to the new camera at once, with no animation; the listener hears of it only on a
		// later pass of the view's message queue.
		mCamera = update.apply(mView.getWidth(), mView.getHeight(), mView.getResources().getDisplayMetrics().density);
		mView.invalidate();
		mView.post(mReportCamera);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
		mView.post(mReportCamera);
	}

	void reportCamera() {
		mReportCamera.run();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	/** The stand-in has no location layer. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/** A tap on a marker whose info window shows clicks the window; otherwise it clicks the marker. */
	void onMarkerTapped(Marker marker) {
		if (marker.isInfoWindowShown()) {
			if (mInfoWindowClickListener != null) {
				mInfoWindowClickListener.onInfoWindowClick(marker);
			}
		} else if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
			for (Marker other : mMarkers) {
				other.hideInfoWindow();
			}
			marker.showInfoWindow();
			mView.invalidate();
		}
	}
}
