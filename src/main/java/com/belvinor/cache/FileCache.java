/*
 * Supplies the file names that FileLoader and GalleryImageLoader use for cached replies and
 * images. The name methods return constants or format strings, and the gallery directory is
 * created on demand under the app's cache dir.
 */
package com.belvinor.cache;

import com.belvinor.util.ALCUtils;

import java.io.File;

/** Names of the JSON cache files (the menu ones contain "menu") and of the gallery image files. */
public class FileCache {

	public static String ABOUTUS_JSON() {
		return "aboutus.json";
	}

	public static String NOTIFICATION_JSON() {
		return "notifications.json";
	}

	public static String BANNERS_JSON() {
		return "banners.json";
	}

	public static String BRANCHES_JSON() {
		return "branches.json";
	}

	public static String CONTACTS_JSON() {
		return "contacts.json";
	}

	public static String EVENT_JSON() {
		return "events.json";
	}

	public static String FREESTYLE_JSON() {
		return "freestyle.json";
	}

	public static String LINKS_JSON() {
		return "links.json";
	}

	public static String PROMOTION_JSON() {
		return "promotions.json";
	}

	public static String RSS_JSON() {
		return "rss.json";
	}

	public static String MENU_JSON() {
		return "menu.json";
	}

	public static String DIRECTORY_JSON() {
		return "menu_directory.json";
	}

	/** Format with the category id. */
	public static String SUB_DIRECTORY_JSON() {
		// String.format with category "12" gives "menu_sub_12.json".
		return "menu_sub_%s.json";
	}

	/** Format with the category id; the Menu tab's own, as its category ids may equal the Directory's. */
	public static String SUB_MENU_JSON() {
		return "menu_submenu_%s.json";
	}

	public static String LOGIN_RESTID() {
		return "login_restid.json";
	}

	/** A file name made from the URL; the same URL always gives the same name. */
	public static String createFileName(String url) {
		// Hex hash plus length: "a" has hash 97, giving "61_1", and "ab" has hash 3105, giving
		// "c21_2"; equal hash and length give equal names.
		return Integer.toHexString(url.hashCode()) + "_" + url.length();
	}

	public static String createRssFileName(String url) {
		return createFileName(url);
	}

	/** Where GalleryImageLoader keeps the named file. */
	public static String getFilePath(String name) {
		return new File(getGalleryDir(), name).getAbsolutePath();
	}

	static File getGalleryDir() {
		// Made on each call, so writers never meet a missing directory; being under getCacheDir,
		// the system may delete it when storage runs low.
		File dir = new File(ALCUtils.getContext().getCacheDir(), "gallery");
		dir.mkdirs();
		return dir;
	}
}
