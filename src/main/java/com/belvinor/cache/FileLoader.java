/*
 * Stores and reads cached server replies as UTF-8 text files in a "json" folder of the app's files
 * dir. The favourites list is kept as one file of bytes produced by Android's Parcel. read and
 * write are the shared byte helpers, which ImageLoader also uses to copy files. Every favourites
 * query reads and unmarshals the whole file again, so nothing is held in memory between calls.
 */
package com.belvinor.cache;

import android.content.Context;
import android.os.Parcel;

import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.SubMenu;
import com.belvinor.util.ALCUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Text cache files in the app's files dir, and the favourites as a marshalled SubMenu list. */
public class FileLoader {

	private static final String LOGID = FileLoader.class.getSimpleName();
	private static final String FAVORITES_FILE = "favorites.dat";

	private static File getCacheDir() {
		// Under getFilesDir rather than the cache dir, so the system does not clear these replies;
		// mkdirs on every call means callers never create the folder.
		File dir = new File(ALCUtils.getContext().getFilesDir(), "json");
		dir.mkdirs();
		return dir;
	}

	/** Writes the text under the name, replacing what was there. */
	public static void cacheJSONResponseAsFile(String content, String fileName) {
		try {
			write(new File(getCacheDir(), fileName), content.getBytes("UTF-8"));
		} catch (IOException e) {
			// A failed write is only logged; the caller gets no signal.
			ALCUtils.debugLog(LOGID, "cache failed: " + e);
		}
	}

	/** The cached text, or null when there is no such file. */
	public static String getCacheJSONResponseFileAsString(String fileName) {
		File file = new File(getCacheDir(), fileName);
		// Null rather than "" lets callers tell a missing cache from an empty one.
		if (!file.exists()) {
			return null;
		}
		try {
			return new String(read(file), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** A file:// URL of the cached file, for WebView.loadUrl. */
	public static String getFilePath(String fileName) {
		return "file://" + new File(getCacheDir(), fileName).getAbsolutePath();
	}

	public static void deleteCacheJSONFile(String fileName) {
		new File(getCacheDir(), fileName).delete();
	}

	public static void deleteCacheJSONHasFileNameStr(String part) {
		// Plain substring match, so "menu" removes "menu.json", "menu_directory.json" and
		// "menu_sub_12.json" alike.
		for (File file : getCacheDir().listFiles()) {
			if (file.getName().contains(part)) {
				file.delete();
			}
		}
	}

	public static void clearJSONFileCache() {
		for (File file : getCacheDir().listFiles()) {
			file.delete();
		}
	}

	/** Deletes a file the Parse SDK kept in its "Parse" dir. */
	public static void deleteParseLegacyDiskObject(Context context, String name) {
		new File(context.getDir("Parse", Context.MODE_PRIVATE), name).delete();
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<MultiTierMenu> getFavorites() {
		// Any read or unmarshal failure is logged and leaves the list empty, so an unreadable file
		// counts as no favourites.
		ArrayList<MultiTierMenu> list = new ArrayList<MultiTierMenu>();
		File file = new File(ALCUtils.getContext().getFilesDir(), FAVORITES_FILE);
		if (file.exists()) {
			Parcel parcel = Parcel.obtain();
			try {
				byte[] bytes = read(file);
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the position at the end of the data; without rewinding,
				// readList would find nothing.
				parcel.setDataPosition(0);
				// SubMenu's class loader lets readList recreate the stored items.
				parcel.readList(list, SubMenu.class.getClassLoader());
			} catch (Exception e) {
				ALCUtils.debugLog(LOGID, "favorites unreadable: " + e);
			} finally {
				parcel.recycle();
			}
		}
		return list;
	}

	public static void saveToFavorites(ArrayList<MultiTierMenu> favorites) {
		// The whole list replaces the file each time; writeList writes each item as a value, so
		// each must be a type Parcel can write.
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeList(favorites);
			write(new File(ALCUtils.getContext().getFilesDir(), FAVORITES_FILE), parcel.marshall());
		} catch (IOException e) {
			ALCUtils.debugLog(LOGID, "favorites not saved: " + e);
		} finally {
			parcel.recycle();
		}
	}

	public static boolean isMenuInFavorites(String menuId) {
		// Reads the file afresh on each call; only SubMenu entries are compared, by menu id.
		for (MultiTierMenu item : getFavorites()) {
			if (item instanceof SubMenu && menuId.equals(((SubMenu) item).getMenuID())) {
				return true;
			}
		}
		return false;
	}

	public static int getFavoritesCount() {
		return getFavorites().size();
	}

	static byte[] read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			int n = 0;
			while (n < bytes.length) {
				n += in.read(bytes, n, bytes.length - n);
			}
			return bytes;
		} finally {
			in.close();
		}
	}

	static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
