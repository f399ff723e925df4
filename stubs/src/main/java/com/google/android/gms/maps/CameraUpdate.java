// Stand-in for Google Maps' CameraUpdate: a centre and zoom, or bounds to fit with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** Bounds get the highest zoom (256 dp world at zoom 0) that fits them in width x height px. */
	CameraPosition apply(int width, int height, float density) {
		if (bounds == null) {
			return new CameraPosition(target, zoom);
		}
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		double span = Math.max(Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude), 1e-6);
		// A view not yet laid out still gets a zoom here, from a room of 1 px; the real map throws
		// for newLatLngBounds before layout.
		double room = Math.max(Math.min(width, height) - 2 * padding, 1) / density;
		float fit = (float) Math.min(21, Math.log(room * 360 / (256 * span)) / Math.log(2));
		return new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), fit);
	}
}
