package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

/** The sections of the left menu: picture news (ThumbFragment), TitleFragment and ListFragment lists. */
public class MainSectionsTest extends Host {

	@Test
	public void eachSectionPagesOnScrollAndOpensNews() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.lv_left);
		// Indexed by left-menu position; index 0 is never read because the loop starts at 1. A
		// newsId is the sort times 100 plus the record number, so the 12th record of sort 4 is
		// 412.
		int[] sorts = { 0, 4, 5, 11, 6, 7, 12, 18 };
		for (int i = 1; i < 8; i++) {
			// ThumbFragment and ListFragment say it once all is loaded, a TitleFragment stops without a word
			// (a short list that fits asks for more as soon as it shows)
			int toasts = ShadowToast.shownToastCount();
			MainMenuTest.click(menu, i);
			MainMenuTest.settle();
			final ListView list = MainMenuTest.shownList((ViewGroup) main.findViewById(R.id.content));
			// Sorts 7 and 18 hold 4 records and the rest hold 12. A page holds 10, so 12 records
			// need a second page and 4 fit in one.
			final int records = sorts[i] == 7 || sorts[i] == 18 ? 4 : 12;
			assertTrue(waitUntil(() -> list.getCount() == Math.min(records, 10)));
			if (records > 10) {
				MainTabsTest.scrollToEnd(list, records, toasts);
			}
			MainMenuTest.click(list, records - 1);
			assertEquals(sorts[i] * 100 + records, shadowOf(main).getNextStartedActivity().getIntExtra("newsId", 0));
			// Only positions 1, 6 and 7 add the "all loaded" toast.
			MainTabsTest.scrollToEnd(list, records, toasts + (i == 1 || i >= 6 ? 1 : 0));
		}
	}

	/** Picture news (ThumbFragment), police reports (TitleFragment) and window phones (ListFragment). */
	static final int[] ITEMS = { 1, 2, 6 }, SORTS = { 4, 5, 12 };
	/**
	 * ITEMS, SORTS and FIELDS are parallel arrays indexed by k.
	 */
	static final String[] FIELDS = { "thumbFragment", "infoFragment", "telephoneFragment" };

	/** Opens section k and waits for its first page. */
	static ListView open(MainActivity main, int k) {
		MainMenuTest.click((ListView) main.findViewById(R.id.lv_left), ITEMS[k]);
		MainMenuTest.settle();
		ListView list = MainMenuTest.shownList((ViewGroup) main.findViewById(R.id.content));
		assertTrue(waitUntil(() -> list.getCount() == 10));
		return list;
	}

	/** Taps row pos of list and checks the news it opens. */
	static void opens(MainActivity main, ListView list, int pos, int newsId) {
		MainMenuTest.click(list, pos);
		assertEquals(newsId, shadowOf(main).getNextStartedActivity().getIntExtra("newsId", 0));
	}

	@Test
	public void aSectionMadeAgainListsFromItsFirstPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int k = 0; k < 3; k++) {
			ListView list = open(main, k);
			// Row 9 is the last of the first page; selecting it asks for the second page, which
			// brings the count to 12.
			list.setSelection(9);
			assertTrue(waitUntil(() -> list.getCount() == 12));
			Field f = MainActivity.class.getDeclaredField(FIELDS[k]);
			f.setAccessible(true);
			Fragment section = (Fragment) f.get(main);
			if (k == 0) { // the picture news are made again offline first
				NetworkInfo network = HomeTest.connectivity().getActiveNetworkInfo();
				// The network is restored right after, so the second remake can load.
				shadowOf(HomeTest.connectivity()).setActiveNetworkInfo(null);
				HomeTest.remake(main, section);
				assertTrue(main.findViewById(R.id.errMsg).isShown());
				shadowOf(HomeTest.connectivity()).setActiveNetworkInfo(network);
			}
			HomeTest.remake(main, section);
			ListView again = MainMenuTest.shownList((ViewGroup) main.findViewById(R.id.content));
			assertTrue(FIELDS[k], waitUntil(() -> again.getCount() == 10));
			opens(main, again, 0, SORTS[k] * 100 + 1);
		}
	}

	@Test
	public void aPageThatFailedLoadsOnceTheServiceAnswersAgain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Field news = HomeTest.standIn("news");
		for (int k = 0; k < 3; k++) {
			ListView list = open(main, k);
			Object all;
			synchronized (StandInService.class) { // the service fails while the next page is asked for
				all = news.get(null);
				news.set(null, null);
			}
			list.setSelection(9);
			// Waits 1.5 s while the service fails. The result is ignored because the condition
			// only tracks time.
			long end = System.currentTimeMillis() + 1500;
			waitUntil(() -> System.currentTimeMillis() > end);
			synchronized (StandInService.class) {
				news.set(null, all);
			}
			// The failed page added nothing.
			assertEquals(10, list.getCount());
			assertTrue(FIELDS[k], waitUntil(() -> {
				// The last row is selected again on every check, so the page is asked for again
				// until it lands.
				list.setSelection(list.getCount() - 1);
				return list.getCount() == 12;
			}));
			opens(main, list, 11, SORTS[k] * 100 + 12);
		}
	}
}
