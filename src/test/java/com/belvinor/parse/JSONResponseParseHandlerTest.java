/*
 * Checks that an HTML page or an error_code reply parses to null instead of throwing. It also
 * checks that isServerAndCacheVersionSame compares the version field of the server reply with that
 * of the cached JSON: 5 against 5 is true and 6 against 5 is false.
 */
package com.belvinor.parse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONResponseParseHandlerTest {
	private final JSONResponseParseHandler handler = new JSONResponseParseHandler(null);

	@Test
	public void badReplyParsesToNullAndSameVersionKeepsTheCache() {
		assertNull(handler.parseEventResponse("<html>500</html>"));
		assertNull(handler.parseMenuResponse("{\"error_code\":\"0\",\"error_message\":\"no rid\"}", false));
		String cache = "{\"version\":\"5\",\"events\":[]}";
		assertTrue(handler.isServerAndCacheVersionSame("{\"version\":\"5\"}", cache));
		assertFalse(handler.isServerAndCacheVersionSame("{\"version\":\"6\"}", cache));
	}
}
