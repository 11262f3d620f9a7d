/*
 * Checks the home tab of HomePageActivity and the news screens, using Robolectric shadows to
 * control connectivity and toasts. home() builds the activity and waits until its tiles are shown.
 * To change what the service returns, withoutFocus swaps a static StandInService field by
 * reflection, holds the class lock while doing so, and restores the field in finally. shows()
 * recognises a loaded picture by comparing one pixel with a colour made from the picture's name.
 * same() recognises a drawable by the resource id it was created from. Most tests end by
 * destroying their controller, which the carousel test notes also stops its timer.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

/** The home tab's carousel and tiles, and the news screens without a network. */
public class HomeTest extends Host {

	/** Whether d shows the stand-in's picture of that name (it paints each in one colour from the name). */
	static boolean shows(Drawable d, String picture) {
		// The expected colour keeps seven bits of each channel from the name's hash, ORs in fixed
		// bits so that no channel can be zero, and sets full alpha. Pixel (2,2) is read because
		// the picture is painted in a single colour.
		return ((BitmapDrawable) d).getBitmap().getPixel(2, 2) == (0xff000000 | picture.hashCode() & 0x7f7f7f | 0x406080);
	}

	/** Whether d was loaded from the drawable resource res. */
	static boolean same(Drawable d, int res) {
		// getCreatedFromResId is the shadow's record of the resource the drawable was inflated
		// from, so no pixels need to be compared.
		return shadowOf(d).getCreatedFromResId() == res;
	}

	/**
	 * Checks the i-th indicator ImageView in the dots row against a drawable resource, such as
	 * focused versus normal.
	 */
	static boolean dot(ViewGroup dots, int i, int res) {
		return same(((ImageView) dots.getChildAt(i)).getDrawable(), res);
	}

	static ActivityController<HomePageActivity> home() {
		ActivityController<HomePageActivity> c = Robolectric.buildActivity(HomePageActivity.class).setup();
		assertTrue(waitUntil(() -> c.get().findViewById(R.id.ll_items).isShown()));
		return c;
	}

