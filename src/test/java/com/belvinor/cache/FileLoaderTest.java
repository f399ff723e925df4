package com.belvinor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {

	@Test
	public void missingCacheFileIsNull() {
		assertNull(FileLoader.getCacheJSONResponseFileAsString(FileCache.EVENT_JSON()));
		FileLoader.cacheJSONResponseAsFile("{\"version\":\"1\"}", FileCache.EVENT_JSON());
		assertEquals("{\"version\":\"1\"}", FileLoader.getCacheJSONResponseFileAsString(FileCache.EVENT_JSON()));
	}

	@Test
	public void keepsFavorites() {
		SubMenu menu = new SubMenu();
		menu.setMenuID("42");
		menu.setTitle("Soup");
		ArrayList<MultiTierMenu> favorites = FileLoader.getFavorites();
		favorites.add(menu);
		FileLoader.saveToFavorites(favorites);

		assertTrue(FileLoader.isMenuInFavorites("42"));
		assertFalse(FileLoader.isMenuInFavorites("43"));
		assertEquals("Soup", ((SubMenu) FileLoader.getFavorites().get(0)).getTitle());
	}
}
