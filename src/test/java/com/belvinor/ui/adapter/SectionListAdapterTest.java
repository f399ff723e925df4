package com.belvinor.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SectionListAdapterTest {

	private static SubMenu row(String category, String title) {
		SubMenu subMenu = new SubMenu();
		subMenu.setCategoryTitle(category);
		subMenu.setTitle(title);
		return subMenu;
	}

	/** MenuFragment's single-tier path: two untitled dummy rows, then rows appended and notified. */
	@Test
	public void headerGoesBeforeEachNewCategoryButNotBeforeTheDummyRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<MultiTierMenu> rows = new ArrayList<MultiTierMenu>();
		rows.add(row("", ""));
		rows.add(row("", ""));
		MenuAdapter menuAdapter = new MenuAdapter(activity);
		menuAdapter.setAdapterType(MenuAdapter.MenuAdapterType.SINGLETIER);
		menuAdapter.setListData(rows, null);
		SectionListAdapter adapter = new SectionListAdapter(activity.getLayoutInflater(), menuAdapter);

		rows.add(row("Drinks", "Tea"));
		rows.add(row("Drinks", "Coffee"));
		rows.add(row("Cakes", "Scone"));
		adapter.notifyDataSetChanged();

		assertEquals(7, adapter.getCount());
		assertEquals("Drinks", adapter.getItem(2));
		assertEquals("Coffee", ((SubMenu) adapter.getItem(4)).getTitle());
		assertEquals("Cakes", adapter.getItem(5));
		assertFalse(adapter.isEnabled(5));
		assertEquals(menuAdapter.getViewTypeCount(), adapter.getItemViewType(5));
	}
}
