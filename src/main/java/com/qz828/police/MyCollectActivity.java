package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qz828.adapter.NewsThumbAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.control.SwipeListView;
import com.qz828.model.NewsThumbModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's saved news items one page of PAGE_SIZE at a time and loads the next page when
 * the list is scrolled to its end. Swiping a row right deletes that saved item.
 */
public class MyCollectActivity extends Activity implements AbsListView.OnScrollListener {

	private final int PAGE_SIZE = 10; // 每次的递增的数量
	private int CURR_PAGE = 1; // 当前页码，从1开始
	private int CACHE_RECORD; // 查询到总共的记录数

	private List<NewsThumbModel> itemList; // 数据集合
	private List<NewsThumbModel> tmpItemList;

	private TextView noData; // 加载无数据时显示
	private LinearLayout loading; // 滚动加载时显示
	private Handler handler;
	private boolean refreshable; // 重复刷新标志
	private Button btn_back;
	private NewsThumbAdapter adapter;

	private int NEWS_SORTID = 0;
	private int START_NEWSID = 0;
	private int DEL_COUNT = 0; // 已删除的收藏数

	private SwipeListView listView;
	private View rootView;
	private LayoutInflater inflater;

	private int screenWidth;
	
	private boolean isWaitThread = false;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The inflater is taken before super.onCreate, and rootView is built before setContentView
		// so the error layout can be adjusted first.
		inflater = this.getLayoutInflater();
		super.onCreate(savedInstanceState);
		
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			getScreenWidth();
			
			rootView = inflater.inflate(R.layout.layout_collect, null);
			// The count is not needed to build the screen, so it is waited for off the main thread.
			new Thread() {
				public void run() {
					waitThread();
				}
			}.start();
			initView(rootView);
			
