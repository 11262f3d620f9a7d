/*
 * Shows a paged list of news thumbnails for one category and loads further pages when the list is
 * scrolled to its end. With a network connection, view creation first fetches the category's total
 * count on a worker thread and blocks until it arrives. It then builds the list and requests the
 * first page. Each page request runs on a new background thread that fills tmpItemList and
 * advances CURR_PAGE, then posts message 1 to a handler that appends the items on the thread that
 * created it. onScroll clears refreshable and mAsyncTaskFree before asking for a page, and they
 * are set again once the result is handled. Tapping a row opens that article by its news id.
 */
package com.qz828.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qz828.adapter.NewsThumbAdapter;
import com.qz828.common.AsyncTaskListener;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.model.NewsThumbModel;
import com.qz828.police.NewsActivity;
import com.qz828.police.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleFragment extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	// 定义数据长度
	private final int PAGE_SIZE = 10;// 每次取10条数据
	/**
	 * One-based page to fetch next; it is advanced only when a fetch returned items, so an empty
	 * fetch retries the same page.
	 */
	private int CURR_PAGE = 1;// 当前页
	private int NEWS_SORTID = 0;// 新闻分类id
	private int START_NEWSID = 0;// 新闻开始id
	/**
	 * Total record count reported by the last successful list response; it starts at PAGE_SIZE
	 * until a response arrives.
	 */
	private int DATA_RECORD = PAGE_SIZE;// 当前页读取数据记录
	/**
	 * Items parsed from the most recent list response; it is reset at the start of each parse.
	 */
	private int DATA_NUM = 0;// 已读取数据记录
	private NetworkDetector cd;// 网络探针
	/**
	 * Once true, waitThread skips the count request entirely.
	 */
	private boolean isWaitThread = false;

	private Boolean isConnection = false;
	private ListView listView;// ListView
	private NewsThumbAdapter adapter;
	private TextView noData;// 无数据
	private LinearLayout loading;// 正在加载
	private List<NewsThumbModel> itemList; // 存放列表项listItem数据
	private List<NewsThumbModel> tmpItemList; // 存放临时列表项listItem数据
	private boolean refreshable;// 能否加载下一页
	private boolean mAsyncTaskFree;// 判断异步任务是否可用
	/**
	 * Count from GetNewsCount, handed to the adapter; it stays 0 when offline, when ret is not 1
	 * or when parsing fails.
	 */
	private int CACHE_RECORD = 0;// 缓存数据记录
	private Handler handler;// 消息中心处理
	private View rootView;

	public TitleFragment() {

	}

	/**
	 * sortId selects the category for both the count request and every list request.
	 */
	public TitleFragment(int sortId) {
		this.NEWS_SORTID = sortId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Connectivity is checked once here; the offline branch never calls initView, so the list,
		// adapter and handler stay unset.
		cd = new NetworkDetector(getActivity());
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {

			rootView = inflater.inflate(R.layout.fragment_thumb, container,
					false);

			// Must run before initView, because the adapter is built with CACHE_RECORD.
			waitThread();
			initView(rootView);
			updateNews();

		} else {
			rootView = inflater.inflate(R.layout.layout_error, container, false);
			((TextView) rootView.findViewById(R.id.errMsg))
					.setText(R.string.not_connect);
			((RelativeLayout) rootView.findViewById(R.id.topError))
					.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// 在后台线程获取新闻篇数并等待其完成
	public void waitThread() {
		if (!isWaitThread) {
			// With a count of 1, await returns as soon as MyThread calls countDown; if
			// interrupted, it goes on with whatever CACHE_RECORD holds.
			CountDownLatch cdl = new CountDownLatch(1);
			new MyThread(cdl).start();

			try {
				cdl.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Only a negative count marks the wait as done; zero or positive counts let a later
			// call fetch again.
			if (CACHE_RECORD < 0) {
				this.isWaitThread = true;
			}
		}
	}

	public class MyThread extends Thread {
		private CountDownLatch cdl;

		public MyThread(CountDownLatch cdl) {
			this.cdl = cdl;
		}

		public void run() {
			super.run();
			// Assigning before countDown makes the value visible to the thread returning from
			// await.
			CACHE_RECORD = getNewsCount();
			cdl.countDown();
		}
	}

	// 获取新闻篇数
	private int getNewsCount() {
		int record = 0;
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			JsonHttp jsonHttp = new JsonHttp();
			String jsonResults = jsonHttp.GetNewsCount("GetNewsCount",
					NEWS_SORTID);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonResults);
				// Only ret 1 reads the record; any other code leaves 0.
				if (jsonObject.getInt("ret") == 1) {
					record = jsonObject.getJSONObject("data").getInt("record");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return record;
	}

	private void initView(View v) {
		listView = (ListView) v.findViewById(R.id.lv_thumb);
		noData = (TextView) v.findViewById(R.id.thumb_nodata);
		loading = (LinearLayout) v.findViewById(R.id.thumb_loading);
		itemList = new ArrayList<NewsThumbModel>();
		CURR_PAGE = 1;// 新列表从第一页读起
		adapter = new NewsThumbAdapter(getActivity(), isConnection, itemList,
				CACHE_RECORD);
		handler = createHandler();
		refreshable = true;
		mAsyncTaskFree = true;
		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {

				// Runs on the thread that created the handler; tmpItemList is null when the last
				// request returned no items. While fewer items are shown than the server reported,
				// that was a failed request, and scrolling may load the page again.
				case 1:
					if (tmpItemList != null) {
						itemList.addAll(tmpItemList);
						adapter.notifyDataSetChanged();
						// The callback is replaced on each successful page, and mAsyncTaskFree is
						// set back only when the adapter calls postExec, so scrolling cannot
						// request more until then.
						adapter.setCallBack(new AsyncTaskListener() {

							@Override
							public void postExec() {
								mAsyncTaskFree = true;
							}

						});
						adapter.doSth();
						// 数据加载完成
						refreshable = true;
					} else if (itemList.size() < DATA_RECORD) {
						refreshable = true;
						mAsyncTaskFree = true;
					}

					// Loading is hidden in every case. Example: DATA_RECORD 25 with 25 items shown
					// and an empty response leaves both flags false, so paging stops.
					loading.setVisibility(View.GONE);
					break;

				}
			}
		};
		return handler;
	}

	public Handler getHandler() {
		return handler;
	}

	// 更新新闻缩略
	private void updateNews() {
		new Thread(new Runnable() {
			public void run() {
				// Offset of the first item on the page: page 1 gives 0, page 3 gives 20.
				START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;// 起始新闻id
				tmpItemList = getJsonNewsList();
				// getJsonNewsList never returns null; an empty result is turned into null here,
				// which the handler reads as nothing to append.
				if (tmpItemList.size() > 0) {
					CURR_PAGE++;
				} else {
					tmpItemList = null;
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = 1;
				// The message goes to the handler made in initView, so the list is changed on that
				// thread rather than on this worker.
				getHandler().sendMessage(message);
			}
		}).start();
	}

	private ArrayList<NewsThumbModel> getJsonNewsList() {
		JSONObject jsonObject;
		ArrayList<NewsThumbModel> itemList = new ArrayList<NewsThumbModel>();
		JsonHttp jsonHttp = new JsonHttp();
		String jsonResults = jsonHttp.GetNewsList("GetNewsList", NEWS_SORTID,
				PAGE_SIZE, START_NEWSID, true);

		try {
			// Reset before parsing so DATA_NUM counts only this response.
			DATA_NUM = 0;
			jsonObject = new JSONObject(jsonResults);

			int retCode = jsonObject.getInt("ret");
			if (retCode == 1) {
				JSONObject dataObject = jsonObject.getJSONObject("data");
				// Refreshed from each successful response; the handler compares itemList's size
				// against it.
				DATA_RECORD = dataObject.getInt("record");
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
					DATA_NUM++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!itemList.isEmpty() && itemList.size() < DATA_NUM) {
			for (int i = itemList.size(); i < DATA_NUM; i++) {
				itemList.add(itemList.get(DATA_NUM - 1 - i));
			}
		}
		return itemList;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last visible row is the last item, for example first 12, visible 8 and
		// total 20.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// totalItemCount 0 is excluded so an empty list does not trigger a load.
			if (totalItemCount != 0 && refreshable && mAsyncTaskFree) {
				isConnection = cd.isConnectingToInternet();
				if (isConnection) {
					refreshable = false;// 不可加载下一页
					mAsyncTaskFree = false;// 限制异步任务调用
					loading.setVisibility(View.VISIBLE);
					updateNews();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The click position indexes itemList directly, since this list adds no header rows.
		intent.putExtra("newsId", itemList.get(position).getNewsId());
		intent.setClass(getActivity(), NewsActivity.class);
		getActivity().startActivity(intent);
	}
}
