/*
 * Tests the home screen of MainActivity. The carousel and picture-news list are checked, including
 * how they behave when remade. The info and announce tabs are paged by scrolling, and the ask
 * tab's list and query form are tested. Paging is driven by selecting a list's last row. Toast
 * counts tell whether the "all loaded" message appeared: callers pass the absolute count they
 * expect, not a delta. scrollToEnd is also used by MainSectionsTest. The last test hosts
 * TabIndexAnnounceFragment alone in a bare FragmentActivity to check recreation and teardown
 * during a load.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.fragment.TabIndexAnnounceFragment;
import com.qz828.model.NewsListModel;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home of MainActivity (TabIndexFragment) and its four tabs. */
public class MainTabsTest extends Host {

	/** Scrolls list to its end and waits until it holds count rows and toasts were shown, the last one saying all is loaded. */
	static void scrollToEnd(final ListView list, final int count, final int toasts) {
		// Selecting the last row is what makes these lists ask for their next page.
		list.setSelection(list.getCount() - 1);
		// Both conditions must hold in the same check. Callers pass the current toast count plus
		// one when the end message must appear, or the current count when the list must stay
		// silent.
		assertTrue(waitUntil(() -> {
			MainMenuTest.settle();
			return list.getCount() == count && ShadowToast.shownToastCount() == toasts;
		}));
		// With zero expected toasts there is no message to check, so the text is compared only
		// when at least one toast is expected.
		if (toasts > 0) {
			assertEquals("已经是全部数据了！", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void homeTabShowsCarouselAndPictureNewsPagingOnScroll() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.lv_focusList);
		assertTrue(waitUntil(() -> list.getCount() == 13)); // the carousel and the 12 picture news
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// The carousel holds five pages; page 2's title is read from the shared tv_title view.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertEquals("特警支队举行反恐处突实战演练", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		MainMenuTest.click(list, 1);
		// Row 0 is the carousel, so row 1 is the first picture news: sort 4 × 100 + 1 = 401.
		assertEquals(401, shadowOf(main).getNextStartedActivity().getIntExtra("newsId", 0));
		// All 12 news items already fit, so scrolling adds no rows and must show exactly one more
		// toast.
		scrollToEnd(list, 13, ShadowToast.shownToastCount() + 1);
	}

	@Test
	public void homeTabListsThePictureNewsWithoutFocusItems() throws Exception {
		HomeTest.withoutFocus(() -> {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = (ListView) main.findViewById(R.id.lv_focusList);
			assertTrue(waitUntil(() -> list.getCount() == 13)); // the empty carousel and the 12 picture news
			MainMenuTest.click(list, 1);
			assertEquals(401, shadowOf(main).getNextStartedActivity().getIntExtra("newsId", 0));
		});
	}

	@Test
	public void homeTabMadeAgainListsFromTheFirstPageAndStopsTheOldCarouselTimer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitUntil(() -> ((ListView) main.findViewById(R.id.lv_focusList)).getCount() == 13));
		Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
		// The fragment's private timer is read by reflection so it can be checked after the
		// fragment is remade.
		Field timer = home.getClass().getDeclaredField("timer");
		timer.setAccessible(true);
		Timer old = (Timer) timer.get(home);
		HomeTest.remake(main, home);
		ListView list = (ListView) main.findViewById(R.id.lv_focusList);
		assertTrue(waitUntil(() -> list.getCount() == 13));
		MainMenuTest.click(list, 1);
		assertEquals(401, shadowOf(main).getNextStartedActivity().getIntExtra("newsId", 0));
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled.
		// Reaching fail means the first view's timer was never cancelled.
		try {
			old.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			fail("the first view's timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void infoAnnounceAndAskTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
		// The news id is sort × 100 + row + 1, e.g. tab 2, row 11 gives 11 × 100 + 12 = 1112.
		int[] sorts = { 5, 11 };
		for (int t = 1; t <= 2; t++) {
			tabs.getChildAt(t).performClick();
			MainMenuTest.settle();
			assertTrue(tabs.getChildAt(t).isSelected());
			final ListView list = MainMenuTest.shownList((ViewGroup) main.findViewById(R.id.tab_content));
			assertTrue(waitUntil(() -> list.getCount() == 10));
			scrollToEnd(list, 12, ShadowToast.shownToastCount());
			MainMenuTest.click(list, 11);
			Intent news = shadowOf(main).getNextStartedActivity();
			assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
			assertEquals(sorts[t - 1] * 100 + 12, news.getIntExtra("newsId", 0));
			scrollToEnd(list, 12, ShadowToast.shownToastCount() + 1);
		}

		tabs.getChildAt(3).performClick();
		MainMenuTest.settle();
		final ListView asks = (ListView) main.findViewById(R.id.lv_asklist);
		assertTrue(waitUntil(() -> asks.getCount() > 0));
		MainMenuTest.click(asks, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(AnswerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("typeId", 0));

		// The query button checks the number first, then the password. A number beyond int range
		// (99999999999 > 2147483647) is rejected with the same prompt as an empty number. Only a
		// valid pair opens AnswerEvaluateActivity.
		View query = main.findViewById(R.id.btn_query);
		query.performClick();
		assertEquals("请输入查询编号！", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.et_number)).setText("1");
		query.performClick();
		assertEquals("请输入查询密码！", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.et_password)).setText("1111");
		((EditText) main.findViewById(R.id.et_number)).setText("99999999999"); // beyond int
		query.performClick();
		assertEquals("请输入查询编号！", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.et_number)).setText("1");
		query.performClick();
		Intent evaluate = shadowOf(main).getNextStartedActivity();
		assertEquals(AnswerEvaluateActivity.class.getName(), evaluate.getComponent().getClassName());
		assertEquals(1, evaluate.getIntExtra("answerId", 0));
		assertEquals("1111", evaluate.getStringExtra("password"));
	}

	@Test
	public void announceListKeepsItsSortWhenRecreatedAndIsQuietWhenLeftDuringItsLastLoad() {
		// The fragment is hosted in a bare FragmentActivity so only it is tested. Its sort, 5, is
		// given only through the constructor.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TabIndexAnnounceFragment(5)).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		// After recreation the first item must still be 501 = 5 × 100 + 1, so the sort survives
		// the rebuild.
		host.recreate(); // as the system does on rotation
		final ListView list = (ListView) host.get().findViewById(R.id.lv_list);
		assertTrue(waitUntil(() -> list.getCount() == 10));
		assertEquals(501, ((NewsListModel) list.getItemAtPosition(0)).getNewsId());
		int toasts = ShadowToast.shownToastCount();
		scrollToEnd(list, 12, toasts);
		// All 12 rows are already loaded. Selecting the last row still starts one more load, and
		// idling the main looper runs its posted start so the loading view is visible.
		list.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		final View loading = host.get().findViewById(R.id.list_loading);
		assertEquals(View.VISIBLE, loading.getVisibility()); // the last load, in its pause
		// The host is destroyed mid-load. The loading view must still end GONE, and no "all
		// loaded" toast may appear afterwards.
		host.pause().stop().destroy();
		assertTrue(waitUntil(() -> loading.getVisibility() == View.GONE));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