			updateNews();
		} else {
			rootView = inflater.inflate(R.layout.layout_error, null);
			TextView tvError = (TextView)rootView.findViewById(R.id.errMsg);
			tvError.setText(R.string.not_connect);
			
			RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.topError);
			layout.setVisibility(View.GONE);
		}
		
		setContentView(rootView);
	}
	
	/**
	 * CountDownLatch(1) makes await return only after MyThread has stored CACHE_RECORD.
	 * isWaitThread becomes true only when the count came back negative, so later calls then skip
	 * the request.
	 */
	public void waitThread() {
		if (!isWaitThread) {
			CountDownLatch cdl = new CountDownLatch(1);

			new MyThread(cdl).start();
			
			try {
				cdl.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (CACHE_RECORD < 0) {
				isWaitThread = true;
			}
		}
	}
	
	/**
	 * 获取记录总数
	 * */
	private int getNewsCount() {
		// Returns 0 when offline, when ret is not 1, or when the reply does not parse.
		int record = 0;
		
		// 获取网络状态
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			JsonHttp jsonHttp = new JsonHttp();
			String json = jsonHttp.GetNewsCount("GetNewsCount", NEWS_SORTID);

			try {
				JSONObject jsonObject = new JSONObject(json);
				int ret = jsonObject.getInt("ret");
				if (ret == 1) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					record = dataObject.getInt("record");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return record;
	}

	public class MyThread extends Thread {
		private CountDownLatch cdl;

		public MyThread(CountDownLatch cdl) {
			this.cdl = cdl;
		}

		@Override
		public void run() {
			super.run();

			CACHE_RECORD = getNewsCount();
			cdl.countDown();
		}
	}

	/***
	 * 初始化控件
	 * */
	@SuppressWarnings("deprecation")
	private void initView(View v) {
		listView = (SwipeListView) v.findViewById(R.id.vp_newslist);
		// The swipe-revealed button area is a quarter of the screen, e.g. 270 px on a 1080 px
		// screen.
		listView.setRightViewWidth(screenWidth / 4);
		noData = (TextView) v.findViewById(R.id.tv_nodata);
		loading = (LinearLayout) v.findViewById(R.id.loading);
		
		btn_back = (Button)v.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mBack);

		itemList = new ArrayList<NewsThumbModel>();

		adapter = new NewsThumbAdapter(this, isConnection, itemList, 0, listView.getRightViewWidth());
		handler = createHandler();
		refreshable = true;
		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		listView.setOnScrollListener(this);
		
		// 右侧按钮点击时删除该收藏
		adapter.setOnRightItemClickListener(new NewsThumbAdapter.onRightItemClickListener() {	
			@Override
			public void onRightItemClick(View v, final int position) {
				// Runs on its own thread, so the reply reaches the list only through handler. The
				// list and views are changed only on the main thread. The item is taken here, as
				// the row shows it now, so an earlier delete that lands meanwhile cannot shift it.
				final NewsThumbModel item = itemList.get(position);

				new Thread() {
					public void run() {
						SharedPreferences preference = getSharedPreferences(
								"User", Context.MODE_PRIVATE);
						Map<String, String> userMap = (Map<String, String>) preference.getAll();
						String userid = userMap.get("userid");

						JsonHttp jsonHttp = new JsonHttp();
						String jsonData = jsonHttp.DeleteCollect("DeleteCollect",
								item.getNewsId(),
								Integer.parseInt(userid));
						
						if (jsonData != null && !"".equals(jsonData)) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(jsonData);
								int ret = jsonObject.getInt("ret");
								
								Message msg = new Message();
								
								if (1 == ret) {
									msg.what = 2;
									// The handler finds the item's row when the reply arrives.
									msg.obj = item;
								// 没有数据
								} else if (2 == ret) {
									msg.what = 3;
								}
								
								// A ret other than 1 or 2 still sends a message with what 0, which
								// the handler ignores.
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
			}
		});

		adapter.setOnLeftItemClickListener(new NewsThumbAdapter.onLeftItemClickListener() {		
			@Override
			public void onLeftItemClick(View v, int position) {
				Intent intent = new Intent();
				intent.putExtra("newsId", itemList.get(position).getNewsId());
				intent.setClass(MyCollectActivity.this, NewsActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 接收消息，处理消息，此Handler会与当前主线程一块运行
	 * */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				// 网络访问成功填写数据
				case 1:

					// A null tmpItemList means the request returned nothing. The spinner still
					// hides.
					if (tmpItemList != null) {
						itemList.addAll(tmpItemList);
						loading.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					} else {
						loading.setVisibility(View.GONE);
					}

					// Only a page that brought items lets scrolling ask for the next one: after an
					// empty or failed page, each relayout would fire onScroll and ask again.
					refreshable = tmpItemList != null && !tmpItemList.isEmpty();
					break;
				case 2:
					// The row's index among the visible child views, because getChildAt counts
					// from the first visible row.
					int index = itemList.indexOf(msg.obj);
					itemList.remove(index);
					listView.deleteItem(listView.getChildAt(index - listView.getFirstVisiblePosition()));
					adapter.notifyDataSetChanged();
					DEL_COUNT += 1;
					break;
				case 3:
					// Swaps the whole screen for the error layout, and the list is no longer
					// shown.
					setContentView(R.layout.layout_error);
					TextView tvError = (TextView)findViewById(R.id.errMsg);
					tvError.setText(R.string.no_content);

					break;
				}
			}
		};

		return handler;
	}

	/**
	 * 获得当前的Handler
	 * */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 重新开启一个工作线程去获取新的新闻
	 * */
	private void updateNews() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Page 1 starts at offset 0 and page 2 at 10, with PAGE_SIZE 10, less the items
				// deleted here, which the server no longer lists. CURR_PAGE advances even when the
				// request failed, so a failed page is not requested again.
				START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE - DEL_COUNT; // 开始新闻ID
				tmpItemList = getJsonNewsList();
				CURR_PAGE += 1;

				try {
					// The half-second pause holds the loading indicator on screen before results
					// appear.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Message message = new Message();
				message.what = 1;
				// 向主线程获取新闻消息
				getHandler().sendMessage(message);
			}
		});
		thread.start();
	}

	/***
	 * 获得收藏列表数据
	 * */
	private ArrayList<NewsThumbModel> getJsonNewsList() {
		// Returns an empty list when there is no userid or ret is not 1, and null when the reply
		// is empty. Case 1 of the handler accepts both.
		ArrayList<NewsThumbModel> itemList = new ArrayList<NewsThumbModel>();

		JsonHttp jsonHttp = new JsonHttp();
		SharedPreferences preference = getSharedPreferences("User",
				Context.MODE_PRIVATE);
		Map<String, String> userMap = (Map<String, String>) preference.getAll();
		String userid = userMap.get("userid");

		if (userid != null && !"".equals(userid)) {

			Map<String, NewsThumbModel> news = new HashMap<String, NewsThumbModel>();
			String jsonData = jsonHttp.GetCollectList("GetCollectList",
					Integer.parseInt(userid), PAGE_SIZE, START_NEWSID);

			if (jsonData != null && !"".equals(jsonData)) {
				try {
					JSONObject jsonObject = new JSONObject(jsonData);
					int retCode = jsonObject.getInt("ret");
					if (retCode == 1) {
						JSONObject dataObject = jsonObject.getJSONObject("data");
						JSONArray jsonArray = dataObject.getJSONArray("list");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jo = (JSONObject) jsonArray.opt(i);

							int newsId = jo.getInt("newsid");
							String title = jo.getString("title");
							String brief = jo.getString("brief");
							String picUrl = jo.getString("picurl");
							boolean video = jo.getBoolean("video");

							NewsThumbModel model = new NewsThumbModel();
							model.setNewsId(newsId);
							model.setTitle(title);
							model.setBrief(brief);
							model.setPicUrl(picUrl);
							model.setVideo(video);

							itemList.add(model);
							// Called from the worker thread, once per item, before the items reach
							// itemList on the main thread.
							adapter.addItem();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				itemList = null;
			}
		}

		return itemList;
	}

	/**
	 * 刷新数据
	 * */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 当滚动到最后一行且最后一行可见的时候
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0) {
			// refreshable blocks a second page request until message 1 resets it after a page
			// with items. onScroll fires repeatedly while the last row stays visible.
			if (refreshable) { // 可刷新
				
				// 获取网络状态
				isConnection = cd.isConnectingToInternet();
				if (isConnection) {
					refreshable = false;
					loading.setVisibility(View.VISIBLE);
					updateNews();
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	//***************返回****************
	
	View.OnClickListener mBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();	
		}
	};
	
	//***************网络连接***************
	private NetworkDetector cd;// 网络检测
	private Boolean isConnection = false;// 网络状态
	
	
	//*********************获取屏幕大小*****************
	
	void getScreenWidth() {
		Point size = new Point();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;
	}
}
