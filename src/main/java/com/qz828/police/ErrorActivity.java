package com.qz828.police;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * 错误信息
 *
 */
public class ErrorActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_error);
		String errMsg = getIntent().getStringExtra("errMsg");
		TextView tv = (TextView) findViewById(R.id.errMsg);
		tv.setText(errMsg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// A back press without repeat closes the screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();

			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing this screen ends the whole process, not just the activity; a rotation or other
		// recreation keeps it.
		if (isFinishing()) {
			System.exit(0);
		}
	}
}
