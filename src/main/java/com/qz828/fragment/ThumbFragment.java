/*
 * Shows a paged list of news items with pictures for one sort id, and keeps one root view across
 * view recreations. On each online view creation it first blocks until a background count request
 * has stored the sort's record count in CACHE_RECORD. It then builds a fresh list and adapter,
 * passing that count, and requests the first page. Pages load on a new thread into tmpItemList and
 * are appended by a main-thread handler, which also starts adapter work through doSth and gives
 * the adapter a callback. Scrolling to the end loads the next page only when both the previous
 * load and that adapter work have finished.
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
import android.widget.Toast;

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

public class ThumbFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	private View rootView;
	private final int PAGE_SIZE = 10;
	private int CURR_PAGE = 1;
	
	private NewsThumbAdapter adapter;
	private ListView listView;
	private TextView noData;
	private LinearLayout loading;
	
	private List<NewsThumbModel> itemList;
	private List<NewsThumbModel> tmpItemList;
	private Handler handler;
	
	private boolean refreshable;
	/**
	 * Set false when a scroll load starts, and true again only by the adapter's postExec callback
	 * or by initView.
	 */
	private boolean mAsyncTaskFree;
	
	private int NEWS_SORTID = 0;
	private int START_NEWSID = 0;
	private int DATA_RECORD = 10;
	private int DATA_NUM = 0;
	/**
	 * Record count from the separate count request; it is 0 when offline, when ret is not 1, or on
	 * a parse error.
	 */
	private int CACHE_RECORD = 0;
	/**
	 * Once true, waitThread skips the count request; it becomes true only when CACHE_RECORD came
	 * back negative.
	 */
	private boolean isWaitThread = false;
	
	private NetworkDetector cd;
	private Boolean isConnection = false;

	public ThumbFragment() {
		super();
	}
	
	public ThumbFragment(int NEWS_SORTID) {
		super();
		this.NEWS_SORTID = NEWS_SORTID;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		cd = new NetworkDetector(getActivity());
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			// The root view is inflated once and kept; a View can have only one parent, so it is
			// detached from the previous container before it is returned again.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_thumb, container, false);
			}
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			// Must run before initView, which hands CACHE_RECORD to the adapter.
			waitThread();
			initView(rootView);
			updateNews();
		} else {
			// The error layout is not kept in rootView, so a later online call gets the list layout.
			View errorView = inflater.inflate(R.layout.layout_error, container, false);
			((TextView) errorView.findViewById(R.id.errMsg)).setText(R.string.not_connect);
			
			((RelativeLayout) errorView.findViewById(R.id.topError)).setVisibility(View.GONE);
			return errorView;
		}
		
		return rootView;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void waitThread() {
		if(!isWaitThread) {
			// The latch makes the calling thread, here the main thread from onCreateView, block
			// until MyThread has stored the count, while the network call itself runs on that
			// other thread.
			CountDownLatch cdl = new CountDownLatch(1);
			MyThread t = new MyThread(cdl);
			t.start();
			try {
				// An interrupt ends the wait early, and CACHE_RECORD keeps whatever value it holds
				// at that moment.
				cdl.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(CACHE_RECORD < 0) {
				isWaitThread = true;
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
			// The field is written before countDown, so the waiting thread sees the new value once
			// await returns.
			CACHE_RECORD = getNewsCount();
			cdl.countDown();
		}
	}
	
	private int getNewsCount() {
		int count = 0;
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			JsonHttp jsonHttp = new JsonHttp();
			String result = jsonHttp.GetNewsCount("GetNewsCount", NEWS_SORTID);
			try {
				JSONObject jsonObject = new JSONObject(result);
				int retCode = jsonObject.getInt("ret");
				if (retCode == 1) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					count = dataObject.getInt("record");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	private void initView(View v) {
		listView = (ListView) v.findViewById(R.id.lv_thumb);
		noData = (TextView) v.findViewById(R.id.thumb_nodata);
		loading = (LinearLayout) v.findViewById(R.id.thumb_loading);
		
		itemList = new ArrayList<NewsThumbModel>();
		// A new list starts again from the first page.
		CURR_PAGE = 1;
		// isConnection is true here, since initView runs only on the online path.
		adapter = new NewsThumbAdapter(getActivity(), isConnection, itemList, CACHE_RECORD);		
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
		@SuppressLint("HandlerLeak") Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:// 更新数据结束
					if (tmpItemList != null) {
						itemList.addAll(tmpItemList);
						adapter.notifyDataSetChanged();
						
						// The callback's postExec sets mAsyncTaskFree again, which is what allows
						// the next scroll load.
						adapter.setCallBack(new AsyncTaskListener() {
							@Override
							public void postExec() {
								mAsyncTaskFree = true;
							}
						});
						adapter.doSth();
							
						loading.setVisibility(View.GONE);
						refreshable = true;
					}  else {
						loading.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "已经是全部数据了！", Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	private void updateNews() {
		new Thread(new Runnable() {
			public void run() {
				// Same gate as the plain list: with 23 records, pages at offsets 0, 10 and 20 are
				// fetched, then null marks the end.
				if(itemList.size() < DATA_RECORD) {
					START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;
					tmpItemList = getJsonNewsList();
					// A page that brought nothing, e.g. a failed request, is asked for again.
					if(tmpItemList.size() > 0) {
						CURR_PAGE++;
					}
				} else{
					tmpItemList = null;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = 1;
				getHandler().sendMessage(message);
			}
		}).start();
	}
	
	private ArrayList<NewsThumbModel> getJsonNewsList() {
		ArrayList<NewsThumbModel> itemList = new ArrayList<NewsThumbModel>();
		
		JsonHttp jsonHttp = new JsonHttp();
		String result = jsonHttp.GetNewsList("GetNewsList",
				 NEWS_SORTID, PAGE_SIZE, START_NEWSID, true);
		
		try {
			// DATA_NUM counts this reply's items; DATA_RECORD takes the server total that
			// updateNews compares against.
			DATA_NUM = 0;
			JSONObject jsonObject = new JSONObject(result);
			int retCode = jsonObject.getInt("ret");
			// A ret other than 1 or a parse error yields an empty or partial list, never null,
			// which updateNews relies on when it calls size().
			if (retCode == 1) {
				JSONObject dataObject = jsonObject.getJSONObject("data");
				DATA_RECORD = dataObject.getInt("record");
				if(DATA_RECORD > 0) {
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
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(!itemList.isEmpty() && itemList.size() < DATA_NUM) {
			for(int i = itemList.size(); i < DATA_NUM; i++) {
				itemList.add(itemList.get(DATA_NUM - 1 - i));
			}
		}
		return itemList;
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible and the list is not empty.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0) {
			// Both flags must be set: refreshable for the data load, and mAsyncTaskFree for the
			// adapter work started for the previous page.
			if (refreshable && mAsyncTaskFree) {
				isConnection = cd.isConnectingToInternet();
				if (isConnection) {
					refreshable = false;
					mAsyncTaskFree = false;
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The position indexes itemList directly, since the adapter is built over that list.
		intent.putExtra("newsId", itemList.get(position).getNewsId());
		intent.setClass(getActivity(), NewsActivity.class);
		getActivity().startActivity(intent);

	}
	
}
