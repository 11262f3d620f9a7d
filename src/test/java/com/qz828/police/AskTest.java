/*
 * Drives the ask hub and the consultation list with Robolectric, against the answers
 * StandInService gives. ask() opens the home screen, waits for its tiles and clicks the ask tile.
 * Each test then follows the intents that clicks start by calling Host.next, which builds the next
 * screen from that intent. The list test posts eight extra public questions first, so the list
 * fills one ten-row page and needs a second page. Rows are found by title through row(), so no
 * check depends on the order the service returns them in.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.model.AnswerListModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The ask hub and the consultation list (typeId 1). */
public class AskTest extends Host {

	/** Home, then its ask tile, as a person opens the hub. */
	static AskActivity ask() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		// The tile container only appears once the home screen's data arrives on the main looper.
		// Clicking before this wait could find no ask tile, or a hidden one.
		assertTrue(waitUntil(() -> home.findViewById(R.id.ll_items) != null && home.findViewById(R.id.ll_items).isShown()));
		home.findViewById(R.id.layout_ask).performClick();
		return next(home, AskActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Scans the adapter's AnswerListModel rows for an exact title match and returns -1 when none
	 * matches. The list test uses -1 to show that a letter and a non-public question never appear.
	 */
	static int row(ListView lv, String title) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((AnswerListModel) lv.getAdapter().getItem(i)).getTitle().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void hubTilesOpenListMailForumAndWeiboWechat() {
		AskActivity ask = ask();
		ask.findViewById(R.id.btn_zxzx).performClick();
		// peek leaves the intent in the queue, so next() on the following line can still take it
		// and check its target.
		assertEquals(1, shadowOf(ask).peekNextStartedActivity().getIntExtra("typeId", 0));
		next(ask, AnswerListActivity.class);
		ask.findViewById(R.id.btn_jzxx).performClick();
		next(ask, AnswerMailActivity.class);
		ask.findViewById(R.id.btn_tqwz).performClick();
		Intent forum = shadowOf(ask).peekNextStartedActivity();
		assertEquals("论坛问政", forum.getStringExtra("title"));
		assertTrue(forum.getStringExtra("linkurl").startsWith("http://bbs."));
		next(ask, LinkActivity.class);
		ask.findViewById(R.id.btn_wbwx).performClick();
		next(ask, WbWxActivity.class);
	}

	@Test
	public void listShowsQuestionsOnlyMarksAnsweredPagesAtTheEndAndOpensDetail() {
		// Eight more public questions make a second page.
		for (int i = 0; i < 8; i++) {
			new JsonHttp().PostAnswer("PostAnswer", 1, "翻页", "1370000010" + i, "", "", "", 1, "p", "翻页问题" + i, "内容", "");
		}
		AskActivity ask = ask();
		ask.findViewById(R.id.btn_zxzx).performClick();
		AnswerListActivity list = next(ask, AnswerListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_asklist);
		// The first page holds ten rows; the eight questions posted above are what push the total
		// past ten.
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() == 10));
		// The last row is selected again on each pass, because every page load can make the list
		// longer. The wait ends only when the end-of-data toast appears, so every page has been
		// fetched by then.
		assertTrue(waitUntil(() -> {
			lv.setSelection(lv.getCount() - 1); // scrolled to the end
			return "已经是全部数据了！".equals(ShadowToast.getTextOfLatestToast());
		}));
		assertTrue(lv.getAdapter().getCount() > 10);
		assertEquals(-1, row(lv, "感谢民警帮助找回钱包")); // a letter, type 2
		assertEquals(-1, row(lv, "个人信息咨询")); // not public
		int answered = row(lv, "外地户口如何办理居住证？");
		int waiting = row(lv, "小区门口经常有车辆乱停");
		// getView with a null convertView builds a new row, so the reply label can be checked even
		// for a row that is not on screen.
		assertEquals("已答复", ((TextView) lv.getAdapter().getView(answered, null, lv).findViewById(R.id.askitem_reply)).getText());
		assertEquals("", ((TextView) lv.getAdapter().getView(waiting, null, lv).findViewById(R.id.askitem_reply)).getText());

		// The position is passed as the id too. The list's click listener starts
		// AnswerDetailActivity, which next() then takes from the queue.
		lv.performItemClick(null, answered, answered);
		AnswerDetailActivity detail = next(list, AnswerDetailActivity.class);
		assertTrue(waitUntil(() -> text(detail, R.id.ask_title).length() > 0));
		assertEquals("本人外地户口，在本市工作，请问如何办理居住证？", text(detail, R.id.ask_content));
		assertEquals("携带身份证、租房合同到居住地派出所办理。", text(detail, R.id.ask_answer));
		assertEquals("户政科", text(detail, R.id.ask_unit));
		assertEquals("用户评分为5颗星", text(detail, R.id.ask_evaluate).trim());
		assertTrue(detail.findViewById(R.id.layout_evaluate).isShown());

		lv.performItemClick(null, waiting, waiting);
		AnswerDetailActivity open = next(list, AnswerDetailActivity.class);
		assertTrue(waitUntil(() -> text(open, R.id.ask_title).length() > 0));
		// An unanswered question shows the hint layout and keeps the reply layout out of view.
		assertTrue(open.findViewById(R.id.layout_hint).isShown());
		assertFalse(open.findViewById(R.id.layout_reply).getVisibility() == View.VISIBLE);
	}
}
