package com.qz828.police;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class CopyrightActivity extends Activity {
	private Button btn_back;
	private View view;
	private LayoutInflater inflater;
	private View verr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.layout_copyright, null);
		btn_back = (Button) view.findViewById(R.id.btn_back);
		// mGoBack is a field initializer, so it is already assigned when onCreate registers it
		// here.
		btn_back.setOnClickListener(mGoBack);
		setContentView(view);
	}

	View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CopyrightActivity.this.finish();
		}
	};
}
