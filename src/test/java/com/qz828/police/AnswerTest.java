/*
 * Robolectric tests that drive the consultation and chief's mailbox screens end to end by clicking
 * views, typing text and following each activity that gets started. Static helpers build the
 * shared paths. list reaches the answer list, fill and submit post a question and read back its
 * number and password, and lookUp opens the evaluate screen for them. Results that arrive
 * asynchronously are awaited with waitUntil before assertions. One test changes
 * StandInService.smsExpiryMillis and restores it in a finally block.
 */
package com.qz828.police;

import static com.qz828.police.AskTest.ask;
import static com.qz828.police.AskTest.text;
import static com.qz828.police.AskTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

/** Asking a question, looking it up and rating it, and writing to the chief after the SMS check. */
public class AnswerTest extends Host {

	/**
	 * Clicks the consultation button on the ask screen and returns the answer list that it opens.
	 */
	static AnswerListActivity list() {
		AskActivity ask = ask();
		ask.findViewById(R.id.btn_zxzx).performClick();
		return next(ask, AnswerListActivity.class);
	}

	static String dialog() {
		// Message of the most recent alert dialog, which the forms use for validation texts.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void fill(AnswerPostActivity post, String phone, String title) {
		type(post, R.id.et_name, "市民");
		type(post, R.id.et_phone, phone);
		// The password comes from the phone's last three digits, e.g. 13700000201 gives pw201,
		// which the first test checks against the success page.
		type(post, R.id.et_pwd, "pw" + phone.substring(8));
		type(post, R.id.et_title, title);
		type(post, R.id.et_content, title + "？");
	}

