/*
 * Checks the screens that show web content in LinkActivity and WbWxActivity. The WeChat article
 * list loads page by page and a row opens its article. The Weibo/WeChat screen switches its
 * content and tab icons. The nine online query entries start LinkActivity with their label as the
 * title. queries() is shared by the home screen's query tab and SearchActivity, since both hold
 * the same button ids. Loaded addresses are read from Robolectric's WebView shadow, which records
 * the last URL loaded.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.qz828.common.Configs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The WeChat articles, the Weibo/WeChat tabs, and the online queries, all shown in LinkActivity. */
public class LinkTest extends Host {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String loaded(Activity a, int webView) {
		return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void wechatArticlesPageAndARowOpensItsAddressAndTheWeiboWechatTabsSwitch() {
		WexinActivity wechat = Robolectric.buildActivity(WexinActivity.class).setup().get();
		ListView list = (ListView) wechat.findViewById(R.id.lv_thumb);
		assertTrue(waitUntil(() -> list.getCount() == 10));
		View first = list.getChildAt(0);
		assertEquals("平安提示：暑期防溺水", ((TextView) first.findViewById(R.id.thumb_title)).getText().toString());
		// The thumbnail loads in the background, so its colour check is retried until it matches.
		assertTrue(waitUntil(() -> HomeTest.shows(((ImageView) first.findViewById(R.id.thumb_pic)).getDrawable(), "t3201.png")));
		list.setSelection(9); // the end of the first page
		// Reaching the end of the first page loads the next page, which adds two rows here.
		assertTrue(waitUntil(() -> list.getCount() == 12));
		NewsChannelsTest.click(list, 11);
		LinkActivity link = next(wechat, LinkActivity.class);
		assertEquals("详细内容", text(link, R.id.tv_detail));
		// The article's address is built from the service's base address by replacing json.asmx
		// with the article's page path.
		assertEquals(Configs.METHOD_URL.replace("json.asmx", "news/3212.html"), loaded(link, R.id.wv_content));

		AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
		ask.findViewById(R.id.btn_wbwx).performClick();
		WbWxActivity tabs = next(ask, WbWxActivity.class);
		assertEquals("http://weibo.example/sample_account", loaded(tabs, R.id.wf_xinlang));
		assertEquals("http://tweibo.example/sample_account", loaded(tabs, R.id.wf_tencent));
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// Robolectric's TabHost leaves each indicator beside the tab widget; in the widget, as on a device, a tap selects its tab.
		TabWidget widget = host.getTabWidget();
		// tabs is the activity's own list of indicator views. Once they are moved into the
		// TabWidget, getChildTabViewAt finds them and a click selects the tab.
		for (View indicator : tabs.tabs) {
			host.removeView(indicator);
			widget.addView(indicator);
		}
		int[] contents = { R.id.wf_xinlang, R.id.wf_tencent, R.id.rl_weixin };
		int[] blue = { R.drawable.icon_weibo_xinlang_blue, R.drawable.icon_weibo_tencent_blue, R.drawable.icon_wechat_publish_blue };
		int[] gray = { R.drawable.icon_weibo_xinlang_gray, R.drawable.icon_weibo_tencent_gray, R.drawable.icon_wechat_publish_gray };
		// The tabs are visited in reverse so that every click changes the current tab, including
		// the last click back to 0, the tab that is current at the start.
		for (int tab : new int[] { 2, 1, 0 }) {
			widget.getChildTabViewAt(tab).performClick();
			assertEquals(contents[tab], host.getCurrentView().getId());
			// Only the selected tab's icon is the blue drawable; the other two must be gray.
			for (int i = 0; i < 3; i++) {
				ImageView icon = (ImageView) widget.getChildTabViewAt(i).findViewById(R.id.tab_image);
				assertTrue(HomeTest.same(icon.getDrawable(), i == tab ? blue[i] : gray[i]));
			}
		}
	}

	/** Taps each of the nine entries on screen; the intents they start, in order. */
	static List<Intent> queries(Activity a) {
		int[] buttons = { R.id.btn_clwzcx, R.id.btn_jszkscx, R.id.btn_wfjfcx, R.id.btn_hzcx, R.id.btn_edzbljdcx, R.id.btn_bayzcx,
				R.id.btn_gswzcxcl, R.id.btn_crjcx, R.id.btn_zxhpcx };
		List<Intent> started = new ArrayList<Intent>();
		// Each button's intent is taken off the queue right after its click, so every assertion
		// sees only that button's intent.
		for (int id : buttons) {
			View button = a.findViewById(id);
			button.performClick();
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(LinkActivity.class.getName(), intent.getComponent().getClassName());
			// the title is the entry's label, under its button
			String label = ((TextView) ((ViewGroup) button.getParent()).getChildAt(1)).getText().toString();
			assertEquals(label, intent.getStringExtra("title"));
			assertTrue(intent.getStringExtra("linkurl").startsWith("http://"));
			started.add(intent);
		}
		// two entries share one address
		assertEquals(started.get(3).getStringExtra("linkurl"), started.get(4).getStringExtra("linkurl"));
		return started;
	}

	@Test
	public void onlineQueriesOpenLinkActivityWithTheEntrysTitleAndAddress() {
		ActivityController<HomePageActivity> c = HomeTest.home();
		HomePageActivity home = c.get();
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		List<Intent> tab = queries(home);
		assertEquals("车辆违章查询", tab.get(0).getStringExtra("title"));
		assertEquals("http://portal-a.example/was/portals/cxfw/searchclwf.jsp", tab.get(0).getStringExtra("linkurl"));
		assertEquals("http://203.0.113.10/site/cgs/xxgg/yygg/", tab.get(1).getStringExtra("linkurl")); // carried, never loaded
		// Building LinkActivity from the first query intent shows the carried title and loads the
		// carried address.
		LinkActivity link = Robolectric.buildActivity(LinkActivity.class, tab.get(0)).setup().get();
		assertEquals("车辆违章查询", text(link, R.id.tv_detail));
		assertEquals("http://portal-a.example/was/portals/cxfw/searchclwf.jsp", loaded(link, R.id.wv_content));

		home.findViewById(R.id.layout_search).performClick();
		// SearchActivity repeats the same nine entries; index 8 is the last of them.
		assertEquals("自选号牌查询", queries(next(home, SearchActivity.class)).get(8).getStringExtra("title"));
		c.pause().stop().destroy();
	}
}
