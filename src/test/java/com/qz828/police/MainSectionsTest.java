package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The sections of the left menu: picture news (ThumbFragment), TitleFragment and ListFragment lists. */
public class MainSectionsTest extends Host {

	@Test
	public void eachSectionPagesOnScrollAndOpensNews() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.lv_left);
		int[] sorts = { 0, 4, 5, 11, 6, 7, 12, 18 };
		for (int i = 1; i < 8; i++) {
			// ThumbFragment and ListFragment say it once all is loaded, a TitleFragment stops without a word
			// (a short list that fits asks for more as soon as it shows)
			int toasts = ShadowToast.shownToastCount();
			MainMenuTest.click(menu, i);
			MainMenuTest.settle();
			final ListView list = MainMenuTest.shownList((ViewGroup) main.findViewById(R.id.content));
			final int records = sorts[i] == 7 || sorts[i] == 18 ? 4 : 12;
			assertTrue(waitUntil(() -> list.getCount() == Math.min(records, 10)));
			if (records > 10) {
				MainTabsTest.scrollToEnd(list, records, toasts);
			}
			MainMenuTest.click(list, records - 1);
			assertEquals(sorts[i] * 100 + records, shadowOf(main).getNextStartedActivity().getIntExtra("newsId", 0));
			MainTabsTest.scrollToEnd(list, records, toasts + (i == 1 || i >= 6 ? 1 : 0));
		}
	}
}