	/** The number and password the success page shows, after submitting. */
	static String[] submit(AnswerPostActivity post) {
		post.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> post.findViewById(R.id.tv_success) != null));
		// Captures the digits after 查询编号： and the non-blank run after 查询密码：, with any whitespace
		// between them.
		Matcher m = Pattern.compile("查询编号：(\\d+)\\s+查询密码：(\\S+)").matcher(text(post, R.id.tv_success));
		assertTrue(m.find());
		return new String[] { m.group(1), m.group(2) };
	}

	/** Number and password typed into the list's or the mail box's form, and 查询 pressed. */
	static AnswerEvaluateActivity lookUp(Activity from, String number, String password) {
		type(from, R.id.et_number, number);
		type(from, R.id.et_password, password);
		from.findViewById(R.id.btn_query).performClick();
		AnswerEvaluateActivity ev = next(from, AnswerEvaluateActivity.class);
		// The evaluate screen fills in asynchronously. It counts as ready once an error view
		// exists or the title has text.
		assertTrue(waitUntil(() -> ev.findViewById(R.id.errMsg) != null || text(ev, R.id.ask_title).length() > 0));
		return ev;
	}

	/** A number beyond int in the form is asked for again, as a missing one is. */
	static void numberBeyondInt(Activity from) {
		// 99999999999 exceeds Integer.MAX_VALUE, 2147483647.
		type(from, R.id.et_number, "99999999999");
		type(from, R.id.et_password, "1");
		from.findViewById(R.id.btn_query).performClick();
		assertEquals("请输入查询编号！", ShadowToast.getTextOfLatestToast());
	}

	static void errorPage(Activity a, int message) {
		// errMsg exists only once the error page is shown, so the test waits for it before
		// comparing its text with the string resource.
		assertTrue(waitUntil(() -> a.findViewById(R.id.errMsg) != null));
		assertEquals(a.getString(message), text(a, R.id.errMsg));
	}

	@Test
	public void askQuestionListsMissingFieldsShowsNumberAndPasswordRefusesTheSameTwice() {
		AnswerListActivity list = list();
		list.findViewById(R.id.tv_askpost).performClick();
		AnswerPostActivity post = next(list, AnswerPostActivity.class);
		post.findViewById(R.id.btn_submit).performClick();
		// Submitting the empty form lists all five missing fields in one dialog, one per line, in
		// form order.
		assertEquals("请填写姓名！\n请填写联系电话！\n请填写查询密码！\n请填写咨询标题！\n请填写咨询内容！", dialog());
		fill(post, "13700000201", "夜间办证");
		((RadioButton) post.findViewById(R.id.radio_open_no)).setChecked(true);
		String[] sent = submit(post);
		assertTrue(text(post, R.id.tv_success).startsWith("您的咨询已成功提交"));
		assertEquals("pw201", sent[1]);

		list.findViewById(R.id.tv_askpost).performClick();
		AnswerPostActivity again = next(list, AnswerPostActivity.class);
		fill(again, "13700000201", "夜间办证");
		again.findViewById(R.id.btn_submit).performClick();
		// The same phone and title a second time are refused with the asksame error page.
		errorPage(again, R.string.asksame);
		// Back from the error page returns to the filled form instead of closing it, as the title
		// check shows.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("夜间办证", text(again, R.id.et_title));

		AnswerEvaluateActivity mine = lookUp(list, sent[0], sent[1]);
		assertEquals("夜间办证", text(mine, R.id.ask_title));
		assertEquals("不公开", text(mine, R.id.ask_open));
	}

	@Test
	public void ratingAnAnsweredQuestionShowsItsStars() {
		AnswerListActivity list = list();
		// Number 2 with password 2222 is answered but not yet rated, so the score panel shows and
		// the evaluation panel doesn't.
		AnswerEvaluateActivity ev = lookUp(list, "2", "2222");
		assertTrue(ev.findViewById(R.id.layout_score).isShown());
		assertFalse(ev.findViewById(R.id.layout_evaluate).isShown());
		((RadioButton) ev.findViewById(R.id.radio_score_4)).setChecked(true);
		ev.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> ev.findViewById(R.id.layout_evaluate).isShown()));
		assertEquals("用户评分为4颗星", text(ev, R.id.ask_evaluate).trim());
		assertFalse(ev.findViewById(R.id.layout_score).isShown());

		// A second lookup shows that the rating was stored, not only displayed on the first
		// screen.
		AnswerEvaluateActivity later = lookUp(list, "2", "2222");
		assertEquals("用户评分为4颗星", text(later, R.id.ask_evaluate).trim());
		assertFalse(later.findViewById(R.id.layout_score).isShown());
	}

	@Test
	public void lookUpNeedsNumberAndPasswordTellsWrongPasswordUnknownNumberAndWaiting() {
		AnswerListActivity list = list();
		// The number is checked before the password. Once a number is typed, the missing password
		// is reported next.
		list.findViewById(R.id.btn_query).performClick();
		assertEquals("请输入查询编号！", ShadowToast.getTextOfLatestToast());
		type(list, R.id.et_number, "3");
		list.findViewById(R.id.btn_query).performClick();
		assertEquals("请输入查询密码！", ShadowToast.getTextOfLatestToast());
		numberBeyondInt(list);
		// A known number with a wrong password and an unknown number lead to different error
		// pages.
		errorPage(lookUp(list, "2", "9999"), R.string.pwd_error);
		errorPage(lookUp(list, "9999", "1"), R.string.no_content);
		// Number 3 has no reply yet, so only the waiting hint shows.
		AnswerEvaluateActivity waiting = lookUp(list, "3", "3333");
		assertTrue(waiting.findViewById(R.id.layout_hint).isShown());
		assertFalse(waiting.findViewById(R.id.layout_reply).isShown());
		assertFalse(waiting.findViewById(R.id.layout_score).isShown());
	}

	@Test
	public void letterToChiefAfterSmsCodeShowsNumberAndPasswordFoundInMailBox() {
		AskActivity ask = ask();
		ask.findViewById(R.id.btn_jzxx).performClick();
		AnswerMailActivity mail = next(ask, AnswerMailActivity.class);
		mail.findViewById(R.id.tv_mailpost).performClick();
		AnswerSMSActivity sms = next(mail, AnswerSMSActivity.class);
		type(sms, R.id.et_mobile, "13700000301");
		Button code = (Button) sms.findViewById(R.id.btn_code);
		code.performClick();
		assertTrue(waitUntil(() -> !code.isEnabled()));
		// The countdown text may read 120 or 119, depending on whether a tick passed before the
		// check.
		assertTrue(code.getText().toString(), code.getText().toString().matches("重新获取验证码\\((120|119)秒\\)"));
		type(sms, R.id.et_code, lastSms("13700000301"));
		sms.findViewById(R.id.btn_submit).performClick();
		// The post form starts asynchronously after the code check, so the test waits for the
		// started intent before following it.
		assertTrue(waitUntil(() -> shadowOf(sms).peekNextStartedActivity() != null));
		AnswerPostActivity post = next(sms, AnswerPostActivity.class);
		// The same post form is reused, relabelled for the mailbox.
		assertEquals("局长信箱", text(post, R.id.answer_title));
		assertEquals("留言标题", text(post, R.id.lb_title));
		fill(post, "13700000301", "噪音扰民");
		String[] sent = submit(post);
		assertTrue(text(post, R.id.tv_success).startsWith("您的留言已成功提交"));

		// The mailbox's lookup form applies the same number check as the list's.
		numberBeyondInt(mail);
		AnswerEvaluateActivity mine = lookUp(mail, sent[0], sent[1]);
		assertEquals("噪音扰民", text(mine, R.id.ask_title));
		assertTrue(mine.findViewById(R.id.layout_hint).isShown());
	}

	@Test
	public void smsCheckAsksForValidPhoneAndCodeTellsWrongAndExpiredCodesAndEndsCountdown() {
		AskActivity ask = ask();
		ask.findViewById(R.id.btn_jzxx).performClick();
		AnswerMailActivity mail = next(ask, AnswerMailActivity.class);
		mail.findViewById(R.id.tv_mailpost).performClick();
		AnswerSMSActivity sms = next(mail, AnswerSMSActivity.class);
		Button code = (Button) sms.findViewById(R.id.btn_code);
		code.performClick();
		assertEquals("请填写手机号码！\n", dialog());
		type(sms, R.id.et_mobile, "12345678901");
		code.performClick();
		assertEquals("手机号码不正确！\n", dialog());
		type(sms, R.id.et_mobile, "13700000302");
		sms.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写验证码！", dialog());

		code.performClick();
		assertTrue(waitUntil(() -> !code.isEnabled()));
		// The leading x makes the code wrong while keeping the rest of it.
		type(sms, R.id.et_code, "x" + lastSms("13700000302"));
		sms.findViewById(R.id.btn_submit).performClick();
		errorPage(sms, R.string.sms_coderr);
		// Back from the error page returns to the form, where the code field exists again.
		sms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(sms.findViewById(R.id.et_code));

		long expiry = StandInService.smsExpiryMillis;
		// An expiry of -1 ms makes every code already expired. The finally block restores it so
		// that later tests are unaffected.
		StandInService.smsExpiryMillis = -1;
		try {
			type(sms, R.id.et_code, lastSms("13700000302"));
			sms.findViewById(R.id.btn_submit).performClick();
			errorPage(sms, R.string.sms_codeout);
		} finally {
			StandInService.smsExpiryMillis = expiry;
		}
		// Advancing the main looper 121 s runs out the 120 s countdown, which re-enables the
		// button and restores its label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals(sms.getString(R.string.get_code), code.getText().toString());
		assertTrue(code.isEnabled());
		sms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the form again
		assertFalse(sms.isFinishing());
		// With the form already showing, a second back finishes the activity.
		sms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sms.isFinishing());
	}
}
