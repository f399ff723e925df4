/*
 * Loads gallery images from FileCache's gallery directory, downloading through
 * ImageLoader.download when a file is missing. DisplayImage does that work on a background pool
 * and hands the result to the main thread.
 */
package com.belvinor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Gallery images at FileCache.getFilePath(name), each decoded afresh so callers may recycle it. */
public class GalleryImageLoader {

	/**
	 * Two threads, so at most two images load at once and the rest wait in the queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** The context is not kept: files go to FileCache's gallery directory. */
	public GalleryImageLoader(Context context) {
	}

	public void clearCache() {
		ImageLoader.deleteFiles(FileCache.getGalleryDir());
	}

	/** The cached file's bitmap, downloading it first when url is not empty; null on failure. */
	public Bitmap getBitmap(String url, String fileName) {
		File file = new File(FileCache.getFilePath(fileName));
		// An existing file is reused without contacting the URL; an empty url only reads the
		// cache.
		if (!file.exists() && url.length() > 0) {
			ImageLoader.download(url, file);
		}
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void DisplayImage(final String url, final ImageView imageView, final String fileName,
			final SimpleImageLoadingListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url, fileName);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null bitmap, from a failed download or decode, calls onLoadingFailed;
						// the listener must not be null.
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							listener.onLoadingComplete();
						} else {
							listener.onLoadingFailed();
						}
					}
				});
			}
		});
	}
}
