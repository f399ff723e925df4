/*
 * Checks ALCUtils.validateTabType: before any theme is set it rejects every type. After a parsed
 * theme with Event and Menu tabs is set, it accepts "event" regardless of case and rejects
 * "Coupon", which the theme lacks.
 */
package com.belvinor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvinor.GlobalVariables;
import com.belvinor.parse.JSONResponseParseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALCUtilsTest {

	@Test
	public void validateTabTypeAcceptsOnlyTabsOfTheTheme() {
		assertFalse(ALCUtils.validateTabType("Event"));
		GlobalVariables.getInstance().setThemeInfo(new JSONResponseParseHandler(null)
				.parseThemeInfoResponse("{\"account_state\":1,\"tabs\":[{\"type\":\"Event\"},{\"type\":\"Menu\"}]}"));
		assertTrue(ALCUtils.validateTabType("event"));
		assertFalse(ALCUtils.validateTabType("Coupon"));
	}
}
