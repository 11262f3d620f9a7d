/*
 * Builds the online query screen as a grid of nine tiles, each a layout holding a square button
 * that opens LinkActivity with that entry's title and link. onCreate reads the screen size first,
 * because getItemSize derives tile width and height from it. initLayout then sizes every tile and
 * button and wires each click. The arrays layouts, btns, strs and links are parallel: entry i of
 * each describes the same tile, so they must keep the same length and order.
 */
package com.qz828.police;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qz828.common.Utils;

/**
 * 在线查询
 */
public class SearchActivity extends Activity {
	private LayoutInflater inflater;

	private View view;

	private Button btn_back;

	private int screenWidth;

	private int screenHeight;

	private int itemWidth;

	private int itemHeight;

	private View verr;

	private int[] layouts = new int[] { R.id.layout_clwzcx, R.id.layout_jszkscx, R.id.layout_wfjfcx, R.id.layout_hzcx,
			R.id.layout_edzbljdcx, R.id.layout_bayzcx, R.id.layout_gswzcxcl, R.id.layout_crjcx, R.id.layout_zxhpcx };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		getScreenWidth();
		view = inflater.inflate(R.layout.layout_search, null);

		// 绑定事件
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mGoBack);

		initLayout();

		// 显示界面
		setContentView(view);
	}

	/**
	 * Stores both screen dimensions in pixels; it must run before initLayout, which reads them.
	 */
	private void getScreenWidth() {
		Point size = new Point();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}

	// 各项ButtonId
	private int[] btns = new int[] { R.id.btn_clwzcx, R.id.btn_jszkscx, R.id.btn_wfjfcx, R.id.btn_hzcx,
			R.id.btn_edzbljdcx, R.id.btn_bayzcx, R.id.btn_gswzcxcl, R.id.btn_crjcx, R.id.btn_zxhpcx };

	// 各项按钮名称
	private int[] strs = new int[] { R.string.search_clwzcx, R.string.search_jszkscx, R.string.search_wfjfcx,
			R.string.search_hzcx, R.string.title_edzbljdcx, R.string.search_bayzcx, R.string.title_gswzcxcl,
			R.string.search_crjcx, R.string.search_zxhpcx };

	// 各项按钮的链接
	private String[] links = new String[] { "http://gajadmin.qz.gov.cn/was/portals/cxfw/searchclwf.jsp",
			"http://61.130.72.151/qzgaj/cgs/xxgg/yygg/", "http://gajadmin.qz.gov.cn/was/portals/cxfw/searchwfjf.jsp",
			"http://gajadmin.qz.gov.cn/was/portals/cxfw/secondIdschedule.jsp",
			"http://gajadmin.qz.gov.cn/was/portals/cxfw/secondIdschedule.jsp",
			"http://www.zjsgat.gov.cn:8080/was/portals/webSend/bay.jsp",
			"http://www.zjsgat.gov.cn:9087/ids/user/login.jsp?message=%C7%EB%CF%C8%B5%C7%C2%BC%A3%A1&returnUrl=http://www.zjsgat.gov.cn:26080/zzwfcl/user/index.do",
			"http://www.zjsgat.gov.cn:8080/was/portals/webSend/crj.jsp", "http://zzxh.zjsgat.gov.cn:6081/zjwwzzxh/" };

	/**
	 * 初始化布局的内容
	 */
	private void initLayout() {
		getItemSize();
		for (int i = 0; i < layouts.length; i++) {
			// 初始化布局
			LinearLayout ll = (LinearLayout) view.findViewById(layouts[i]);
			// Every tile gets the same computed size plus a 0.5 dp margin on each side.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			lp.setMargins(Utils.dip2px(this, (float) 0.5), Utils.dip2px(this, (float) 0.5),
					Utils.dip2px(this, (float) 0.5), Utils.dip2px(this, (float) 0.5));
			ll.setLayoutParams(lp);

			// 初始化按钮
			Button btn = (Button) view.findViewById(btns[i]);
			// Buttons are square and a sixth of the screen width, for example 180 px on a 1080 px
			// wide screen.
			btn.setLayoutParams(new LinearLayout.LayoutParams(this.screenWidth / 6, this.screenWidth / 6));
			// Copied to a final local so that each listener keeps its own tile index.
			final int index = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("title", getString(strs[index]));
					intent.putExtra("linkurl", links[index]);
					intent.setClass(SearchActivity.this, LinkActivity.class);
					startActivity(intent);
				}
			});
		}

	}

	/**
	 * 根据屏幕尺寸设置LinearLayout的大小
	 */
	private void getItemSize() {
		// 获得单个Item的宽度
		this.itemWidth = this.screenWidth / 3;
		// The height is the larger of 1.2 times the width and a third of the height left after 75
		// dp. For a 1080x1920 screen where 75 dp is 225 px: the width is 360 and 360*12/10 = 432,
		// while (1920-225)/3 = 565, so the height is 565.
		if ((itemWidth * 12 / 10) >= ((this.screenHeight - Utils.dip2px(this, (float) 75)) / 3)) {
			itemHeight = itemWidth * 12 / 10;
		} else {
			itemHeight = ((this.screenHeight - Utils.dip2px(this, (float) 75)) / 3);
		}
	}

	/**
	 * 返回
	 */
	View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchActivity.this.finish();
		}
	};
}
