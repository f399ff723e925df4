/*
 * Both loaders call onLoadingFailed when no bitmap results, and call one of the onLoadingComplete
 * overloads after setting the bitmap on the view.
 */
package com.belvinor.cache;

import android.graphics.Bitmap;

/** Image load callbacks, called on the UI thread; each does nothing unless overridden. */
public class SimpleImageLoadingListener {

	/** ImageLoader: the bitmap is shown. */
	public void onLoadingComplete(Bitmap loadedImage) {
	}

	/** GalleryImageLoader: the bitmap is shown. */
	public void onLoadingComplete() {
	}

	public void onLoadingFailed() {
	}
}