	/** Makes f's view again, as a tab host or a pager does: f is detached and attached. */
	static void remake(FragmentActivity a, Fragment f) {
		FragmentManager fm = a.getSupportFragmentManager();
		// Executing after each commit makes the detach destroy the view before the attach creates
		// it again, instead of both waiting for a later looper pass.
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The stand-in's field of that name, to make it answer otherwise for a while. */
	static Field standIn(String name) throws Exception {
		Field f = StandInService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Runs r while the stand-in has no focus items. */
	static void withoutFocus(Runnable r) throws Exception {
		// seed is static, so it is read with a null instance. The focus array is swapped while
		// holding the class lock, the same lock the late-answer test holds to keep the service's
		// answer back.
		JSONObject seed = (JSONObject) standIn("seed").get(null);
		JSONArray focus;
		synchronized (StandInService.class) {
			focus = seed.getJSONArray("focus");
			seed.put("focus", new JSONArray());
		}
		try {
			r.run();
		} finally {
			synchronized (StandInService.class) {
				seed.put("focus", focus);
			}
		}
	}

	@Test
	public void homeTabMadeAgainOnlineAfterAnOfflineStartShowsItsTiles() {
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		// The current network info is kept in network, then cleared, so that the app starts with
		// no connection.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		ActivityController<HomePageActivity> c = Robolectric.buildActivity(HomePageActivity.class).setup();
		HomePageActivity home = c.get();
		assertTrue(home.findViewById(R.id.errMsg).isShown());
		shadowOf(connectivity()).setActiveNetworkInfo(network);
		// Reconnecting does not redraw the tab by itself. Remaking the fragment in R.id.up builds
		// its view again, and the tiles are expected to load then.
		remake(home, home.getSupportFragmentManager().findFragmentById(R.id.up));
		assertTrue(waitUntil(() -> home.findViewById(R.id.ll_items) != null && home.findViewById(R.id.ll_items).isShown()));
		c.pause().stop().destroy();
	}

	@Test
	public void withoutFocusItemsTheTilesStillShow() throws Exception {
		withoutFocus(() -> {
			ActivityController<HomePageActivity> c = home();
			// An empty focus array leaves the pager with zero pages; the test checks that home()
			// still finds the tiles shown.
			assertEquals(0, ((ViewPager) c.get().findViewById(R.id.viewpager)).getAdapter().getCount());
			c.pause().stop().destroy();
		});
	}

	@Test
	public void focusItemsArrivingAfterTheHomeScreenClosedBuildNothing() {
		synchronized (StandInService.class) { // the stand-in answers once the screen is gone
			Robolectric.buildActivity(HomePageActivity.class).setup().pause().stop().destroy();
		}
		// There is no assertion. Running the looper for two seconds delivers the late answer after
		// destroy, and the test fails only if handling that answer throws.
		long end = System.currentTimeMillis() + 2000;
		waitUntil(() -> System.currentTimeMillis() > end); // the answer reaches the main looper
	}

	@Test
	public void carouselShowsFocusPicturesDotsFollowTheTimerAndAPageOpensItsArticle() {
		ActivityController<HomePageActivity> c = home();
		HomePageActivity home = c.get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.ll_point);
		TextView title = (TextView) home.findViewById(R.id.tv_title);
		// Five pages and five dots, one for each focus item the service returns by default.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, dots.getChildCount());
		// Pictures load in the background, so this check is retried until the first two pages show
		// f1.png and f2.png.
		assertTrue(waitUntil(() -> shows(((ImageView) pager.getChildAt(0)).getDrawable(), "f1.png")
				&& shows(((ImageView) pager.getChildAt(1)).getDrawable(), "f2.png")));
		assertTrue(dot(dots, 0, R.drawable.dot_focused) && dot(dots, 1, R.drawable.dot_normal));

		assertTrue(waitUntil(() -> pager.getCurrentItem() == 1)); // the timer turns the page after 5 s
		assertEquals("交警支队开展文明交通进校园活动", title.getText().toString());
		assertTrue(dot(dots, 1, R.drawable.dot_focused) && dot(dots, 0, R.drawable.dot_normal));
		// Clicking the page on show starts NewsActivity with that focus item's newsId. next()
		// takes the intent, so the queue is empty for later checks.
		pager.getChildAt(1).performClick(); // the page on show
		assertEquals(402, next(home, NewsActivity.class).getIntent().getIntExtra("newsId", 0));
		// Turning the page by hand updates the title and moves the focused dot from 1 to 3, just
		// as the timer did.
		pager.setCurrentItem(3);
		assertEquals("市公安局举办警营开放日活动", title.getText().toString());
		assertTrue(dot(dots, 3, R.drawable.dot_focused) && dot(dots, 1, R.drawable.dot_normal));
		c.pause().stop().destroy(); // stops the timer
	}

	@Test
	public void tilesOpenTheirScreensAndTheStationTileFollowsTheFavouriteStation() {
		ActivityController<HomePageActivity> c = home();
		HomePageActivity home = c.get();
		int[] tiles = { R.id.layout_look, R.id.layout_search, R.id.layout_ask, R.id.layout_wechat, R.id.layout_microblog };
		Class<?>[] screens = { LookActivity.class, SearchActivity.class, AskActivity.class, WexinActivity.class, LinkActivity.class };
		Intent weibo = null;
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			// getNextStartedActivity removes each intent, so every click is checked only against
			// its own screen. The last one, the microblog tile's intent, stays in weibo for the
			// checks below.
			weibo = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), weibo.getComponent().getClassName());
		}
		assertEquals("官方微博", weibo.getStringExtra("title"));
		assertEquals("http://weibo.com/exampleaccount", weibo.getStringExtra("linkurl"));
		home.findViewById(R.id.layout_dosth).performClick();
		// The dosth tile starts nothing and shows a toast instead.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("即将开放，敬请期待", ShadowToast.getTextOfLatestToast());

		// No favourite station, or "0", opens the selector; a station id opens that station.
		String[] favourites = { null, "0", "101" };
		for (String favpolice : favourites) {
			// commit writes synchronously, so the click that follows reads the new value;
			// putString with null removes the key.
			home.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("favpolice", favpolice).commit();
			home.findViewById(R.id.layout_baseplice).performClick();
			Intent station = shadowOf(home).getNextStartedActivity();
			// Traced through: null and "0" make set false, which gives PcsSelectActivity with no
			// policeid. "101" gives PcsActivity carrying "101".
			boolean set = "101".equals(favpolice);
			assertEquals((set ? PcsActivity.class : PcsSelectActivity.class).getName(), station.getComponent().getClassName());
			assertEquals(set ? "101" : null, station.getStringExtra("policeid"));
		}
		c.pause().stop().destroy();
	}

	@Test
	public void withoutANetworkTheNewsScreensSayNotConnected() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		String notConnected = "网络不可用，请检查网络设置";
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		assertEquals(notConnected, ((TextView) home.findViewById(R.id.errMsg)).getText().toString());
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Switching to the second tab with no network shows the not-connected text as a toast, not
		// in an error view.
		assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(LookActivity.class).setup();
		// Two toasts by now: one from the tab switch and one from LookActivity starting offline.
		// The home screen's message went to errMsg, not to a toast.
		assertEquals(2, ShadowToast.shownToastCount());
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("newsId", 401)).setup().get();
		assertEquals(notConnected, ((TextView) news.findViewById(R.id.errMsg)).getText().toString());
		NewsCommentActivity comments = Robolectric.buildActivity(NewsCommentActivity.class).setup().get();
		assertEquals(notConnected, ((TextView) comments.findViewById(R.id.errMsg)).getText().toString());
		// Offline, LinkActivity finishes straight away, and WexinActivity never puts its list view
		// in place.
		assertTrue(Robolectric.buildActivity(LinkActivity.class).setup().get().isFinishing());
		assertNull(Robolectric.buildActivity(WexinActivity.class).setup().get().findViewById(R.id.lv_thumb));
	}
}
