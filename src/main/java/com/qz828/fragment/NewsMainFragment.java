/*
 * Builds a horizontally scrolling row of news category tabs and switches between one TitleFragment
 * per category inside R.id.container. onCreateView checks connectivity, then inflates and caches
 * the root view once. On that first inflation it measures the screen width, builds channelList
 * from fixed arrays, creates the handler and builds the tabs. Selecting a tab, whether the initial
 * index or a tap, creates that channel's fragment on first use and posts message 2. The handler
 * then shows that fragment and hides the rest. initChannelItem and createHandler must run before
 * initTabColumn, which reads channelList and sends to handler.
 */
package com.qz828.fragment;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.NetworkDetector;
import com.qz828.control.ColumnHorizontalScrollView;
import com.qz828.model.ChannelItemModel;
import com.qz828.police.R;

import java.util.ArrayList;

public class NewsMainFragment extends Fragment {

	/**
	 * 自定义HorizontalScrollView
	 */
	private ColumnHorizontalScrollView mColumnHorizontalScrollView;

	private LinearLayout mRadioGroup_content;
	private LinearLayout loading;// 载入动画
	RelativeLayout rl_column;
	private RelativeLayout btn_back;// 返回按钮

	/** 新闻分类列表 */
	private ArrayList<ChannelItemModel> channelList;
	/** 当前选中的栏目 */
	private int columnSelectIndex = 0;
	/** 左阴影部分 */
	public ImageView shade_left;
	/** 右阴影部分 */
	public ImageView shade_right;
	/** 屏幕宽度 */
	private int mScreenWidth = 0;
	/** 调整返回的RESULTCODE */
	public final static int CHANNELRESULT = 10;

