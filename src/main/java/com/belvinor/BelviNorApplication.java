package com.belvinor;

import android.app.Application;

import com.belvinor.util.ALCUtils;

/**
 * Sets up the shared state once for every entry point: GlobalVariables and the application
 * context that ALCUtils (and through it FileLoader, FileCache and ImageLoader) keeps.
 */
public class BelviNorApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ALCUtils.init(this);
		GlobalVariables.createInstance();
	}
}
