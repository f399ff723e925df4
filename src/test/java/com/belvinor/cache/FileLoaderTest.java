/*
 * Checks that reading an event JSON cache file that was never written yields null, and that text
 * cached with cacheJSONResponseAsFile is read back unchanged.
 */
package com.belvinor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {

	@Test
	public void missingCacheFileIsNull() {
		assertNull(FileLoader.getCacheJSONResponseFileAsString(FileCache.EVENT_JSON()));
		FileLoader.cacheJSONResponseAsFile("{\"version\":\"1\"}", FileCache.EVENT_JSON());
		assertEquals("{\"version\":\"1\"}", FileLoader.getCacheJSONResponseFileAsString(FileCache.EVENT_JSON()));
	}
}
