/*
 * Runs once per process before any activity or service, giving ALCUtils this context first and
 * then creating the GlobalVariables instance.
 */
package com.belvinor;

import android.app.Application;

import com.belvinor.util.ALCUtils;

/** Sets up GlobalVariables and the application context of ALCUtils once for every entry point. */
public class BelviNorApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ALCUtils.init(this);
		GlobalVariables.createInstance();
	}
}
