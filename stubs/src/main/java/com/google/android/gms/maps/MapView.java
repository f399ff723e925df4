// Stand-in for Google Maps' MapView: no tiles; draws its GoogleMap's markers as dots around the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
	private GoogleMap mMap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	/** As with the real view, getMap returns null until onCreate has been forwarded. */
	public void onCreate(Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
	}

	public GoogleMap getMap() {
		return mMap;
	}

	/**
	 * These lifecycle calls do nothing here; the real view needs them forwarded to load, pause and
	 * release the map.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMap != null) {
			mMap.reportCamera();
		}
	}

	/** Equirectangular: a 256 dp world at zoom 0, centred on the camera target. */
	private float[] toScreen(LatLng p) {
		double scale = 256 * Math.pow(2, mMap.mCamera.zoom) * getResources().getDisplayMetrics().density / 360;
		return new float[] { (float) (getWidth() / 2 + (p.longitude - mMap.mCamera.target.longitude) * scale),
				(float) (getHeight() / 2 - (p.latitude - mMap.mCamera.target.latitude) * scale) };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap == null) {
			return;
		}
		float r = 6 * getResources().getDisplayMetrics().density;
		for (Marker marker : mMap.mMarkers) {
			float[] xy = toScreen(marker.getPosition());
			mPaint.setColor(Color.RED);
			canvas.drawCircle(xy[0], xy[1], r, mPaint);
			if (marker.isInfoWindowShown() && marker.getTitle() != null) {
				mPaint.setColor(Color.BLACK);
				canvas.drawText(marker.getTitle(), xy[0] + r, xy[1] - r, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a tap on a marker is handled; unlike the real map, there is no panning or zooming
		// by gesture.
		if (mMap != null && event.getAction() == MotionEvent.ACTION_UP) {
			float slop = 24 * getResources().getDisplayMetrics().density;
			for (Marker marker : mMap.mMarkers) {
				float[] xy = toScreen(marker.getPosition());
				if (Math.abs(xy[0] - event.getX()) < slop && Math.abs(xy[1] - event.getY()) < slop) {
					mMap.onMarkerTapped(marker);
					break;
				}
			}
		}
		return true;
	}
}
