/*
 * Exercises JzzblActivity, whose form is sent as a PostPoliceResidency upload, using the picker,
 * login and station helpers from PcsTest and the uploads StandInService records. The main test
 * reaches the form from a station screen, fills the text fields and picks both id-card sides and
 * the proofs through PicSelectActivity. It then reads the recorded multipart upload back, field by
 * field and part by part. The other tests open the form directly with a policeId extra. They check
 * the order in which empty fields are refused, force failing replies through
 * StandInService.nextUploadReply, and check that a draft survives closing the form and an offline
 * opening.
 */
package com.qz828.police;

import static com.qz828.police.PcsTest.pick;
import static com.qz828.police.PcsTest.picker;
import static com.qz828.police.PcsTest.tap;
import static com.qz828.police.PcsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

public class JzzblTest extends Host {

	private static void fill(JzzblActivity form, int id, String value) {
		((EditText) form.findViewById(id)).setText(value);
	}

	/**
	 * Counts the child views of a picture row, one thumbnail per picture chosen for that slot.
	 */
	private static int shown(JzzblActivity form, int id) {
		return ((LinearLayout) form.findViewById(id)).getChildCount();
	}

	@Test
	public void applicationWithIdCardAndProofsIsSent() throws Exception {
		PcsTest.gallery(3);
		PcsTest.login("13600000031");
		PcsActivity station = PcsTest.station(2, 0);
		station.findViewById(R.id.pcs_jzzbl).performClick();
		final JzzblActivity form = next(station, JzzblActivity.class);
		fill(form, R.id.et_jzzbl_name, "李四");
		fill(form, R.id.et_phone, "13600000031");
		fill(form, R.id.et_address, "港口路8号");
		fill(form, R.id.et_memo, "租住");
		form.findViewById(R.id.add_idcard).performClick();
		// Each pick returns the picker's result intent, whose extra holds the chosen file's path.
		// The paths are kept to compare with the uploaded file names later.
		String front = pick(form, 0).getStringExtra("idcardurl");
		form.findViewById(R.id.add_idcard2).performClick();
		String back = pick(form, 1).getStringExtra("idcard2url");
		form.findViewById(R.id.add_prove).performClick();
		// The proof slot takes more than one picture, so its result carries a JSON array of paths
		// instead of a single path.
		JSONArray proofs = new JSONArray(pick(form, 1, 2).getStringExtra("provelist"));
		// Thumbnails are added only after the results are handled, so the counts are waited for:
		// one for each id-card side and two for the proofs.
		assertTrue(waitUntil(() -> shown(form, R.id.idcard_layout) == 1 && shown(form, R.id.idcard2_layout) == 1
				&& shown(form, R.id.prove_layout) == 2));
		form.findViewById(R.id.tv_submit).performClick();
		// The form finishes only after the upload reply has been handled, which is why the success
		// toast is checked after this wait.
		assertTrue(waitUntil(form::isFinishing));
		assertEquals("上传信息成功", ShadowToast.getTextOfLatestToast());

		StandInService.Upload upload = PcsTest.uploaded("PostPoliceResidency", "Name", "李四");
		assertEquals("13600000031", upload.fields.get("Phone"));
		assertEquals("港口路8号", upload.fields.get("Address"));
		assertEquals("租住", upload.fields.get("Memo"));
		assertEquals("106", upload.fields.get("PoliceId"));
		List<String> parts = new ArrayList<String>();
		for (StandInService.Part part : upload.files) {
			parts.add(part.name + " " + part.filename);
		}
		// Parts are compared in order and by file name only. The upload must therefore send the
		// front, then the back, then each proof as its own ProveUrl part.
		assertEquals(Arrays.asList("IdCardUrl " + new File(front).getName(), "IdCardUrl2 " + new File(back).getName(),
				"ProveUrl " + new File(proofs.getString(0)).getName(), "ProveUrl " + new File(proofs.getString(1)).getName()), parts);
	}

