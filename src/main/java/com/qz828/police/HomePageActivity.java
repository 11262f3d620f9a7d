/*
 * Sets up the main screen's bottom tab bar through a FragmentTabHost with four tabs. Each tab has
 * a label from string resources, an icon, and one fragment class hosted in the R.id.up container.
 * The arrays title, imageIds, imageGrayIds, imageBlueIds and fragments are parallel and indexed by
 * tab position. On every tab change the listener repaints all tab icons: the selected set for the
 * chosen tab and the normal set for the others.
 */
package com.qz828.police;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.qz828.fragment.HomePageFragment;
import com.qz828.fragment.NewsMainFragment;
import com.qz828.fragment.SearchFragment;
import com.qz828.fragment.UserHomeFragment;

/**
 * 首页
 *
 */
public class HomePageActivity extends FragmentActivity {
	FragmentTabHost tabHost;
	View tabView1;
	View tabView2;
	View tabView3;
	View tabView4;
	/**
	 * The four View fields are still null when this initializer runs, so the array starts with
	 * four null slots; onCreate fills each slot with an inflated tab view.
	 */
	View tabs[] = new View[] { tabView1, tabView2, tabView3, tabView4 };
	String title[];
	/**
	 * Starting icons: only the first tab uses its selected image, matching the host, which shows
	 * the first added tab at start.
	 */
	int imageIds[] = new int[] { R.drawable.icon_mainpage_selected, R.drawable.icon_news_normal, R.drawable.icon_service_normal, R.drawable.icon_user_normal };
	int imageGrayIds[] = new int[] { R.drawable.icon_mainpage_normal, R.drawable.icon_news_normal, R.drawable.icon_service_normal, R.drawable.icon_user_normal };
	int imageBlueIds[] = new int[] { R.drawable.icon_mainpage_selected, R.drawable.icon_news_selected, R.drawable.icon_service_selected, R.drawable.icon_user_selected };
	Class fragments[] = new Class[] { HomePageFragment.class, NewsMainFragment.class, SearchFragment.class, UserHomeFragment.class };

	RelativeLayout btn_back;
	RelativeLayout rl_weixin;
	WebView wv_xinlang, wv_tencent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.layout_homepage);
			tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
			tabHost.setup(this, getSupportFragmentManager(), R.id.up);
			title = new String[] { getString(R.string.home_homepage), getString(R.string.home_news), getString(R.string.home_service), getString(R.string.home_user) };
			for (int i = 0; i < tabs.length; i++) {
				tabs[i] = LayoutInflater.from(this).inflate(R.layout.hometab_item, null);
				TextView text = (TextView) tabs[i].findViewById(R.id.tab_label);
				ImageView imageView = (ImageView) tabs[i].findViewById(R.id.tab_image);
				text.setText(title[i]);
				imageView.setImageResource(imageIds[i]);
				// The tab tag is the title string. The change listener compares tabId against
				// title[i] to find the chosen tab, so two tabs with equal titles would both get
				// the selected icon.
				tabHost.addTab(tabHost.newTabSpec(title[i]).setIndicator(tabs[i]), fragments[i], null);
			}
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
						ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_image);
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

	private View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HomePageActivity.this.finish();
		}
	};
}
