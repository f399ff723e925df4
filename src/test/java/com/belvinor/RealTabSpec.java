package com.belvinor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run in tests (see RealTabHost). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
