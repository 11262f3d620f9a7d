package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.model.NewsThumbModel;
import java.util.concurrent.CountDownLatch;
import webservice.StandInService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** My favourites, made from the articles of sort 7. Phones 13900020xxx. */
public class MyCollectTest extends Host {

	/** Opens the article and taps its star; true when the star shows it held. */
	static boolean star(int newsId) {
		// Compares the star's resource id before and after the tap, and waits until it changes.
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("newsId", newsId)).setup().get();
		assertTrue(waitUntil(() -> news.findViewById(R.id.layout_collect).isShown()));
		int before = shadowOf(((ImageView) news.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId();
		news.findViewById(R.id.layout_collect).performClick();
		assertTrue(waitUntil(() -> shadowOf(((ImageView) news.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId() != before));
		return shadowOf(((ImageView) news.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId() == R.drawable.icon_collect_already;
	}

	/** Slides the row at child index row to the left, as a finger does, and taps its right part. */
	static void slideAndDelete(ListView list, int row) {
		View v = list.getChildAt(row);
		// The touch starts at 80% of the width, level with the middle of the row.
		float y = v.getTop() + v.getHeight() / 2f, x = list.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves of a tenth of the width each, then the finger lifts at half the width. The
		// row must rest open by a quarter of the width (integer division): 400 px wide gives
		// scrollX 100.
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - list.getWidth() / 2f, y, 0));
		assertEquals(list.getWidth() / 4, v.getScrollX());
		// item_right is the part revealed by the slide.
		v.findViewById(R.id.item_right).performClick();
	}

	static String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.thumb_title)).getText().toString();
	}

	@Test
	public void favouritesAreListedOpenedAndDeleted() throws Exception {
		HomePageActivity home = UserAccountTest.signIn("13900020001");
		assertTrue(star(701));
		assertTrue(star(702));
		assertTrue(star(703));
		((ListView) home.findViewById(R.id.lv_userhome)).performItemClick(null, 1, 1);
		// The latch makes sure the thread holds the StandInService class lock before the screen
		// opens.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (StandInService.class) { // the service answers nothing for 3 s
				held.countDown();
				try { Thread.sleep(3000); } catch (InterruptedException e) { }
			}
		}).start();
		held.await();
		long opened = System.currentTimeMillis();
		MyCollectActivity mine = next(home, MyCollectActivity.class);
		assertTrue(System.currentTimeMillis() - opened < 2000); // the screen does not wait for the count
		ListView list = (ListView) mine.findViewById(R.id.vp_newslist);
		assertTrue(waitUntil(() -> list.getChildCount() == 3));
		// Newest first: 703 is at row 0 and 701 at row 2.
		assertEquals("网友提问：户口迁移怎么办", title(list, 0));
		list.getChildAt(2).findViewById(R.id.item_left).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(701, open.getIntExtra("newsId", 0));

		slideAndDelete(list, 1);
		assertTrue(waitUntil(() -> list.getCount() == 2));
		assertEquals("局长在线访谈：社区警务建设", title(list, 1));

		// a favourite taken back on its article meanwhile: its delete finds nothing
		assertFalse(star(703));
		// Row 0 is 703, which the service no longer holds.
		slideAndDelete(list, 0);
		assertTrue(waitUntil(() -> mine.findViewById(R.id.errMsg) != null));
		assertEquals("暂无内容", ((TextView) mine.findViewById(R.id.errMsg)).getText().toString());
	}

	/** Two rows deleted before either reply lands, then the next page, which must start after the rows still held. */
	@Test
	public void twoQuickDeletesRemoveTheirOwnRowsAndTheNextPageSkipsNothing() {
		HomePageActivity home = UserAccountTest.signIn("13900020002");
		int user = Integer.parseInt(home.getSharedPreferences("User", 0).getString("userid", null));
		for (int id = 401; id <= 411; id++) {
			new JsonHttp().SetCollect("SetCollect", id, user); // newest first: 411 ... 401
		}
		((ListView) home.findViewById(R.id.lv_userhome)).performItemClick(null, 1, 1);
		MyCollectActivity mine = next(home, MyCollectActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.vp_newslist);
		assertTrue(waitUntil(() -> list.getCount() == 10 && list.getChildCount() > 2));
		String third = title(list, 2);
		// Neither reply has landed when the second delete runs, so child 1 is still the second
		// row. The third row then moves to the top.
		slideAndDelete(list, 0);
		slideAndDelete(list, 1);
		assertTrue(waitUntil(() -> list.getCount() == 8));
		assertEquals(third, title(list, 0));

		// After two deletes the service holds 9. The next page must start after the 8 rows still
		// shown, so only 401 arrives, at position 8.
		list.setSelection(7); // the end of the first page
		assertTrue(waitUntil(() -> list.getCount() == 9));
		assertEquals(401, (int) ((NewsThumbModel) list.getItemAtPosition(8)).getNewsId());
	}
}
