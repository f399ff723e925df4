package com.belvinor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run in tests: Robolectric's own shadow puts tab indicators outside the TabWidget. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
