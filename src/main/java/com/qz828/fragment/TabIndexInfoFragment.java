/*
 * Shows a paged list of news items for one sort id and opens a news screen when an item is tapped.
 * If the device is online when the view is created, the list layout is set up and the first page
 * is requested. Otherwise an error layout with a not-connected message is returned and nothing is
 * loaded. Each load runs on a new thread that fetches and parses a JSON page into tmpItemList,
 * then posts message 1 to a handler on the main thread, which appends the page to the list.
 * Scrolling to the end starts the next load, and refreshable allows only one load at a time.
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

import com.qz828.adapter.NewsListAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.model.NewsListModel;
import com.qz828.police.NewsActivity;
import com.qz828.police.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabIndexInfoFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Page number and size give the offset sent to the server: START_NEWSID = (CURR_PAGE - 1) *
	 * PAGE_SIZE, so page 3 starts at 20.
	 */
	private final int PAGE_SIZE = 10;
	private int CURR_PAGE = 1;
	
	private NewsListAdapter adapter;
	private ListView listView;
	private TextView noData;
	private LinearLayout loading;
	
	private List<NewsListModel> itemList;
	private List<NewsListModel> tmpItemList;
	private Handler handler;
	/**
	 * True when no load is running; onScroll clears it before a load, and the handler sets it
	 * again only when a page arrived.
	 */
	private boolean refreshable;
	
	private int NEWS_SORTID = 0;
	private int START_NEWSID = 0;
	/**
	 * Total record count reported by the server; the initial 10 only lets the first load through,
	 * since an empty list has size 0 < 10.
	 */
	private int DATA_RECORD = 10;
	private int DATA_NUM = 0;
	
	private NetworkDetector cd;
	private Boolean isConnection = false;
	
	public TabIndexInfoFragment() {
		super();
		// Sort id 5 is used when none is passed.
		this.NEWS_SORTID = 5;
	}
	
	public TabIndexInfoFragment(int NEWS_SORTID) {
		super();
		this.NEWS_SORTID = NEWS_SORTID;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		
		cd = new NetworkDetector(getActivity());
		isConnection = cd.isConnectingToInternet();
		// The network is checked once here; offline, initView is never called, so listView,
		// adapter and handler stay null.
		if (isConnection) {
			view = inflater.inflate(R.layout.fragment_list, container, false);
			initView(view);
			updateNews();
		} else {
			view = inflater.inflate(R.layout.layout_error, container, false);
			((TextView) view.findViewById(R.id.errMsg)).setText(R.string.not_connect);
			
			((RelativeLayout) view.findViewById(R.id.topError)).setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initView(View v) {
		listView = (ListView) v.findViewById(R.id.lv_list);
		noData = (TextView) v.findViewById(R.id.list_nodata);
		loading = (LinearLayout) v.findViewById(R.id.list_loading);
		
		// The adapter holds this same list, so appending to itemList and then calling
		// notifyDataSetChanged is how new rows appear.
		itemList = new ArrayList<NewsListModel>();
		adapter = new NewsListAdapter(getActivity(), itemList);
		// Created here on the main thread, so handleMessage runs on the main thread, where the
		// views may be changed.
		handler = createHandler();
		refreshable = true;
		
		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		@SuppressLint("HandlerLeak") Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:// 更新数据结束
					// tmpItemList is null only when updateNews found that all records are already
					// listed; refreshable then stays false, so reaching the end again starts no
					// further load.
					if (tmpItemList != null) {
						itemList.addAll(tmpItemList);
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						refreshable = true;
					} else {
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
				// Worked case: with 23 records, pages start at 0, 10 and 20; once 23 items are
				// listed the check fails and null marks the end.
				if(itemList.size() < DATA_RECORD) {
					START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;
					tmpItemList = getJsonNewsList();
					// The page advances whatever the fetch returned.
					CURR_PAGE++;
				} else{
					tmpItemList = null;
				}
				try {
					// Waits 500 ms before posting, so every load, even one that returns nothing,
					// takes at least that long.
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
	
	private ArrayList<NewsListModel> getJsonNewsList() {
		ArrayList<NewsListModel> itemList = new ArrayList<NewsListModel>();
		
		JsonHttp jsonHttp = new JsonHttp();
		// The last argument is false here, while the thumbnail list passes true to the same call.
		String result = jsonHttp.GetNewsList("GetNewsList",
				 NEWS_SORTID, PAGE_SIZE, START_NEWSID, false);	
		try {
			// DATA_NUM counts only the items parsed from this reply; DATA_RECORD is replaced by
			// the server's total, which gates later loads in updateNews.
			DATA_NUM = 0;
			JSONObject jsonObject = new JSONObject(result);
			int retCode = jsonObject.getInt("ret");
			// A ret other than 1, or a JSONException, leaves the list empty or holding only the
			// items parsed before the error; the caller always gets a list, never null.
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
						boolean video = jo.getBoolean("video");
						NewsListModel model = new NewsListModel();
						model.setNewsId(newsId);
						model.setTitle(title);
						model.setBrief(brief);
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
			return itemList;
		} else {
			return itemList;
		}
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last row is visible when the first visible index plus the visible count reaches the
		// total; the nonzero check keeps an empty list, which shows the empty view, from
		// triggering loads.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0) {
			if (refreshable) {
				// Offline, nothing happens and refreshable stays true, so the next scroll event
				// tries again.
				isConnection = cd.isConnectingToInternet();
				if (isConnection) {
					refreshable = false;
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
		// The position maps straight to itemList because the adapter is built over that list and
		// no header rows are added.
		intent.putExtra("newsId", itemList.get(position).getNewsId());
		intent.setClass(getActivity(), NewsActivity.class);
		getActivity().startActivity(intent);

	}
	
}
