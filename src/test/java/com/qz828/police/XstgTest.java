/*
 * Checks the tip screen, which sends a clue with pictures. Opened from a station page, it posts
 * the text, the station, the phone, the userid and each picked image to PostPoliceClue. It also
 * checks that empty text is refused. An unsent draft with its pictures must come back when the
 * screen reopens with the same policeId, and be cleared once sent. A failed reply must re-enable
 * submitting. The picking, login and station helpers come from PcsTest, and uploads are read from
 * StandInService.
 */
package com.qz828.police;

import static com.qz828.police.PcsTest.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

public class XstgTest extends Host {

	/**
	 * The shared success path: submit, wait for the screen to close, then check the success toast.
	 */
	private static void send(final XstgActivity tip) {
		tip.findViewById(R.id.tv_submit).performClick();
		assertTrue(waitUntil(tip::isFinishing));
		assertEquals("上传线索成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tipWithPicturesGoesToTheStationWithThePhone() throws Exception {
		PcsTest.gallery(3);
		// This login supplies the Mobile and UserId checked below.
		PcsTest.login("13600000021");
		PcsActivity station = PcsTest.station(0, 2);
		station.findViewById(R.id.pcs_clue).performClick();
		// The clue button on the station page opens the tip screen.
		XstgActivity tip = next(station, XstgActivity.class);
		((EditText) tip.findViewById(R.id.et_xstg_content)).setText("南门菜市场有人撬车锁");
		tip.findViewById(R.id.btn_pic).performClick();
		// pick returns the result given to the screen; its imgpaths extra is a JSON array of the
		// picked files.
		JSONArray paths = new JSONArray(pick(tip, 0, 2).getStringExtra("imgpaths"));
		final LinearLayout strip = (LinearLayout) tip.findViewById(R.id.pic_layout);
		// Two thumbnails appear once the pictures load.
		assertTrue(waitUntil(() -> strip.getChildCount() == 2));
		send(tip);

		StandInService.Upload upload = PcsTest.uploaded("PostPoliceClue", "Content", "南门菜市场有人撬车锁");
		// Station 0, 2 is sent as PoliceId 103.
		assertEquals("103", upload.fields.get("PoliceId"));
		assertEquals("13600000021", upload.fields.get("Mobile"));
		assertEquals(tip.getSharedPreferences("User", 0).getString("userid", null), upload.fields.get("UserId"));
		assertEquals(2, upload.files.size());
		// Files are sent in the order they were picked. Each goes as part "image", with the picked
		// file's name and its exact bytes.
		for (int i = 0; i < 2; i++) {
			File picked = new File(paths.getString(i));
			assertEquals("image", upload.files.get(i).name);
			assertEquals(picked.getName(), upload.files.get(i).filename);
			assertArrayEquals(Files.readAllBytes(picked.toPath()), upload.files.get(i).data);
		}
	}

	@Test
	public void emptyTipIsRefusedAndAnUnsentDraftComesBackUntilSent() throws Exception {
		PcsTest.gallery(3);
		// Every screen built with this intent carries policeId 105, so they all share the same
		// draft.
		Intent open = new Intent().putExtra("policeId", "105");
		ActivityController<XstgActivity> first = Robolectric.buildActivity(XstgActivity.class, open).setup();
		XstgActivity tip = first.get();
		int uploads = StandInService.uploads.size();
		// Empty text is refused with a toast; the button stays enabled and nothing is uploaded.
		tip.findViewById(R.id.tv_submit).performClick();
		assertEquals("请输入内容。", ShadowToast.getTextOfLatestToast());
		assertTrue(tip.findViewById(R.id.tv_submit).isEnabled());
		assertEquals(uploads, StandInService.uploads.size());

		((EditText) tip.findViewById(R.id.et_xstg_content)).setText("新区路口有可疑车辆");
		tip.findViewById(R.id.add_pic).performClick();
		pick(tip, 1, 2);
		// Leaving with the back button and then destroying the screen keeps the draft.
		tip.findViewById(R.id.btn_back).performClick();
		first.pause().stop().destroy();

		ActivityController<XstgActivity> again = Robolectric.buildActivity(XstgActivity.class, open).setup();
		tip = again.get();
		// The reopened screen restores the text and, once loading is done, both pictures.
		assertEquals("新区路口有可疑车辆", ((EditText) tip.findViewById(R.id.et_xstg_content)).getText().toString());
		final LinearLayout strip = (LinearLayout) tip.findViewById(R.id.pic_layout);
		assertTrue(waitUntil(() -> strip.getChildCount() == 2));
		((ViewGroup) strip.getChildAt(0)).findViewById(R.id.iv_close).performClick();
		assertEquals(1, strip.getChildCount());
		send(tip);
		again.pause().stop().destroy();

		StandInService.Upload upload = PcsTest.uploaded("PostPoliceClue", "Content", "新区路口有可疑车辆");
		// Only the Content field is sent here, along with the one remaining picture.
		assertEquals(Arrays.asList("Content"), Arrays.asList(upload.fields.keySet().toArray()));
		assertEquals(1, upload.files.size());
		tip = Robolectric.buildActivity(XstgActivity.class, open).setup().get();
		// After a successful send the draft is gone, and the screen opens empty.
		assertEquals("", ((EditText) tip.findViewById(R.id.et_xstg_content)).getText().toString());
	}

	@Test
	public void anUnreadableReplyShowsTheFailureAndTheTipCanBeSentAgain() {
		final XstgActivity tip = Robolectric.buildActivity(XstgActivity.class, new Intent().putExtra("policeId", "105")).setup().get();
		((EditText) tip.findViewById(R.id.et_xstg_content)).setText("公园门口有人兜售假票");
		// The next upload is answered with this text.
		StandInService.nextUploadReply = "Service Unavailable";
		tip.findViewById(R.id.tv_submit).performClick();
		// After the failure, the submit button is enabled again.
		assertTrue(waitUntil(() -> tip.findViewById(R.id.tv_submit).isEnabled()));
		assertEquals("上传线索失败，请检查您的网络状况。", ShadowToast.getTextOfLatestToast());
		// The second send succeeds, so the reply above applied to one upload only.
		send(tip);
	}
}
