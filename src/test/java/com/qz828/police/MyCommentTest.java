/*
 * Tests MyCommentActivity, reached from row 2 of the user home. comment writes a comment through
 * NewsActivity, NewsCommentActivity and AddCommentActivity in turn. The other tests put comments
 * straight into StandInService.comments, holding the StandInService.class monitor these tests use
 * around its static lists. Rows are deleted by sliding them with MyCollectTest.slideAndDelete. The
 * second test adds a failing second page and two deletes made before either reply arrives. Each
 * test signs in its own phone number, so their data stay apart.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

/** My comments, made on the articles of sort 18. Phones 13900030xxx. */
public class MyCommentTest extends Host {

	/** Writes a comment from the article's comment page. */
	static void comment(int newsId, String content) {
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("newsId", newsId)).setup().get();
		assertTrue(waitUntil(() -> news.findViewById(R.id.layout_comment).isShown()));
		news.findViewById(R.id.layout_comment).performClick();
		NewsCommentActivity comments = next(news, NewsCommentActivity.class);
		comments.findViewById(R.id.add_comment).performClick();
		AddCommentActivity add = next(comments, AddCommentActivity.class);
		((EditText) add.findViewById(R.id.et_comment_content)).setText(content);
		add.findViewById(R.id.add_comment).performClick();
		// The add screen finishes only on a successful submit; the toast then says the comment
		// awaits review.
		assertTrue(waitUntil(() -> add.isFinishing()));
		assertEquals("您的评论提交成功，审核通过后才能显示，请耐心等待！", ShadowToast.getTextOfLatestToast());
	}

	static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void commentsAreListedWithTheirReviewOpenedAndDeleted() throws Exception {
		HomePageActivity home = UserAccountTest.signIn("13900030001");
		comment(1801, "远离毒品，人人有责");
		comment(1802, "学到了识别方法");
		// Only the first comment is marked approved, so the list shows one reviewed row and one
		// pending row.
		synchronized (StandInService.class) {
			for (JSONObject c : StandInService.comments) {
				if (c.getString("content").equals("远离毒品，人人有责")) {
					c.put("ispost", "1");
				}
			}
		}
		((ListView) home.findViewById(R.id.lv_userhome)).performItemClick(null, 2, 2);
		MyCommentActivity mine = next(home, MyCommentActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.vp_commentlist);
		// Both comments written above must be drawn as rows.
		assertTrue(waitUntil(() -> list.getChildCount() == 2));
		// The newest comment comes first: row 0 is on article 1802 and still pending, and row 1 is
		// the approved one on 1801.
		assertEquals("识别新型毒品的方法", text(list, 0, R.id.item_title));
		assertEquals("学到了识别方法", text(list, 0, R.id.item_content));
		assertEquals("待审核", text(list, 0, R.id.item_ispost));
		assertEquals("已审核", text(list, 1, R.id.item_ispost));
		// The left part of a row opens the article it was made on.
		list.getChildAt(1).findViewById(R.id.item_left).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1801, open.getIntExtra("newsId", 0));

		// Deleting the pending row leaves only the approved comment.
		MyCollectTest.slideAndDelete(list, 0);
		assertTrue(waitUntil(() -> list.getCount() == 1));
		assertEquals("远离毒品，人人有责", text(list, 0, R.id.item_content));
	}

	/** A second page whose request fails, then two rows deleted before either reply lands. */
	@Test
	public void aFailedPageEndsItsLoadingAndTwoQuickDeletesRemoveTheirOwnRows() throws Exception {
		HomePageActivity home = UserAccountTest.signIn("13900030002");
		int user = Integer.parseInt(home.getSharedPreferences("User", 0).getString("userid", null));
		synchronized (StandInService.class) {
			for (int i = 0; i <= 10; i++) { // the eleventh names an article the service lacks: its page fails
				StandInService.comments.add(new JSONObject().put("commentid", 9300 + i).put("newsid", i < 10 ? 1801 : 1899)
						.put("userid", user).put("content", "评论" + i).put("addtime", "2014-06-27 10:00:00").put("ispost", "1"));
			}
		}
		((ListView) home.findViewById(R.id.lv_userhome)).performItemClick(null, 2, 2);
		MyCommentActivity mine = next(home, MyCommentActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.vp_commentlist);
		View loading = mine.findViewById(R.id.loading);
		// The first page holds 10 of the 11 comments, and at least three rows must be drawn for
		// the deletes below.
		assertTrue(waitUntil(() -> list.getCount() == 10 && list.getChildCount() > 2));
		// Asking for the second page shows the loading view. The page fails, so the view must hide
		// again and the count stays 10.
		list.setSelection(9);
		assertTrue(waitUntil(loading::isShown));
		assertTrue(waitUntil(() -> !loading.isShown()));
		assertEquals(10, list.getCount());

		// Back at the top, child views 0 and 1 are list rows 0 and 1.
		list.setSelection(0);
		assertTrue(waitUntil(() -> list.getFirstVisiblePosition() == 0));
		MyCollectTest.slideAndDelete(list, 0);
		MyCollectTest.slideAndDelete(list, 1);
		// The two deletes remove rows 0 and 1, so the third comment, 评论2, moves to the top.
		assertTrue(waitUntil(() -> list.getCount() == 8));
		assertEquals("评论2", text(list, 0, R.id.item_content));
	}
}
