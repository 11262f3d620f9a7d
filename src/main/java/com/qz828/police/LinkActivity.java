/*
 * Displays a web page in a WebView, with the page address and header text taken from the "linkurl"
 * and "title" intent extras. When there is no connectivity at start it shows a toast and finishes
 * instead.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.NetworkDetector;

/**
 * 打开网址
 *
 */
public class LinkActivity extends Activity {
	WebView adv_content;
	TextView adv_title;

	private NetworkDetector cd;
	private Boolean isConnection = false;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			setContentView(R.layout.layout_link);
			adv_content = (WebView) findViewById(R.id.wv_content);
			adv_title = (TextView) findViewById(R.id.tv_detail);
			// The title is replaced only when the extra is present and non-empty; otherwise the
			// text from the layout stays.
			if (getIntent().getStringExtra("title") != null && !"".equals(getIntent().getStringExtra("title"))) {
				adv_title.setText(getIntent().getStringExtra("title"));
			}

			WebSettings webSettings = adv_content.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			adv_content.loadUrl(getIntent().getStringExtra("linkurl"));
			// Loading the URL in the same view and returning true keeps link navigation inside
			// this WebView instead of handing it to another app.
			adv_content.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
			Button btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);
		} else {
			Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
			// No content view is set on this path; the activity closes right after the toast.
			finish();
		}
	}
	private View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinkActivity.this.finish();
		}
	};
}
