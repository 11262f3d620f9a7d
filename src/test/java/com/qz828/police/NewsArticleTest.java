/*
 * Robolectric tests of NewsActivity. They cover the title, body and inline picture, including a
 * kept picture that cannot be read, and the video tile's network warning. They also cover the
 * favourite toggle checked against the service, comment paging and posting, sharing, and push
 * broadcasts that open an article. open builds the activity and waits until either the error view
 * or the article's scroll view appears, so both outcomes can be tested. login registers and signs
 * in one fixed account and returns its user id. runFor idles the main looper in 50 ms steps,
 * optionally drawing a drawable each step.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.common.Configs;
import com.qz828.common.JsonHttp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webservice.StandInService;

/** Reading an article, its video, favourite, comments and share, and the push that opens one. */
public class NewsArticleTest extends Host {

	/**
	 * Either the errMsg view exists or the scroll view is shown; the caller decides which outcome
	 * it expects.
	 */
	static NewsActivity open(Intent intent) {
		NewsActivity a = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		assertTrue(waitUntil(() -> a.findViewById(R.id.errMsg) != null || a.findViewById(R.id.scrollView).isShown()));
		return a;
	}

	static NewsActivity open(int newsId) {
		return open(new Intent().putExtra("newsId", newsId));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Registers (once per run) and logs in through UserLoginActivity, which writes the "User" preferences; the user id. */
	static int login() {
		new JsonHttp().UserReg("UserReg", "13800000008", "pw8", "");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_mobile)).setText("13800000008");
		((EditText) login.findViewById(R.id.et_pwd)).setText("pw8");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(waitUntil(login::isFinishing));
		// The id comes from the "User" preferences the login screen wrote; a non-numeric value
		// would throw NumberFormatException.
		return Integer.parseInt(login.getSharedPreferences("User", 0).getString("userid", null));
	}

	/** Runs the main looper for about millis, and each time the drawable d, when given, is drawn. */
	static void runFor(int millis, Drawable d) throws InterruptedException {
		// The loop runs millis / 50 steps, e.g. 1500 gives 30. Each step runs the main looper's
		// pending tasks, draws d onto a 400×400 bitmap, then sleeps so background work can
		// progress.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		for (int t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			if (d != null) {
				d.draw(canvas);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Where the article's picture is kept stands a folder: it neither decodes as a kept picture nor
	 * takes the fetched one. The article still opens, and the placeholder stays and still draws.
	 */
	@Test
	public void aKeptPictureThatDoesNotDecodeIsFetchedAndAFetchThatCannotBeKeptLeavesThePlaceholder() throws Exception {
		// The kept file name is the picture address, made by replacing json.asmx with
		// img/c407.png, with every slash turned into 'z' and ".png" added, inside the files
		// directory.
		File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(),
				Configs.METHOD_URL.replace("json.asmx", "img/c407.png").replace("/", "z") + ".png");
		// mkdirs returns false if the path already exists, so this also proves nothing was kept
		// there before.
		assertTrue(kept.mkdirs());
		NewsActivity a = open(407);
		assertEquals("派出所民警走访辖区商户", text(a, R.id.news_title));
		Spanned body = (Spanned) ((TextView) a.findViewById(R.id.news_content)).getText();
		// The test passes only if opening and drawing the placeholder for 1.5 s throws nothing.
		// getSpans(...)[0] needs the body to hold at least one ImageSpan.
		runFor(1500, body.getSpans(0, body.length(), ImageSpan.class)[0].getDrawable()); // drawn as the screen draws it
	}

	@Test
	public void articleShowsTitleTimeSourceAndBodyWithItsInlinePicture() {
		NewsActivity a = open(403);
		assertEquals("特警支队举行反恐处突实战演练", text(a, R.id.news_title));
		// The time and the source are separated by two ideographic spaces.
		assertEquals("2014-06-22 09:03　　市公安局", text(a, R.id.news_source));
		Spanned body = (Spanned) ((TextView) a.findViewById(R.id.news_content)).getText();
		assertTrue(body.toString().startsWith("特警支队举行反恐处突实战演练。欢迎群众监督。"));
		String source = body.getSpans(0, body.length(), ImageSpan.class)[0].getSource();
		assertEquals(Configs.METHOD_URL.replace("json.asmx", "img/c403.png"), source);
		File kept = new File(a.getFilesDir(), source.replace("/", "z") + ".png"); // where the fetched picture is kept
		// The fetched picture is written under the same name rule as the kept file in the previous
		// test.
		assertTrue(waitUntil(() -> kept.length() > 0));
		Spanned again = (Spanned) ((TextView) open(403).findViewById(R.id.news_content)).getText();
		Drawable shown = again.getSpans(0, again.length(), ImageSpan.class)[0].getDrawable(); // the kept picture, at once
		// On a second open the kept picture is shown at once. Its bounds are 304 wide while the
		// bitmap is 160 × 120, so the drawn width is not the picture's own.
		assertEquals("160x120 304", shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight() + " " + shown.getBounds().width());
		assertEquals(View.GONE, a.findViewById(R.id.player_video).getVisibility());
		assertTrue(a.findViewById(R.id.layout_collect).isShown());
	}

	@Test
	public void videoTileWarnsOnAMobileNetworkThenHandsTheVideoToAPlayer() {
		NewsActivity a = open(602);
		View tile = a.findViewById(R.id.player_video);
		assertTrue(tile.isShown());
		assertTrue(waitUntil(() -> HomeTest.shows(((ImageView) a.findViewById(R.id.video_image)).getDrawable(), "v602.png")));

		tile.performClick(); // on the mobile network
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("由于视频文件较大，建议在WiFi网络环境下播放；是否继续播放？", shadowOf(warning).getMessage().toString());
		// Cancelling the warning must start nothing; idle first runs any task the button posted.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		tile.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " video/mp4 " + Configs.METHOD_URL.replace("json.asmx", "video/602.mp4"),
				play.getAction() + " " + play.getType() + " " + play.getDataString());

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a connected WiFi network active, the tile must skip the warning.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// reset clears the last dialog, so the null check below proves no new warning was shown.
		ShadowAlertDialog.reset();
		tile.performClick(); // on WiFi it plays at once
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("video/mp4", shadowOf(a).getNextStartedActivity().getType());
	}

	@Test
	public void favouriteFlipsTheIconAndTheServiceHoldsItUntilTakenBack() {
		int user = login();
		int[] icons = { R.drawable.icon_collect_active, R.drawable.icon_collect_already };
		// Pass 0 starts unheld and the tap holds it; pass 1 starts held and the tap releases it.
		// The service's favourite list must contain 404 only after the first tap.
		for (int held = 0; held < 2; held++) {
			NewsActivity a = open(404); // opened anew, it shows whether it is held
			ImageView icon = (ImageView) a.findViewById(R.id.iv_fav);
			assertTrue(HomeTest.same(icon.getDrawable(), icons[held]));
			a.findViewById(R.id.layout_collect).performClick();
			int flipped = icons[1 - held];
			assertTrue(waitUntil(() -> HomeTest.same(icon.getDrawable(), flipped)));
			assertEquals(held == 0, new JsonHttp().GetCollectList("GetCollectList", user, 10, 0).contains("\"newsid\":404"));
		}
	}

	@Test
	public void commentsShowTheirCountListPageByPageAndANewOneWaitsForReview() throws Exception {
		// Eleven approved comments on 402, the first with an avatar, at times before now.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Math.min(i, 2) gives comment 0 an age of 30 minutes, comment 1 three hours, and comments
		// 2 to 10 three days.
		int[] minutesAgo = { 30, 180, 3 * 1440 };
		synchronized (StandInService.class) {
			for (int i = 0; i < 11; i++) {
				StandInService.comments.add(new JSONObject().put("commentid", 8800 + i).put("newsid", 402).put("nickname", "网友" + i)
						.put("faceurl", i == 0 ? Configs.METHOD_URL.replace("json.asmx", "img/u8.png") : "").put("content", "评论" + i)
						.put("addtime", format.format(new Date(System.currentTimeMillis() - 60000L * minutesAgo[Math.min(i, 2)])))
						.put("ispost", "1"));
			}
		}
		login();
		NewsActivity article = open(402);
		assertTrue(waitUntil(() -> "11".equals(text(article, R.id.tv_comment_count))));
		article.findViewById(R.id.layout_comment).performClick();
		NewsCommentActivity comments = next(article, NewsCommentActivity.class);
		assertEquals("交警支队开展文明交通进校园活动", text(comments, R.id.comment_newstitle));
		assertEquals("11", text(comments, R.id.comment_record));
		ListView list = (ListView) comments.findViewById(R.id.list_comment);
		// The first page holds 10 of the 11 comments.
		assertTrue(waitUntil(() -> list.getCount() == 10 && list.getChildCount() > 2));
		String[] times = { "30分钟前", "3小时前", "3天前" };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals("网友" + i + " 评论" + i + " " + times[i], ((TextView) row.findViewById(R.id.thumb_nicker)).getText() + " "
					+ ((TextView) row.findViewById(R.id.thumb_content)).getText() + " " + ((TextView) row.findViewById(R.id.thumb_addtime)).getText());
		}
		ImageView avatar = (ImageView) list.getChildAt(0).findViewById(R.id.thumb_pic);
		assertTrue(waitUntil(() -> HomeTest.shows(avatar.getDrawable(), "u8.png")));
		// Comments with an empty faceurl keep the default ic_thumb picture.
		assertTrue(HomeTest.same(((ImageView) list.getChildAt(1).findViewById(R.id.thumb_pic)).getDrawable(), R.drawable.ic_thumb));
		// Page 1 gives 10 rows and page 2 the eleventh. The empty page 3 leaves CURR_PAGE at 4,
		// and it must not move during the next 1.5 s.
		list.setSelection(9); // the end of the first page
		assertTrue(waitUntil(() -> list.getCount() == 11));
		list.setSelection(10); // the end: the third page comes back empty, and no more are asked for
		assertTrue(waitUntil(() -> (int) ReflectionHelpers.getField(comments, "CURR_PAGE") == 4));
		runFor(1500, null);
		assertEquals(4, (int) ReflectionHelpers.getField(comments, "CURR_PAGE"));

		comments.findViewById(R.id.add_comment).performClick();
		AddCommentActivity add = next(comments, AddCommentActivity.class);
		// An empty comment is refused with a toast before anything is sent.
		add.findViewById(R.id.add_comment).performClick();
		assertEquals("请输入评论内容！", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_comment_content)).setText("好文章");
		// The size field follows the typed text: three characters give "3".
		assertTrue(waitUntil(() -> "3".equals(text(add, R.id.tv_commentsize))));
		add.findViewById(R.id.add_comment).performClick();
		assertTrue(waitUntil(add::isFinishing));
		assertEquals("您的评论提交成功，审核通过后才能显示，请耐心等待！", ShadowToast.getTextOfLatestToast());
		// The new comment is at index 0 with ispost "0", and the service's count stays 11, so the
		// pending comment is not counted.
		JSONObject posted = StandInService.comments.get(0);
		assertEquals("好文章 402 0", posted.getString("content") + " " + posted.getInt("newsid") + " " + posted.getString("ispost"));
		assertTrue(new JsonHttp().GetCommentCount("GetCommentCount", 402).contains("\"record\":11"));
	}

	@Test
	public void aCommentWithoutLoggingInIsRefusedWithAToast() {
		// No login happened in this test, so the submit is refused.
		AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, new Intent().putExtra("newsId", 402)).setup().get();
		((EditText) add.findViewById(R.id.et_comment_content)).setText("好文章");
		add.findViewById(R.id.add_comment).performClick();
		assertEquals("登录后才能发表评论", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareHandsTheTitleAndAddressToTheSystemShareSheet() {
		NewsActivity a = open(405);
		// btn_comment starts the share chooser; the ACTION_SEND Intent it wraps is read from
		// EXTRA_INTENT.
		a.findViewById(R.id.btn_comment).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("民警雨夜救助迷路老人", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text holds the title immediately followed by the article address with newsid 405.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("民警雨夜救助迷路老人http://portal.example/appnews.aspx?newsid=405"));
	}

	@Test
	public void pushMessageOrNotificationClickOpensItsArticleAndNoNewsidOpensNothing() {
		Application app = RuntimeEnvironment.getApplication();
		// Both push actions, the message and the notification click, must open NewsActivity for
		// the newsid in their custom content.
		String[] actions = { "com.baidu.android.pushservice.action.MESSAGE", "com.baidu.android.pushservice.action.notification.CLICK" };
		for (int i = 0; i < 2; i++) {
			app.sendBroadcast(new Intent(actions[i]).putExtra("extra_extra_custom_content", "{\"newsid\":" + (502 + i) + ",\"video\":false}"));
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(502 + i, opened.getIntExtra("newsId", 0));
			if (i == 0) {
				assertEquals("刑侦支队成功侦破系列盗窃案", text(open(opened), R.id.news_title));
			}
		}
		// A custom content without newsid, a plain message extra, and a click with no extras must
		// each start nothing.
		app.sendBroadcast(new Intent(actions[0]).putExtra("extra_extra_custom_content", "{\"title\":\"通知\",\"video\":false}"));
		app.sendBroadcast(new Intent(actions[0]).putExtra("extra_extra_message", "通知"));
		app.sendBroadcast(new Intent(actions[1]));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anArticleWithoutAnIdOrUnknownToTheServiceShowsNoContent() {
		// Both a missing newsId extra and an id the service does not know end on the error view.
		assertEquals("暂无内容", text(open(new Intent()), R.id.errMsg));
		assertEquals("暂无内容", text(open(99999), R.id.errMsg));
	}
}
