/*
 * Starts the splash screen and waits for it to open the home screen. Then it checks the focus
 * pager and the headline, and that each of the four tabs shows its own view.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Host {

	@Test
	public void splashLeadsHomeWithFocusItemsAndFourTabs() {
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Advances the main looper 250 ms at a time until the splash has started its next
		// activity.
		assertTrue(waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return shadowOf(start).peekNextStartedActivity() != null;
		}));
		final HomePageActivity home = next(start, HomePageActivity.class);
		assertTrue(waitUntil(() -> home.findViewById(R.id.ll_items) != null && home.findViewById(R.id.ll_items).isShown()));
		assertEquals(5, ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals("全市公安机关启动夏季治安集中整治行动", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());

		FragmentTabHost tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		int[] shown = { R.id.ll_items, R.id.mColumnHorizontalScrollView, R.id.layout_clwzcx, R.id.lv_userhome };
		// Walking down from the last tab makes every setCurrentTab a real change. Tab 0 is already
		// selected, and TabHost ignores a call that selects the current tab.
		for (int i = 3; i >= 0; i--) {
			tabHost.setCurrentTab(i);
			// Index i pairs each tab with the view it must show.
			final int id = shown[i];
			assertTrue(waitUntil(() -> home.findViewById(id) != null && home.findViewById(id).isShown()));
		}
	}
}
