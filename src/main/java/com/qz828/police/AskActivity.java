/*
 * Builds a four-tile menu screen: it reads the display size, inflates the layout, wires the back
 * button, then sizes each tile and binds its button to start another activity. The arrays layouts,
 * btns, strs and cls are read in parallel, so tile i uses the i-th entry of each. Their order must
 * stay matched, and btns and cls need at least as many entries as layouts.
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
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.qz828.common.Utils;

/**
 * 互动
 *
 */
public class AskActivity extends Activity {
	private Button btn_back;
	private View view;
	private LayoutInflater inflater;
	private View verr;
	private int screenWidth;
	private int screenHeight;
	private int itemWidth;// 单个item的宽度
	private int itemHeight;// 单个item的高度
	private int layouts[] = new int[] { R.id.layout_zxzx, R.id.layout_jzxx, R.id.layout_tqwz, R.id.layout_wbwx };
	private int btns[] = new int[] { R.id.btn_zxzx, R.id.btn_jzxx, R.id.btn_tqwz, R.id.btn_wbwx };
	private int strs[] = new int[] { R.string.ask_zxzx, R.string.ask_jzxx, R.string.ask_tqwz, R.id.btn_wbwx };
	private Class cls[] = new Class[] { AnswerListActivity.class, AnswerMailActivity.class, LinkActivity.class, WbWxActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		getScreenWidth();
		view = inflater.inflate(R.layout.layout_ask, null);
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mGoBack);
		setContentView(view);
		// Must follow setContentView, because initLayout finds the tiles through the activity's
		// findViewById, which returns null before content is set.
		initLayout();
	}

	private void getScreenWidth() {
		Point size = new Point();
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}

	private void initLayout() {
		getItemSize();
		for (int i = 0; i < layouts.length; i++) {
			LinearLayout ll = (LinearLayout) findViewById(layouts[i]);
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = itemWidth;
			lp.height = itemHeight;
			lp.setMargins(Utils.dip2px(this, 0.5f), Utils.dip2px(this, 0.5f), Utils.dip2px(this, 0.5f), Utils.dip2px(this, 0.5f));
			ll.setLayoutParams(lp);
			Button btn = (Button) findViewById(btns[i]);
			// Each button is a square one quarter of the screen width, e.g. 270 by 270 on a
			// 1080-pixel-wide display.
			btn.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, screenWidth / 4));
			// The click listener captures this final copy of i, so each button keeps its own tile
			// index.
			final int index = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Class c = cls[index];
					// The LinkActivity tile gets a title and URL, the consultation list its type 1;
					// the other activities are started with an empty intent.
					if (AnswerListActivity.class == c) intent.putExtra("typeId", 1);
					if (LinkActivity.class == c) {
						intent.putExtra("title", getString(strs[index]));
						intent.putExtra("linkurl", "http://bbs.forum.example/forum.php?mod=forumdisplay&fid=248&mobile=2");
					}
					intent.setClass(AskActivity.this, cls[index]);
					AskActivity.this.startActivity(intent);
				}
			});
		}
	}

	private void getItemSize() {
		this.itemWidth = screenWidth / 2;
		// Tiles are half the screen wide. Their height fills half of the screen left after the 75
		// value passed through Utils.dip2px. For example, with a 1080 by 1920 screen and a dip2px
		// result of 225, itemWidth is 540 and 540*3/5 = 324 is less than (1920-225)/2 = 847, so
		// itemHeight is 847. Only when 3/5 of the width reaches that space does the height become
		// 1.2 times the width, e.g. 648.
		if ((itemWidth * 3 / 5) < (screenHeight - Utils.dip2px(this, 75)) / 2) {
			itemHeight = (screenHeight - Utils.dip2px(this, 75)) / 2;
		} else
			itemHeight = itemWidth * 12 / 10;
	}

	View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AskActivity.this.finish();
		}
	};
}
