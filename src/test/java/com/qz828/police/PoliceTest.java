/*
 * Follows a station page from its carousel and introduction to two of its news lists and an
 * article. It then checks article video playback, a missing article, and inline pictures that are
 * slow or fail. Station pages come from PcsTest.station, and list opens one of the station's list
 * entries and checks its header. The last two tests serve or refuse the picture over a local
 * socket, so the test sets its timing.
 */
package com.qz828.police;

import static com.qz828.police.PcsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PoliceTest extends Host {

	/** The list screen the station's entry id opens, once its rows are in. */
	private static PoliceNewsListActivity list(PcsActivity station, int id, int tip) {
		station.findViewById(id).performClick();
		PoliceNewsListActivity list = next(station, PoliceNewsListActivity.class);
		final ListView rows = (ListView) list.findViewById(R.id.lv_thumb);
		assertTrue(waitUntil(() -> rows.getCount() == 2));
		assertEquals(list.getString(tip), text(list, R.id.tv_pcsfwzn));
		assertEquals(text(station, id), text(list, R.id.tv_detail));
		return list;
	}

	@Test
	public void stationPageShowsCarouselIntroductionListsAndArticle() {
		final PcsActivity station = PcsTest.station(0, 1);
		assertEquals("西街派出所", text(station, R.id.tv_police));
		final ViewPager carousel = (ViewPager) station.findViewById(R.id.viewpager);
		assertTrue(waitUntil(() -> carousel.getAdapter() != null));
		// There are two carousel pages, with one indicator dot each.
		assertEquals(2, carousel.getAdapter().getCount());
		assertEquals(2, ((LinearLayout) station.findViewById(R.id.ll_point)).getChildCount());
		assertEquals("悬赏通告：征集盗窃案线索", text(station, R.id.tv_title));
		// Moving the pager changes the caption to page 1's title.
		carousel.setCurrentItem(1);
		assertEquals("悬赏通告：寻找肇事车辆", text(station, R.id.tv_title));
		// Page 1 opens news 9008.
		carousel.getChildAt(1).performClick();
		assertEquals(9008, shadowOf(station).getNextStartedActivity().getIntExtra("newsId", 0));

		station.findViewById(R.id.pcs_info).performClick();
		// The introduction screen is started later, not at the tap, so the check waits for it.
		assertTrue(waitUntil(() -> shadowOf(station).peekNextStartedActivity() != null));
		TextView intro = (TextView) next(station, PoliceInfoActivity.class).findViewById(R.id.tv_policeinfo);
		assertTrue(waitUntil(() -> intro.getText().toString().startsWith("西街派出所位于辖区中心")));
		ImageSpan[] pictures = ((Spanned) intro.getText()).getSpans(0, intro.length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		// Non-empty bounds show the inline picture was loaded and sized.
		assertTrue(pictures[0].getDrawable().getBounds().width() > 0);

		list(station, R.id.pcs_fwzn, R.string.pcs_fwzntip);
		PoliceNewsListActivity tips = list(station, R.id.pcs_xstg, R.string.pcs_xstgtip);
		((ListView) tips.findViewById(R.id.lv_thumb)).performItemClick(null, 0, 0);
		final PoliceNewsActivity article = next(tips, PoliceNewsActivity.class);
		assertTrue(waitUntil(() -> text(article, R.id.news_title).length() > 0
				&& java.util.Arrays.stream(article.getFilesDir().list()).anyMatch(f -> f.endsWith("zimgzc9007.png.png"))));
		assertEquals("悬赏通告：征集盗窃案线索", text(article, R.id.news_title));
		assertEquals("2014-06-19 10:00　　西街派出所", text(article, R.id.news_source));
		assertTrue(text(article, R.id.news_content).startsWith("悬赏通告：征集盗窃案线索，请辖区群众积极配合。"));
		assertEquals(View.GONE, article.findViewById(R.id.player_video).getVisibility());
		article.findViewById(R.id.btn_comment).performClick();
		// The button starts an intent whose EXTRA_INTENT holds the share intent.
		Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("newsid=9007"));
	}

	@Test
	public void videoTileAsksOffWifiThenPlaysAndAMissingArticleSaysNoContent() {
		final PoliceNewsActivity article = Robolectric.buildActivity(PoliceNewsActivity.class,
				new Intent().putExtra("newsId", 9001)).setup().get();
		// News 9001 has a video, so the player tile appears once the article is loaded.
		assertTrue(waitUntil(() -> article.findViewById(R.id.player_video).isShown()));
		article.findViewById(R.id.player_video).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		// Confirming the question is what starts playback.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> shadowOf(article).peekNextStartedActivity() != null));
		Intent play = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		// The player is handed the video file named by the news id.
		assertTrue(play.getDataString().endsWith("/video/9001.mp4"));

		final PoliceNewsActivity missing = Robolectric.buildActivity(PoliceNewsActivity.class,
				new Intent().putExtra("newsId", 9999)).setup().get();
		// errMsg only appears once the load for 9999 comes back empty.
		assertTrue(waitUntil(() -> missing.findViewById(R.id.errMsg) != null));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_content), text(missing, R.id.errMsg));
	}

	@Test
	public void introductionOpensAtOnceWhileItsPictureIsSlow() throws Exception {
		// Port 0 asks for any free port.
		ServerSocket slow = new ServerSocket(0);
		CountDownLatch answer = new CountDownLatch(1);
		new Thread(() -> { // takes the picture's request and closes it without a reply when told, or after 3 s
			// The server accepts one request and holds it open; closing both sockets ends it with
			// no reply.
			try (ServerSocket s = slow; Socket c = s.accept()) {
				answer.await(3, TimeUnit.SECONDS);
			} catch (Exception e) {
			}
		}).start();
		String content = "本所简介<img src=\"http://127.0.0.1:" + slow.getLocalPort() + "/p.png\"/>";
		PoliceInfoActivity info = Robolectric.buildActivity(PoliceInfoActivity.class, new Intent().putExtra("content", content)).setup().get();
		TextView intro = (TextView) info.findViewById(R.id.tv_policeinfo);
		assertEquals("", intro.getText().toString()); // the picture is still coming
		// Releases the server, which closes the request and lets the introduction text be set.
		answer.countDown();
		assertTrue(waitUntil(() -> intro.getText().toString().startsWith("本所简介")));
	}

	@Test
	public void inlinePictureThatFailsKeepsItsPlaceholder() throws Exception {
		PoliceNewsActivity article = Robolectric.buildActivity(PoliceNewsActivity.class).setup().get();
		Drawable failed = article.new MyImageGetter(article, new TextView(article)).getDrawable("http://127.0.0.1:1/p.png"); // nothing listens there
		CountDownLatch tasksDone = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after the
		// tasks queued on it before.
		AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
		assertTrue(tasksDone.await(10, TimeUnit.SECONDS));
		// Delivers to the main thread the results that the finished tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
		// Drawing the placeholder must not throw; no assertion follows, so reaching the end is the
		// check.
		failed.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
	}
}
