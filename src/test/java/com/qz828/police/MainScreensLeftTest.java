/*
 * Builds ErrorActivity and SuccessActivity directly and checks the text each puts on screen.
 * ErrorActivity's text comes from the errMsg extra it is given.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The screens nothing starts: ErrorActivity with its errMsg, SuccessActivity. */
public class MainScreensLeftTest extends Host {

	@Test
	public void errorShowsItsMessageAndSuccessItsPage() {
		ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, new Intent().putExtra("errMsg", "服务器维护中")).setup().get();
		assertEquals("服务器维护中", ((TextView) error.findViewById(R.id.errMsg)).getText().toString());
		SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class).setup().get();
		assertEquals("提交成功", ((TextView) success.findViewById(R.id.tv_success)).getText().toString());
	}
}
