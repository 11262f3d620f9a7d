/*
 * Drives the list demo with synthetic touch events. A swipe up at the start loads more, a long
 * pull down refreshes and stamps the header time, and a tap on the footer loads more. Each action
 * finishes once two seconds of looper time pass. pull feeds one event straight to the list's
 * dispatchTouchEvent.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.qz828.xlist.XListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The list demo (XListViewActivity): pull down to refresh, the footer to load more. */
public class XListViewTest extends Host {

	static void pull(XListView list, int action, float y) {
		// The down and event times are 0 and x stays at 100, so only y changes between calls.
		// recycle returns the event to the pool after dispatch.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 100, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	static String text(XListViewActivity demo, int id) {
		return ((TextView) demo.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithHeaderAndFooterAndASwipeUpLoadsMoreBeforeAnyRefresh() {
		XListViewActivity demo = Robolectric.buildActivity(XListViewActivity.class).setup().get();
		XListView list = (XListView) demo.findViewById(R.id.xListView);
		// Both the header and the footer hints are visible when the demo opens.
		assertTrue(demo.findViewById(R.id.xlistview_header_hint).isShown() && demo.findViewById(R.id.xlistview_footer_hint).isShown());
		pull(list, MotionEvent.ACTION_DOWN, 250);
		// Moving up 100 pixels, from 250 to 150, starts loading more.
		pull(list, MotionEvent.ACTION_MOVE, 150);
		assertEquals("正在加载...", text(demo, R.id.xlistview_footer_hint));
		pull(list, MotionEvent.ACTION_UP, 150);
		// Two seconds of looper time let the delayed load finish and reset the footer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("查看更多", text(demo, R.id.xlistview_footer_hint));
	}

	@Test
	public void pullingDownRefreshesAndShowsTheTimeAndTheFooterLoadsMore() {
		XListViewActivity demo = Robolectric.buildActivity(XListViewActivity.class).setup().get();
		XListView list = (XListView) demo.findViewById(R.id.xListView);
		pull(list, MotionEvent.ACTION_DOWN, 50);
		// Moving down from 50 to 400 in steps of 100 pulls the header far enough that releasing it
		// refreshes.
		for (int y = 100; y <= 400; y += 100) {
			pull(list, MotionEvent.ACTION_MOVE, y);
		}
		assertEquals("松开刷新数据", text(demo, R.id.xlistview_header_hint));
		pull(list, MotionEvent.ACTION_UP, 400);
		// Releasing starts the refresh.
		assertEquals("正在加载...", text(demo, R.id.xlistview_header_hint));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The refresh stamps the header with the update time and restores the pull hint.
		assertEquals("最后更新：刚刚", text(demo, R.id.xlistview_header_time));
		assertEquals("下拉刷新", text(demo, R.id.xlistview_header_hint));

		// A tap on the footer loads more, as a swipe up does.
		demo.findViewById(R.id.xlistview_footer_hint).performClick();
		assertEquals("正在加载...", text(demo, R.id.xlistview_footer_hint));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("查看更多", text(demo, R.id.xlistview_footer_hint));
	}
}