	@Test
	public void missingFieldsAreRefusedAndAnIdCardSideTakesOnePicture() throws Exception {
		PcsTest.gallery(3);
		JzzblActivity form = Robolectric.buildActivity(JzzblActivity.class, new Intent().putExtra("policeId", "105")).setup().get();
		// The upload count before the refusals. It must be unchanged afterwards, which shows that
		// no refused submit reached the service.
		int uploads = StandInService.uploads.size();
		String[] refusals = { "请输入姓名。", "请输入手机号码。", "请输入暂住地址。" };
		int[] fields = { R.id.et_jzzbl_name, R.id.et_phone, R.id.et_address };
		// Each round fills the field that was just refused. So the first click finds all three
		// fields empty, the second finds phone and address empty, and the third finds only the
		// address empty. The toasts therefore show the order in which the fields are checked.
		for (int i = 0; i < 3; i++) {
			form.findViewById(R.id.tv_submit).performClick();
			assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
			// After a refusal the submit button stays enabled, so the form can be sent again.
			assertTrue(form.findViewById(R.id.tv_submit).isEnabled());
			fill(form, fields[i], "x");
		}
		assertEquals(uploads, StandInService.uploads.size());

		form.findViewById(R.id.add_idcard).performClick();
		Intent request = shadowOf(form).peekNextStartedActivity();
		PicSelectActivity pictures = picker(form);
		tap(pictures, 0);
		tap(pictures, 1);
		// After two taps the finish label still counts one, so an id-card side keeps at most one
		// picture. After the next two taps, the file chosen is the one whose name starts with
		// photo2.
		assertEquals(" 完成(1) ", text(pictures, R.id.finish));
		tap(pictures, 0);
		tap(pictures, 2);
		pictures.findViewById(R.id.finish).performClick();
		String chosen = shadowOf(pictures).getResultIntent().getStringExtra("idcardurl");
		// The picker's result is handed to the form by hand, because the form only sees it through
		// receiveResult.
		shadowOf(form).receiveResult(request, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
		assertTrue(new File(chosen).getName().startsWith("photo2"));

		form.findViewById(R.id.add_idcard).performClick();
		// Reopening the picker passes the current choice back in idcardurl, and the picker shows
		// it already counted as selected.
		assertEquals(chosen, shadowOf(form).peekNextStartedActivity().getStringExtra("idcardurl"));
		final PicSelectActivity again = picker(form);
		assertTrue(waitUntil(() -> " 完成(1) ".equals(text(again, R.id.finish))));
	}

	@Test
	public void aRefusedOrUnreadableReplyLetsTheFormBeSentAgainWithEachPictureOnce() throws Exception {
		PcsTest.gallery(3);
		final JzzblActivity form = Robolectric.buildActivity(JzzblActivity.class, new Intent().putExtra("policeId", "105")).setup().get();
		fill(form, R.id.et_jzzbl_name, "王五");
		fill(form, R.id.et_phone, "13600000032");
		fill(form, R.id.et_address, "新区大道1号");
		form.findViewById(R.id.add_idcard).performClick();
		pick(form, 0);
		// A well-formed reply with ret 0 and a reply that is not XML must both be treated as a
		// failure.
		for (String reply : new String[] { "<string>{\"ret\":0}</string>", "Service Unavailable" }) {
			StandInService.nextUploadReply = reply;
			form.findViewById(R.id.tv_submit).performClick();
			// The button comes back enabled once a failed reply is handled, so waiting for it
			// means waiting for that reply.
			assertTrue(waitUntil(() -> form.findViewById(R.id.tv_submit).isEnabled()));
			assertEquals("上传信息失败，请检查您的网络状况。", ShadowToast.getTextOfLatestToast());
		}
		form.findViewById(R.id.tv_submit).performClick();
		assertTrue(waitUntil(form::isFinishing));
		// The last upload holds exactly one file, so the two failed attempts did not make the id
		// card be sent twice.
		assertEquals(1, StandInService.uploads.get(StandInService.uploads.size() - 1).files.size());
	}

	@Test
	public void theDraftKeepsItsMemoAndOutlivesAnOfflineOpening() {
		ActivityController<JzzblActivity> first = Robolectric.buildActivity(JzzblActivity.class).setup();
		fill(first.get(), R.id.et_jzzbl_name, "赵六");
		fill(first.get(), R.id.et_memo, "夜班");
		first.pause().stop().destroy();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Opening and closing the form with no network must leave the saved draft as it was.
		Robolectric.buildActivity(JzzblActivity.class).setup().pause().stop().destroy();
		shadowOf(cm).setActiveNetworkInfo(online);
		JzzblActivity form = Robolectric.buildActivity(JzzblActivity.class).setup().get();
		assertEquals("赵六", text(form, R.id.et_jzzbl_name));
		assertEquals("夜班", text(form, R.id.et_memo));
	}
}
