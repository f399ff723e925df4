/*
 * Process-wide singleton that maps a file name to a cache file, downloads the file when it is
 * missing and decodes it. This runs either on the caller's thread (getBitmap, getBitmapLoacation)
 * or on a three-thread pool, with the result delivered on the activity's UI thread (DisplayImage).
 * It also copies files to an external "share" folder, empties its folders and inserts photos into
 * the device gallery.
 */
package com.belvinor.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.belvinor.util.ALCUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads images into a file cache under the caller's file names, by prefix in the DIR_ folders. */
public class ImageLoader {

	private static final String LOGID = ImageLoader.class.getSimpleName();
	public static final String DIR_RSS = "rss_";
	public static final String DIR_ARTICLES = "article";
	public static final String DIR_GUESTBOOK = "guestbook";
	public static final String DIR_FREESTYLE_M = "freestyleM";
	public static final String DIR_FREESTYLE_G = "freestyleG";
	/**
	 * Checked in this order by getFile; a name that starts with none of them goes straight into
	 * the images folder.
	 */
	private static final String[] DIRS = { DIR_RSS, DIR_ARTICLES, DIR_GUESTBOOK, DIR_FREESTYLE_M, DIR_FREESTYLE_G };

	private static ImageLoader instance;
	private final Context mContext;
	private final File mCacheDir;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Shared by every caller of the singleton, so setting it affects all later DisplayImage calls.
	 */
	private int mStubId = -1;

	private ImageLoader(Context context) {
		mContext = context;
		mCacheDir = new File(context.getCacheDir(), "images");
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			// Needs ALCUtils.init to have run, as BelviNorApplication does in onCreate.
			instance = new ImageLoader(ALCUtils.getContext());
		}
		return instance;
	}

	/** The drawable shown while loading; -1 for none. */
	public void setDefualtStub(int resId) {
		mStubId = resId;
	}

	private File getFile(String fileName) {
		// For example "rss_12.png" maps to images/rss_/rss_12.png, "article5" to
		// images/article/article5, and "logo.png" to images/logo.png.
		File dir = mCacheDir;
		for (String sub : DIRS) {
			if (fileName.startsWith(sub)) {
				dir = new File(mCacheDir, sub);
				break;
			}
		}
		dir.mkdirs();
		return new File(dir, fileName);
	}

	public boolean isFileExits(String fileName) {
		return getFile(fileName).exists();
	}

	/** Shows the cached or downloaded image, but only while the view's tag still equals fileName. */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView,
			final String fileName, final SimpleImageLoadingListener listener) {
		// The stub is set at once on the calling thread, which must therefore be the UI thread.
		if (mStubId != -1) {
			imageView.setImageResource(mStubId);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(fileName, url);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rows are recycled: if the view's tag no longer equals fileName, the
						// result belongs to an older request, so neither the view nor the listener
						// is touched.
						if (!fileName.equals(imageView.getTag())) {
							return;
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							listener.onLoadingComplete(bitmap);
						} else {
							listener.onLoadingFailed();
						}
					}
				});
			}
		});
	}

	/** The cached file's bitmap, downloading it first if needed; null on failure. */
	public Bitmap getBitmap(String fileName, String url) {
		// Argument order is (fileName, url), the reverse of getBitmapLoacation.
		String path = getBitmapLoacation(url, fileName);
		return path.length() > 0 ? BitmapFactory.decodeFile(path) : null;
	}

	/** Plain path of the cached file, downloading it first when url is not empty; "" if absent. */
	public String getBitmapLoacation(String url, String fileName) {
		File file = getFile(fileName);
		// A null or empty url only checks the cache.
		if (!file.exists() && url != null && url.length() > 0) {
			download(url, file);
		}
		return file.exists() ? file.getAbsolutePath() : "";
	}

	/** Saves the URL's body to the file; a failed download leaves no file. */
	static void download(String url, File file) {
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
			part.renameTo(file);
		} catch (Exception e) {
			ALCUtils.debugLog(LOGID, "download failed " + url + ": " + e);
			// Removes any partial file so the next call tries again.
			part.delete();
		}
	}

	private File getShareDir() {
		return new File(mContext.getExternalFilesDir(null), "share");
	}

	/** Copies the file to external storage for mail attachments; "" on failure. */
	public String moveFileToSDCard(String path) {
		try {
			File source = new File(path);
			File dir = getShareDir();
			dir.mkdirs();
			// Keeps the source's name, so a later copy with the same name replaces the earlier
			// one.
			File copy = new File(dir, source.getName());
			FileLoader.write(copy, FileLoader.read(source));
			return copy.getAbsolutePath();
		} catch (Exception e) {
			return "";
		}
	}

	public void clearSDCardFiles() {
		deleteFiles(getShareDir());
	}

	public void clearCacheFromSpecifiedDirectory(String dir) {
		deleteFiles(new File(mCacheDir, dir));
	}

	public void clearCompleteCacheDirectory() {
		// Subfolders are emptied first because File.delete removes a directory only when it is
		// empty; the top-level pass can then delete them.
		for (String sub : DIRS) {
			clearCacheFromSpecifiedDirectory(sub);
		}
		deleteFiles(mCacheDir);
	}

	static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing folder, and nothing is done then.
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public boolean savePhotoToDeviceGallery(String filePath, String title) {
		try {
			// insertImage returns the new image's URI as a string, or null on failure; exceptions
			// such as a missing file also give false.
			return MediaStore.Images.Media.insertImage(mContext.getContentResolver(), filePath, title, title) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
