/*
 * Fills and submits the survey form opened from the main screen's left menu. It checks the dialog
 * listing missing fields, the focus it sets, the success page and the record StandInService keeps.
 * A second test submits the same phone twice. The second time an error page appears, and back
 * returns to the still-filled form instead of closing.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.StandInService;

/** The survey (SurveyActivity, AddAdvice), the last entry of MainActivity's left menu. */
public class SurveyTest extends Host {

	static void fill(SurveyActivity survey, int id, String text) {
		((EditText) survey.findViewById(id)).setText(text);
	}

	/**
	 * Returns the latest dialog's message, or null if no dialog was ever shown. A dialog left over
	 * from an earlier submit counts too.
	 */
	static String submitAndAlert(SurveyActivity survey) {
		survey.findViewById(R.id.btn_submit).performClick();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Sends the back key straight to onKeyDown; the result tells whether the screen handled it.
	 */
	static boolean back(SurveyActivity survey) {
		return survey.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void surveyChecksRequiredFieldsAndSendsToTheSuccessPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Item 8 of the left menu opens the survey.
		MainMenuTest.click((ListView) main.findViewById(R.id.lv_left), 8);
		final SurveyActivity survey = next(main, SurveyActivity.class);
		// Every message ends with a newline, the last one included.
		assertEquals("请填写姓名！\n请填写手机电话！\n从第三题至第八题至少填写一项！\n", submitAndAlert(survey));
		// Focus goes to the first field that failed, here the name.
		assertTrue(survey.findViewById(R.id.et_name).hasFocus());
		fill(survey, R.id.et_name, "张三");
		fill(survey, R.id.et_phone, "13500001201");
		assertEquals("从第三题至第八题至少填写一项！\n", submitAndAlert(survey));
		assertTrue(survey.findViewById(R.id.et_con1).hasFocus());

		// The count before submitting is the index the new advice will get.
		int before = StandInService.advices.size();
		fill(survey, R.id.et_con5, "多开展社区宣传");
		survey.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> survey.findViewById(R.id.tv_success) != null));
		assertEquals("您的调查已成功提交，我们会尽快查看，谢谢您的参与！", ((TextView) survey.findViewById(R.id.tv_success)).getText().toString());
		JSONObject sent = StandInService.advices.get(before);
		assertEquals("张三", sent.getString("realname"));
		assertEquals("多开展社区宣传", sent.getString("con5"));
		// Unfilled answers are sent as empty strings.
		assertEquals("", sent.getString("con1"));
		// Back on the success page closes the screen.
		back(survey);
		assertTrue(survey.isFinishing());
	}

	@Test
	public void theSamePhoneAgainIsRefusedAndBackReturnsToTheForm() {
		for (int n = 0; n < 2; n++) {
			// A final copy, so the lambda can read the run number.
			final int i = n;
			final SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
			fill(survey, R.id.et_name, "李四");
			fill(survey, R.id.et_phone, "13500001202");
			fill(survey, R.id.et_con1, "满意");
			survey.findViewById(R.id.btn_submit).performClick();
			// The first run waits for the success text and the second for the error view.
			assertTrue(waitUntil(() -> survey.findViewById(i == 0 ? R.id.tv_success : R.id.errMsg) != null));
			if (i == 1) {
				assertEquals(survey.getString(R.string.surveysame), ((TextView) survey.findViewById(R.id.errMsg)).getText().toString());
				back(survey);
				assertFalse(survey.isFinishing());
				assertEquals("李四", ((EditText) survey.findViewById(R.id.et_name)).getText().toString());
			}
		}
	}
}
