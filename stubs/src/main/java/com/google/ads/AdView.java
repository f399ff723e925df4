// Stand-in for AdMob's AdView (legacy com.google.ads SDK): an empty view that shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Loads nothing: the stand-in makes no ad request. */
	public void loadAd(AdRequest request) {
	}
}
