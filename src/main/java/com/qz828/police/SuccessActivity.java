/*
 * Displays the layout_success screen when created; it has no fields, listeners or other behaviour.
 */
package com.qz828.police;

import android.app.Activity;
import android.os.Bundle;

public class SuccessActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_success);
	}

}
