package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

/** The settings screen. Phones 13900040xxx. */
public class SettingTest extends Host {

	@Test
	public void settingsShowAboutAndCopyrightSendFeedbackAndClearTheCache() throws Exception {
		// A phone used nowhere else, because signIn registers it first and a phone that is already
		// registered cannot register again.
		HomePageActivity home = UserAccountTest.signIn("13900040001");
		((ListView) home.findViewById(R.id.lv_userhome)).performItemClick(null, 3, 3);
		SettingActivity settings = next(home, SettingActivity.class);
		settings.findViewById(R.id.setting_about).performClick();
		assertEquals("1.0", ((TextView) next(settings, AboutActivity.class).findViewById(R.id.app_version)).getText().toString());
		settings.findViewById(R.id.setting_copyright).performClick();
		next(settings, CopyrightActivity.class);

		settings.findViewById(R.id.setting_feedback).performClick();
		FeedbackActivity feedback = next(settings, FeedbackActivity.class);
		// With no text, submitting only shows a toast and the screen stays open.
		feedback.findViewById(R.id.add_feedback).performClick();
		assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.et_feedback)).setText("新闻更新很及时 139");
		// Idling the main looper lets the text change reach the counter. The text is seven Chinese
		// characters, a space and three digits, 11 in all.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("11", ((TextView) feedback.findViewById(R.id.tv_feedsize)).getText().toString());
		feedback.findViewById(R.id.add_feedback).performClick();
		// The submission finishes asynchronously, and the screen closes only on success.
		assertTrue(waitUntil(() -> feedback.isFinishing()));
		assertEquals("您的意见反馈提交成功，感谢您对我们工作的支持！", ShadowToast.getTextOfLatestToast());
		// The newest entry StandInService recorded holds the text under "cont".
		assertEquals("新闻更新很及时 139", StandInService.feedbacks.get(StandInService.feedbacks.size() - 1).getString("cont"));

		// The file sits in an img subfolder, so the check below proves the folder itself is
		// removed and not only its files.
		File cached = new File(settings.getCacheDir(), "img/news.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		settings.findViewById(R.id.setting_cleancache).performClick();
		assertEquals("清理缓存成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.getParentFile().exists());
		// Clearing the cache leaves the User preferences, so the user stays signed in.
		assertEquals("13900040001", settings.getSharedPreferences("User", 0).getString("Phone", null));
	}

	@Test
	public void updateCheckOffersOnlyANewerVersion() {
		// The update check needs no sign-in.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_reresh).performClick();
		assertTrue(waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
		// With versionCode 1, no offer dialog is shown.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// The finally block restores 1 even when the wait fails.
		StandInService.versionCode = 2;
		try {
			settings.findViewById(R.id.setting_reresh).performClick();
			assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		} finally {
			StandInService.versionCode = 1;
		}
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本（police.apk），是否下载更新？", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's handler start the download activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The download is a view intent on the apk's URL.
		assertTrue(download.getDataString().endsWith("/android/police.apk"));
	}
}
