/*
 * Drives the six news channels on a narrow screen through the shared channels routine, once from
 * the home screen's second tab and once from LookActivity, and separately checks a recycled list
 * row. channels works the channel strip, checking its edge shades, selection and colour. Then, for
 * each channel, it checks the shown list's first row and thumbnail, loads a second page and opens
 * an article. shownList and click find and tap rows of whichever list is visible.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.adapter.NewsTitleAdapter;
import com.qz828.common.Configs;
import com.qz828.model.NewsThumbModel;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The six news channels, in the news tab and in LookActivity. */
// Robolectric's legacy graphics measure a character as one pixel, which makes the strip 84 pixels wide: on a
// 70-pixel screen it is wider than the screen, as it is on a phone.
@Config(qualifiers = "w70dp")
public class NewsChannelsTest extends Host {

	/** The list on screen under v, or null. */
	static ListView shownList(View v) {
		// The search is depth-first, and a ListView counts only while it and its ancestors are
		// visible, so hidden channel lists are passed over and the first shown one in child order
		// wins.
		if (v instanceof ListView && v.isShown()) {
			return (ListView) v;
		}
		// The instanceof test sits in the loop condition, so a leaf view skips the loop and yields
		// null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = shownList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** Scrolls row pos of l into view and taps it. */
	static void click(ListView l, int pos) {
		l.setSelection(pos);
		// setSelection only requests the scroll; idling the main looper lays the rows out so a
		// child view for pos exists.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible row: with pos 11 and row 2 first on screen,
		// the tapped child is 9.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
	}

	/**
	 * a must already show the strip and its lists; each channel ends by opening one article, read
	 * off a's started activities.
	 */
	static void channels(Activity a) {
		View screen = a.findViewById(android.R.id.content);
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.mRadioGroup_content);
		View left = a.findViewById(R.id.shade_left);
		View right = a.findViewById(R.id.shade_right);
		assertTrue(waitUntil(() -> right.isShown())); // the strip is wider than the screen
		assertFalse(left.isShown());
		((HorizontalScrollView) a.findViewById(R.id.mColumnHorizontalScrollView)).scrollTo(strip.getWidth(), 0);
		assertTrue(waitUntil(() -> left.isShown() && !right.isShown()));

		String[] names = { "图片新闻", "警务报道", "公安视频", "典型案例", "公告公示", "窗口电话" };
		String[] firsts = { "全市公安机关启动夏季治安集中整治行动", "我市破获一起特大电信诈骗案", "视频：防范电信诈骗知识讲解", "冒充客服退款诈骗案例",
				"关于调整户籍业务办理时间的公告", "户政科办证窗口电话" };
		// Base news id per channel: the first row's picture is named t plus the base, and row n
		// opens base plus n.
		int[] ids = { 401, 501, 601, 3101, 1101, 1201 };
		for (int ch = 0; ch < names.length; ch++) {
			View channel = strip.getChildAt(ch);
			assertEquals(names[ch], ((TextView) channel).getText().toString().trim());
			channel.performClick();
			// The modulo wraps to the neighbour, so for channel 5 it checks that channel 0 lost
			// its selection.
			assertTrue(channel.isSelected() && !strip.getChildAt((ch + 1) % 6).isSelected());
			// getCurrent gives the background's drawable for the present state, which must be a
			// GradientDrawable for the cast to hold.
			assertEquals(0xff1e88e5, ((GradientDrawable) channel.getBackground().getCurrent()).getColor().getDefaultColor()); // blue
			// The list is looked up again on each pass, since switching channels can show a
			// different list; the first page holds 10 rows.
			assertTrue(waitUntil(() -> shownList(screen) != null && shownList(screen).getCount() == 10));
			ListView list = shownList(screen);
			assertEquals(firsts[ch], ((TextView) list.getChildAt(0).findViewById(R.id.thumb_title)).getText().toString());
			ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.thumb_pic);
			int id = ids[ch];
			boolean bare = ch >= 4; // sorts 11 and 12 have no thumbnails: their rows go without one
			assertTrue(waitUntil(() -> bare ? thumb.getVisibility() == View.GONE : HomeTest.shows(thumb.getDrawable(), "t" + id + ".png")));

			// Showing row 9 should fetch the next page; the check expects the 10 rows plus 2 more.
			list.setSelection(9); // the end of the first page
			assertTrue(waitUntil(() -> list.getCount() == 12));
			click(list, 11);
			// For channel 0, row 11 must open news 401 + 11 = 412.
			assertEquals(id + 11, shadowOf(a).getNextStartedActivity().getIntExtra("newsId", 0));
		}
	}

	@Test
	public void newsTabChannelsListPageAndOpenArticles() {
		ActivityController<HomePageActivity> c = HomeTest.home();
		((FragmentTabHost) c.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		channels(c.get());
		// Runs the remaining lifecycle steps so the home screen is torn down before the test ends.
		c.pause().stop().destroy();
	}

	@Test
	public void lookChannelsListPageAndOpenArticles() {
		// setup() takes the activity through create, start and resume and makes it visible before
		// the channels are checked.
		channels(Robolectric.buildActivity(LookActivity.class).setup().get());
	}

	@Test
	public void aReusedTitleRowDoesNotTakeTheThumbnailOfItsFormerRow() {
		NewsThumbModel pictured = new NewsThumbModel(), bare = new NewsThumbModel();
		pictured.setTitle("有图");
		// Points at t401.png beside the service endpoint, the same picture channel 0 shows.
		pictured.setPicUrl(Configs.METHOD_URL.replace("json.asmx", "img/t401.png"));
		bare.setTitle("无图");
		bare.setPicUrl("");
		NewsTitleAdapter adapter = new NewsTitleAdapter(RuntimeEnvironment.getApplication(), true, Arrays.asList(pictured, bare), 2);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the download is done, its result not yet shown
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		// Row 0 starts its picture load, then the same row view is handed back for row 1, whose
		// picture URL is empty, before any result reaches it.
		View row = adapter.getView(0, null, parent);
		adapter.getView(1, row, parent);
		// Idling delivers the result queued for row 0; the row, now showing row 1, must keep
		// no_focus rather than take that picture.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(HomeTest.same(((ImageView) row.findViewById(R.id.thumb_pic)).getDrawable(), R.drawable.no_focus));
	}
}
