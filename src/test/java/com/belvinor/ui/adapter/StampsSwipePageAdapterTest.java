package com.belvinor.ui.adapter;

import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.belvinor.ui.AppTestBase;

import org.junit.Test;

import java.util.List;

public class StampsSwipePageAdapterTest extends AppTestBase {
	/** Branch 31 of restaurant 1001 has 3 of its 10 stamps; the card asks for them on its own. */
	@Test
	public void stampCardShowsCollectedOfTotal() throws InterruptedException {
		start("1001");
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Stamp");

		List<String> shown = waitForText(activity, "3 of 10");
		assertTrue(shown.toString(), shown.contains("Get Stamp"));
	}
}
