/*
 * Shows a three-tab screen. Two tabs are WebViews that load fixed pages with JavaScript and zoom
 * enabled, and the third is a layout on the same screen. onCreate builds each tab indicator from a
 * shared item layout and uses the title string as the tab tag. The tab-change listener matches
 * that tag to switch icons between the blue (selected) and gray sets. A button finishes the
 * activity.
 */
package com.qz828.police;

import android.app.Activity;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class WbWxActivity extends Activity {
	TabHost tabHost;

	/**
	 * Tag
	 */
	View tabView1, tabView2, tabView3;
	/**
	 * Built while the three fields are still null; the setup loop stores inflated indicator views
	 * into this array, not into the fields.
	 */
	View[] tabs = new View[] { tabView1, tabView2, tabView3 };
	String[] title; // 标题
	/**
	 * Starting icons are blue for the first entry and gray for the rest, matching the first tab
	 * being selected when tabs are added.
	 */
	int[] imageIds = new int[] { R.drawable.icon_weibo_xinlang_blue,
			R.drawable.icon_weibo_tencent_gray,
			R.drawable.icon_wechat_publish_gray };
	/***
	 * 灰色
	 */
	int[] imageGrayIds = new int[] { R.drawable.icon_weibo_xinlang_gray,
			R.drawable.icon_weibo_tencent_gray,
			R.drawable.icon_wechat_publish_gray };
	int[] imageBlueIds = new int[] { R.drawable.icon_weibo_xinlang_blue,
			R.drawable.icon_weibo_tencent_blue,
			R.drawable.icon_wechat_publish_blue };
	int[] tabIds = new int[] { R.id.wf_xinlang, R.id.wf_tencent,
			R.id.rl_weixin };
	WebView wv_xinlang, wv_tencent;
	RelativeLayout rl_weixin;
	/**
	 * 返回按钮
	 */
	Button btn_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any InflateException during setup is caught and ignored, leaving the screen as it was
		// built up to that point.
		try {
			setContentView(R.layout.layout_wbwx);
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			// setup() must run before addTab when the TabHost is found by id rather than hosted by
			// a TabActivity.
			tabHost.setup();

			// 新浪微博
			wv_xinlang = (WebView) findViewById(R.id.wf_xinlang);
			// 支持javascript
			WebSettings webSettings = wv_xinlang.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// 设置可以支持缩放
			webSettings.setBuiltInZoomControls(true);
			// 加载需要显示的网页
			wv_xinlang.loadUrl("http://weibo.example/sample_account");

			// 返回
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);

			// 设置标题
			title = new String[] { getString(R.string.tab_weibo_xinlang),
					getString(R.string.tab_weibo_tencent),
					getString(R.string.tab_wechat) };

			// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
			wv_xinlang.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url); // 使用当前WebView处理跳转
					return true; // true表示此事件在此处被处理，不需要再广播
				}
			});

			// 腾讯微博
			wv_tencent = (WebView) findViewById(R.id.wf_tencent);
			// 支持javascript
			webSettings = wv_tencent.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// 设置可以支持缩放
			webSettings.setBuiltInZoomControls(true);
			// 加载需要显示的网页
			wv_tencent.loadUrl("http://tweibo.example/sample_account");

			// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
			wv_tencent.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url); // 使用当前WebView处理跳转
					return true; // true表示此事件在此处被处理，不需要再广播
				}
			});

			// 微信
			rl_weixin = (RelativeLayout) findViewById(R.id.rl_weixin);

			for (int i = 0; i < tabs.length; i++) {
				tabs[i] = LayoutInflater.from(this).inflate(
						R.layout.tab_wbwx_item, null);
				TextView text = (TextView) tabs[i].findViewById(R.id.tab_label);
				ImageView imageView = (ImageView) tabs[i]
						.findViewById(R.id.tab_image);
				text.setText(title[i]);
				imageView.setImageResource(imageIds[i]);
				// The title doubles as the tab tag, and setContent points the tab at a view
				// already in the layout, by id.
				tabHost.addTab(tabHost.newTabSpec(title[i])
						.setIndicator(tabs[i]).setContent(tabIds[i]));
			}

			// 当选中改变时
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
						ImageView iv = (ImageView) tabHost.getTabWidget()
								.getChildAt(i).findViewById(R.id.tab_image);
						// Depends on tab order matching title order, since the same index picks
						// the title and both icon arrays.
						if (tabId.equals(title[i])) {
							iv.setImageResource(imageBlueIds[i]);
						} else {
							iv.setImageResource(imageGrayIds[i]);
						}

					}
				}
			});
		} catch (InflateException e) {
		}
	}

	/**
	 * 点击返回
	 */
	private OnClickListener mGoBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
