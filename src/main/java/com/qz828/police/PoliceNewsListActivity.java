/*
 * Shows a paged list of police news for the police and sort ids passed in the intent, and loads
 * further pages as the user scrolls to the bottom. onCreate builds the view, initView wires the
 * list and the handler, and updateNews starts a background thread. That thread calls
 * getJsonNewsList, stores the page in tmpItemList and sends message 1. The handler runs on the
 * main thread, appends that page to itemList for the adapter and reopens the gates. onScroll
 * starts the next updateNews only while both refreshable and mAsyncTaskFree are true, so at most
 * one fetch is in flight.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.adapter.NewsThumbAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.model.NewsThumbModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoliceNewsListActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private LayoutInflater inflater;

	private View view;

	private ListView listView;

	/**
	 * Backs the adapter and is only appended to, by the handler on the main thread.
	 */
	private List<NewsThumbModel> itemList;

	/**
	 * Handoff from the fetch thread to the handler: either a page of items or null when the last
	 * fetch returned nothing.
	 */
	private List<NewsThumbModel> tmpItemList;

	private TextView noData;

	private LinearLayout loading;

	private int policeid;

	private int sortid;

	private NewsThumbAdapter adapter;

	private Handler handler;

	private boolean refreshable;

	private String title;

	private boolean mAsyncTaskFree;

	private NetworkDetector cd;

	private final int PAGE_SIZE = 20;

	/**
	 * 1-based number of the next page to request; it only advances when a fetch returns at least
	 * one item.
	 */
	private int CURR_PAGE = 1;

	private int START_NEWSID = 0;

	private int DATA_RECORD = PAGE_SIZE;

	private int DATA_NUM = 0;

	private int CACHE_RECORD = 1000;

	private boolean isWaitThread = false;

	private Boolean isConnection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		// Without a connection setContentView is skipped, so the activity never initialises its
		// views or list.
		if (isConnection) {
			inflater = getLayoutInflater();

			Intent intent = getIntent();
			// The ids arrive as string extras, so parseInt throws if either one is missing or not
			// numeric.
			this.policeid = Integer.parseInt(intent.getStringExtra("policeid"));
			this.sortid = Integer.parseInt(intent.getStringExtra("sortid"));
			this.title = intent.getStringExtra("title");
			this.view = inflater.inflate(R.layout.layout_policenewslist, null);

			TextView tv_pcsfwzn = (TextView) view.findViewById(R.id.tv_pcsfwzn);
			// Sort ids 5 and 4 reveal the tip line, each with its own text; for any other id the
			// tip keeps its layout state.
			if (5 == sortid) {
				tv_pcsfwzn.setVisibility(View.VISIBLE);
				tv_pcsfwzn.setText(getString(R.string.pcs_fwzntip));
			}
			if (4 == sortid) {
				tv_pcsfwzn.setVisibility(View.VISIBLE);
				tv_pcsfwzn.setText(getString(R.string.pcs_xstgtip));
			}

			TextView tv_title = (TextView) view.findViewById(R.id.tv_detail);
			tv_title.setText(title);
			setContentView(this.view);

			// 绑定事件
			Button btn_back = (Button) view.findViewById(R.id.btn_back);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PoliceNewsListActivity.this.finish();
				}
			});
			initView(this.view);
			updateNews();
		}
	}

	/**
	 * 绑定页面组件，初始化数据
	 */
	private void initView(View v) {
		this.listView = (ListView) v.findViewById(R.id.lv_thumb);
		this.noData = (TextView) v.findViewById(R.id.thumb_nodata);
		this.loading = (LinearLayout) v.findViewById(R.id.thumb_loading);

		this.itemList = new ArrayList<NewsThumbModel>();

		adapter = new NewsThumbAdapter(this, isConnection, itemList, CACHE_RECORD);

		this.handler = createHandler();
		this.refreshable = true;
		this.mAsyncTaskFree = true;

		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		listView.setOnItemClickListener(this);

		// 设置滚动状态侦听器
		listView.setOnScrollListener(this);
	}

	/**
	 * 创建线程处理类
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1:
						// A null page means the server had nothing more, so refreshable stays
						// false and onScroll never fetches again; mAsyncTaskFree is still reset so
						// the busy state clears.
						if (tmpItemList != null) {
							itemList.addAll(tmpItemList);
							adapter.notifyDataSetChanged();
							refreshable = true;
						}
						loading.setVisibility(View.GONE);
						mAsyncTaskFree = true;
						break;
				}
			}
		};
		return handler;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * 更新数据
	 */
	private void updateNews() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Converts the page number to a zero-based offset: page 1 gives 0, and page 3
				// gives 3*20 - 20 = 40.
				START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;
				tmpItemList = getJsonNewsList();
				if (tmpItemList.size() > 0) {
					CURR_PAGE++;
				} else {
					tmpItemList = null;
				}
				try {
					// Waits half a second before notifying, so the loading indicator stays up at
					// least that long.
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

	/**
	 * 获得一页新闻数据
	 * 
	 * @return ArrayList<NewsThumbModel>
	 */
	private ArrayList<NewsThumbModel> getJsonNewsList() {
		ArrayList<NewsThumbModel> list = new ArrayList<NewsThumbModel>();
		JsonHttp jsonHttp = new JsonHttp();
		// Requests PAGE_SIZE items from offset START_NEWSID, which updateNews sets just before
		// this call.
		String json = jsonHttp.GetPoliceNewsList("GetPoliceNewsList", policeid, sortid, PAGE_SIZE, START_NEWSID);
		try {
			JSONObject obj = new JSONObject(json);
			int retCode = obj.getInt("ret");
			// A ret other than 1 yields an empty list, and a JSONException keeps only the items
			// parsed before it; updateNews treats an empty result as the end of the data.
			if (retCode == 1) {
				JSONObject jsondetail = obj.getJSONObject("data");
				DATA_RECORD = jsondetail.getInt("record");
				JSONArray jsonArr = jsondetail.getJSONArray("list");
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jo = (JSONObject) jsonArr.opt(i);
					int newsId = jo.getInt("newsid");
					String title = jo.getString("title");
					String brief = jo.getString("brief");
					boolean video = jo.getBoolean("video");
					NewsThumbModel model = new NewsThumbModel();
					model.setNewsId(newsId);
					model.setTitle(title);
					model.setBrief(brief);
					model.setVideo(video);
					model.setPicUrl("");
					list.add(model);
					DATA_NUM++;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 列表滚动时的事件处理
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last row is visible; the non-zero check skips an empty list, so the first
		// page comes only from onCreate.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
			if (refreshable && mAsyncTaskFree) {
				// 是否已连接网络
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
		// 滚动事件无处理
	}

	/**
	 * 点击具体的新闻项进行的事件处理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The row position indexes itemList, and that item's newsId goes to PoliceNewsActivity as
		// the newsId extra.
		intent.putExtra("newsId", itemList.get(position).getNewsId());
		intent.setClass(this, PoliceNewsActivity.class);
		startActivity(intent);
	}
}
