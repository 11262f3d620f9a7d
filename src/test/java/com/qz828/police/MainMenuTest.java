/*
 * Drives MainActivity and its sliding menus. Buttons and touches open the left or the right frame,
 * and each left-menu entry swaps in a content section whose list then opens news. An isOpen extra
 * opens the right menu. The first start reports the install to StandInService once and sets up
 * push. settle() moves the main looper's clock on by half a second, so that slides and fragment
 * transactions have finished before any visibility check. With no network, the screen shows the
 * not-connected text and no menus.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import webservice.StandInService;

/** MainActivity started by its intent: its two menus, the left menu's entries, what the first start does. */
public class MainMenuTest extends Host {

	/** Lets the sliding menu finish its slide and the fragment transactions run. */
	static void settle() {
		// idleFor moves the paused looper's clock forward and runs whatever falls due.
		// Host.waitUntil's idle only runs tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The list of the fragment shown in the frame content. */
	static ListView shownList(ViewGroup content) {
		for (int i = 0; i < content.getChildCount(); i++) {
			View section = content.getChildAt(i);
			// Sections stay in the content frame and are hidden when not in use. The first visible
			// one is the current section, and its list is lv_thumb, or lv_list when there is no
			// lv_thumb.
			if (section.getVisibility() == View.VISIBLE) {
				View list = section.findViewById(R.id.lv_thumb);
				return (ListView) (list != null ? list : section.findViewById(R.id.lv_list));
			}
		}
		return null;
	}

	static void click(ListView list, int position) {
		// Passing a real row view, not null, lets a listener that reads the clicked view work.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void touch(View view, int action, float x) {
		// The arguments are downTime, eventTime, action, x, y and metaState. y is fixed at 300, so
		// only x differs between the touches.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, 300, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void menusOpenAndEachEntryShowsItsSection() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View left = main.findViewById(R.id.frame_left), right = main.findViewById(R.id.frame_right);
		assertFalse(left.isShown() || right.isShown());
		ListView menu = (ListView) main.findViewById(R.id.lv_left);
		assertEquals(9, menu.getCount());
		// The index is the menu entry, and the value is the newsId of that section's first
		// article. Index 0 is not used here, because entry 0 returns to the tab bar.
		int[] firstNews = { 0, 401, 501, 1101, 601, 701, 1201, 1801 };
		for (int i = 1; i < 8; i++) {
			main.findViewById(R.id.btn_left).performClick();
			settle();
			assertTrue(left.isShown() && !right.isShown());
			click(menu, i);
			settle();
			assertFalse(left.isShown());
			final ListView list = shownList((ViewGroup) main.findViewById(R.id.content));
			assertTrue(waitUntil(() -> list.getAdapter().getCount() > 0));
			click(list, 0);
			// getNextStartedActivity removes the intent, so each pass of the loop reads only its
			// own section's news.
			assertEquals(firstNews[i], shadowOf(main).getNextStartedActivity().getIntExtra("newsId", 0));
		}
		click(menu, 0);
		settle();
		assertTrue(main.findViewById(R.id.tab_bar).isShown());
		// Entry 8 starts SurveyActivity instead of swapping the section.
		click(menu, 8);
		assertEquals(SurveyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.btn_right).performClick();
		settle();
		assertTrue(right.isShown() && !left.isShown());

		// a tap on the content left visible closes the menu; a drag from the left edge opens the left one
		View sliding = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// A down and an up at x 20 with no movement is a tap on the uncovered content, which
		// closes the open menu.
		touch(sliding, MotionEvent.ACTION_DOWN, 20);
		touch(sliding, MotionEvent.ACTION_UP, 20);
		settle();
		assertFalse(right.isShown());
		// Starting at x 10 is the left edge; the moves to 40 and then 200 make a drag that opens
		// the left menu.
		touch(sliding, MotionEvent.ACTION_DOWN, 10);
		touch(sliding, MotionEvent.ACTION_MOVE, 40);
		touch(sliding, MotionEvent.ACTION_MOVE, 200);
		touch(sliding, MotionEvent.ACTION_UP, 200);
		settle();
		assertTrue(left.isShown());
	}

	@Test
	public void isOpenExtraOpensTheRightMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isOpen", true)).setup().get();
		settle();
		assertTrue(main.findViewById(R.id.frame_right).isShown());
	}

	@Test
	public void firstStartReportsTheInstallOnceAndStartsPushWithTheManifestKey() throws Exception {
		Field key = PushManager.class.getDeclaredField("apiKey");
		key.setAccessible(true);
		// Clearing PushManager's static apiKey lets the later assertion show that the start set it
		// again from the manifest.
		key.set(null, null);
		int before = StandInService.installs.size();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final SharedPreferences user = main.getSharedPreferences("User", Context.MODE_PRIVATE);
		// The firstLaunch preference becoming Android marks the first-start work as done.
		assertTrue(waitUntil(() -> "Android".equals(user.getString("firstLaunch", ""))));
		assertEquals(before + 1, StandInService.installs.size());
		assertEquals("Android", StandInService.installs.get(before).getString("type"));
		assertEquals("YOUR_PUSH_API_KEY", key.get(null));

		// A second start, with firstLaunch already set, must report nothing. The sleep gives a
		// background thread time to send a report if it were going to.
		Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(500);
		assertEquals(before + 1, StandInService.installs.size());
	}

	@Test
	public void rotatingRebuildsTheScreen() {
		// recreate() destroys and rebuilds the activity as a configuration change does, and the
		// menu must come back with nine entries.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		assertEquals(9, ((ListView) main.findViewById(R.id.lv_left)).getCount());
	}

	@Test
	public void offlineStartShowsNotConnectedAndReportsNothing() throws Exception {
		shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int before = StandInService.installs.size();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.not_connect), ((TextView) main.findViewById(R.id.errMsg)).getText().toString());
		// There is no left frame offline, so the menus are never built.
		assertNull(main.findViewById(R.id.frame_left));
		Thread.sleep(500);
		// Even after the wait, no install has been recorded.
		assertEquals(before, StandInService.installs.size());
	}
}
