package com.belvinor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Root of a banner page; the banner pager scales it about its centre as pages slide. */
public class PageLinearLayout extends LinearLayout {
	public PageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScaleBoth(float scale) {
		setScaleX(scale);
		setScaleY(scale);
	}
}