	private Handler handler;
	private View rootView = null;
	private int screenWidth;
	private ImageView button_more_columns;
	private NetworkDetector cd;
	private Boolean isConnection = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 检测网络连接
		cd = new NetworkDetector(getActivity());
		isConnection = cd.isConnectingToInternet();
		// 如果有网络连接，进行网络资源访问
		if (isConnection) {
			// Inflation and setup happen only while rootView is null, so later calls reuse the
			// same tabs and child fragments instead of rebuilding them.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.layout_newshome, container, false);
				// 得到屏幕宽度
				getScreenWidth();
				// 栏目信息
				initChannelItem();
				shade_left = (ImageView) rootView.findViewById(R.id.shade_left);
				shade_right = (ImageView) rootView.findViewById(R.id.shade_right);
				mColumnHorizontalScrollView = (ColumnHorizontalScrollView) rootView.findViewById(R.id.mColumnHorizontalScrollView);

				mRadioGroup_content = (LinearLayout) rootView.findViewById(R.id.mRadioGroup_content);
				// 创建消息处理器
				handler = createHandler();

				initTabColumn();
			}
			// A view can have only one parent, so the cached view is detached from any previous
			// container before it is returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			// Without a connection only a toast is shown, and rootView is returned as it stands,
			// which is null on a first call.
			Toast.makeText(getActivity(), getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
		}
		return rootView;
	}

	// 初始化栏目
	@SuppressLint("ResourceAsColor")
	private void initTabColumn() {
		// Clearing first lets handler message 1 rebuild the row without duplicating tabs.
		mRadioGroup_content.removeAllViews();
		// 得到栏目数量
		int count = channelList.size();
		// 将全屏宽度和阴影部分以及栏目赋值给特定控件
		mColumnHorizontalScrollView.setParam(getActivity(), screenWidth,
				mRadioGroup_content, shade_left, shade_right, rl_column);

		// 遍历栏目数量
		for (int i = 0; i < count; i++) {
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
			TextView columnTextView = new TextView(getActivity());
			columnTextView.setTextAppearance(getActivity(),R.style.top_category_scroll_view_item_text);
			columnTextView.setBackgroundResource(R.drawable.radio_buttong_bg);
			// 标题居中
			columnTextView.setGravity(Gravity.CENTER);
			// The id equals the channel index; the click handler finds the tab by comparing views,
			// not ids.
			columnTextView.setId(i);
			columnTextView.setPadding(0, 0, 0, 0);
			columnTextView.setMaxLines(1);
			columnTextView.setText("     " + channelList.get(i).getChannelName() + "     ");
			// Inserting at index i keeps child order equal to channelList order, so child i in the
			// click loop maps to channelList.get(i).
			mRadioGroup_content.addView(columnTextView, i,params);
			// For the initial selection, the fragment is created and added only if this channel
			// has none yet; commitAllowingStateLoss avoids an exception if the activity state was
			// already saved.
			if (columnSelectIndex == i) {
				if (channelList.get(i).getNewsHomeFragment() == null) {
					channelList.get(i).setNewsHomeFragment(new TitleFragment(channelList.get(i).getChannelId()));
					getFragmentManager().beginTransaction().add(R.id.container, channelList.get(i).getNewsHomeFragment()).commitAllowingStateLoss();

				}
				// The message is handled after initTabColumn returns, and that handling hides
				// every other channel's fragment.
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = columnSelectIndex;
				handler.sendMessage(msg);
				columnTextView.setSelected(true);
			}

			columnTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Walks every tab: all others are deselected, and the tapped one is selected
					// and its child index recorded as columnSelectIndex.
					for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
						View tabView = mRadioGroup_content.getChildAt(i);
						if (tabView != v)
							tabView.setSelected(false);
						else {
							tabView.setSelected(true);
							columnSelectIndex = i;
							if (channelList.get(i).getNewsHomeFragment() == null) {

								channelList.get(i).setNewsHomeFragment(
										new TitleFragment(channelList.get(i)
												.getChannelId()));
								getFragmentManager()
										.beginTransaction()
										.add(R.id.container,
												channelList.get(i)
														.getNewsHomeFragment())
										.commitAllowingStateLoss();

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

	// 1：刷新栏目；2：显示选中栏目的页面并隐藏其余页面
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		// Created during onCreateView, so the no-argument Handler uses the main thread's looper
		// and its fragment transactions run on the UI thread.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// A non-null channelList rebuilds the tab row; a null list only hides the loading
				// view and shows a toast.
				case 1:
					if (channelList != null) {
						initTabColumn();
					} else {
						loading.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "没有获取到数据，请检查您的网络状况！",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:

					// One transaction per channel: with arg1 = 2 and fragments for channels 0 and
					// 2, channel 0 is hidden, channel 2 shown, and channels without a fragment are
					// skipped.
					for (int i = 0; i < channelList.size(); i++) {
						if (i != msg.arg1) {
							if (channelList.get(i).getNewsHomeFragment() != null) {
								getFragmentManager()
										.beginTransaction()
										.hide(channelList.get(i)
												.getNewsHomeFragment())
										.commitAllowingStateLoss();
							}
						} else {
							if (channelList.get(i).getNewsHomeFragment() != null) {

								getFragmentManager()
										.beginTransaction()
										.show(channelList.get(i)
												.getNewsHomeFragment())
										.commitAllowingStateLoss();
							} else {
								// A message for a channel that has no fragment yet creates and
								// adds one, so arg1 never needs a prior tap.
								channelList.get(i).setNewsHomeFragment(
										new TitleFragment(channelList.get(i)
												.getChannelId()));
								getFragmentManager()
										.beginTransaction()
										.add(R.id.container,
												channelList.get(i)
														.getNewsHomeFragment())
										.commitAllowingStateLoss();
							}

						}
					}

					break;
				}
			}
		};
		return handler;
	}

	/**
	 * Lets other classes post message 1 or 2 to this fragment's handler.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 得到屏幕宽度
	 * */
	void getScreenWidth() {
		Point size = new Point();
		WindowManager wm = getActivity().getWindowManager();
		Display display = wm.getDefaultDisplay();
		// getSize fills the Point in pixels; only the width x is kept.
		display.getSize(size);
		screenWidth = size.x;
	}

	/**
	 * 初始化栏目列表：栏目名称与新闻类别ID
	 * */
	private void initChannelItem() {

		// titles and sortids are parallel arrays: the loop runs over titles.length and pairs
		// entries by index. For example, i = 3 pairs the fourth title with id 31, so both arrays
		// must stay the same length.
		String[] titles = { "图片新闻", "警务报道", "公安视频","典型案例","公告公示","窗口电话"};
		int[] sortids = {4,5,6,31,11,12};
		channelList = new ArrayList<ChannelItemModel>();
		for (int i = 0; i < titles.length; i++) {
			ChannelItemModel categoryModel = new ChannelItemModel();
			categoryModel.setChannelId(sortids[i]);
			categoryModel.setChannelName(titles[i]);
			channelList.add(categoryModel);
		}

	}

}
