/*
 * Shows a horizontally scrolling row of column tabs built from a fixed list of six channels, each
 * paired with a numeric channel id. A TitleFragment per channel is stacked in one container.
 * Fragments are created lazily and stored on their ChannelItemModel, so each is added once and
 * afterwards only shown or hidden. Selecting a tab, either the initial columnSelectIndex or a tap,
 * posts a what-2 message whose handling shows the chosen fragment and hides the rest. The channel
 * list, the screen width and the handler must all exist before initTabColumn runs. Without
 * connectivity only a toast appears and no layout is set.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.NetworkDetector;
import com.qz828.control.ColumnHorizontalScrollView;
import com.qz828.fragment.TitleFragment;
import com.qz828.model.ChannelItemModel;

import java.util.ArrayList;

/**
 * 了解警务
 */
public class LookActivity extends FragmentActivity {
	/** 头部菜单类别 */
	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	public ImageView shade_left;
	public ImageView shade_right;
	private LinearLayout mRadioGroup_content;
	/** 当前选中的栏目 */
	private int columnSelectIndex = 0;
	private Button btn_back;
	private LinearLayout loading;
	private NetworkDetector cd;
	private Boolean isConnection = false;
	private Handler handler;// 用来更新UI的Handler
	/** 新闻栏目切换的item数据 */
	private ArrayList<ChannelItemModel> channelList;
	private int screenWidth;

	public static final int CHANNELRESULT = 10;

	RelativeLayout rl_column;
	private int mScreenWidth = 0;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			setContentView(R.layout.layout_look);
			initChannelItem();
			getScreenWidth();

			shade_left = (ImageView) findViewById(R.id.shade_left);
			shade_right = (ImageView) findViewById(R.id.shade_right);
			mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
			mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content);
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LookActivity.this.finish();
				}
			});
			// Must be assigned before initTabColumn, which sends a message to it while building
			// the row.
			handler = createHandler();
			initTabColumn();
		} else {
			Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 选择的Column里面的Tab
	 */
	@SuppressLint("ResourceAsColor")
	private void initTabColumn() {
		mRadioGroup_content.removeAllViews();
		int count = channelList.size();
		// Receives the width measured by getScreenWidth, so that call must come earlier in
		// onCreate.
		mColumnHorizontalScrollView.setParam(this, screenWidth, mRadioGroup_content, shade_left, shade_right, rl_column);
		for (int i = 0; i < count; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			TextView columnTextView = new TextView(this);
			columnTextView.setTextAppearance(this, R.style.top_category_scroll_view_item_text);
			columnTextView.setBackgroundResource(R.drawable.radio_buttong_bg);
			columnTextView.setGravity(Gravity.CENTER);
			// Each tab's view id equals its position in channelList.
			columnTextView.setId(i);
			columnTextView.setPadding(0, 0, 0, 0);
			columnTextView.setMaxLines(1);
			// Five spaces on each side widen the tab around its channel name.
			columnTextView.setText("     " + channelList.get(i).getChannelName() + "     ");
			mRadioGroup_content.addView(columnTextView, i, params);
			// For the initially selected tab, e.g. index 0, the fragment is created and added if
			// needed, and then a what-2 message is queued. The handler runs only after this loop
			// finishes, so all tabs exist by then.
			if (columnSelectIndex == i) {
				if (channelList.get(i).getNewsHomeFragment() == null) {
					channelList.get(i).setNewsHomeFragment(new TitleFragment(channelList.get(i).getChannelId()));
					getSupportFragmentManager().beginTransaction().add(R.id.container, channelList.get(i).getNewsHomeFragment()).commitAllowingStateLoss();
				}
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = columnSelectIndex;
				handler.sendMessage(msg);
				columnTextView.setSelected(true);
			}
			columnTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds the clicked tab by identity, selects it and clears the others. Its
					// position becomes columnSelectIndex and is sent as arg1 so the handler
					// switches fragments.
					for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
						View localView = mRadioGroup_content.getChildAt(i);
						if (localView != v)
							localView.setSelected(false);
						else {
							localView.setSelected(true);
							columnSelectIndex = i;
							// A first tap on a channel adds its new fragment here. The queued
							// what-2 message then shows it and hides the rest.
							if (channelList.get(i).getNewsHomeFragment() == null) {
								channelList.get(i).setNewsHomeFragment(new TitleFragment(channelList.get(i).getChannelId()));
								getSupportFragmentManager().beginTransaction().add(R.id.container, channelList.get(i).getNewsHomeFragment()).commitAllowingStateLoss();
							}
							Message msg = new Message();
							msg.what = 2;
							msg.arg1 = i;
							handler.sendMessage(msg);
						}
					}
				}
			});
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Rebuilds the tab row when the channel list exists; otherwise it hides the
					// loading view and shows a toast.
					if (channelList != null)
						initTabColumn();
					else {
						loading.setVisibility(View.GONE);
						Toast.makeText(LookActivity.this, "没有获取到数据，请检查您的网络状况！", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					// Walks every channel. For example, arg1 = 2 with fragments at 0 and 2 hides
					// 0, shows 2 and skips channels that have no fragment. If channel 2 had none,
					// one is created and added instead.
					for (int i = 0; i < channelList.size(); i++) {
						if (i != msg.arg1) {
							if (channelList.get(i).getNewsHomeFragment() != null)
								getSupportFragmentManager().beginTransaction().hide(channelList.get(i).getNewsHomeFragment()).commitAllowingStateLoss();
						} else {
							if (channelList.get(i).getNewsHomeFragment() != null)
								getSupportFragmentManager().beginTransaction().show(channelList.get(i).getNewsHomeFragment()).commitAllowingStateLoss();
							else {
								channelList.get(i).setNewsHomeFragment(new TitleFragment(channelList.get(i).getChannelId()));
								getSupportFragmentManager().beginTransaction().add(R.id.container, channelList.get(i).getNewsHomeFragment()).commitAllowingStateLoss();
							}
						}
					}
					break;
				}
			}
		};
		return handler;
	}

	public Handler getHandler() {
		return handler;
	}

	void getScreenWidth() {
		Point size = new Point();
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;
	}

	private void initChannelItem() {
		String[] titles = new String[] { "图片新闻", "警务报道", "公安视频", "典型案例", "公告公示", "窗口电话" };
		// Ids pair with titles by index, so the third channel gets id 6. Both arrays must keep the
		// same length.
		int[] sortids = new int[] { 4, 5, 6, 31, 11, 12 };
		channelList = new ArrayList<ChannelItemModel>();
		for (int i = 0; i < titles.length; i++) {
			ChannelItemModel channelItem = new ChannelItemModel();
			channelItem.setChannelId(sortids[i]);
			channelItem.setChannelName(titles[i]);
			channelList.add(channelItem);
		}
	}
}
