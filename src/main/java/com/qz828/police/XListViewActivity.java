/*
 * Hosts an XListView backed by a string ArrayAdapter, where pull-to-refresh and load-more each
 * wait two seconds on mHandler, then reset or refresh the adapter and stop the indicators.
 * initView also binds a second ListView to a NewsListAdapter over itemList, fed by updateNews,
 * which fetches a page on a background thread and posts message 1 to a main-thread handler. That
 * handler appends the page or, when none is returned, hides the loading view and shows a toast.
 * Pages are 20 items, offset from CURR_PAGE, and stop once itemList reaches the server's
 * DATA_RECORD total.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.adapter.NewsListAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.model.NewsListModel;
import com.qz828.xlist.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XListViewActivity extends Activity implements XListView.IXListViewListener {

	private ListView listView;
	private TextView noData;
	private LinearLayout loading;
	private List<NewsListModel> itemList;
	private List<NewsListModel> tmpItemList;
	private NewsListAdapter adapter;
	private Handler handler;
	private boolean refreshable;
		

	private XListView mListView;
	private ArrayAdapter<String> mAdapter;
	private ArrayList<String> items = new ArrayList<String>();
	private Handler mHandler;
	private int start = 0;
	private static int refreshCnt = 0;
	
	
	
	private final int PAGE_SIZE = 20;
	private int CURR_PAGE = 1;
	private int NEWS_SORTID = 0;
	private int START_NEWSID = 0;
	/**
	 * Starts at 10 so the first updateNews passes its size check with an empty list; each parsed
	 * response then replaces it with the server total.
	 */
	private int DATA_RECORD = 10;
	private int DATA_NUM = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlistview_main);
		mListView = (XListView) findViewById(R.id.xListView);
		initView();
		mAdapter = new ArrayAdapter<String>(this, R.layout.xlistview_item, items);
		mListView.setAdapter(mAdapter);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
	}
	
	/**
	 * Stops both the header and footer indicators, whichever gesture started.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Builds a new adapter over the same items list and attaches it.
				mAdapter = new ArrayAdapter<String>(XListViewActivity.this,
						R.layout.xlistview_item, items);
				mListView.setAdapter(mAdapter);
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
	
	private void initView() {
		listView = (ListView)findViewById(R.id.lv_list);
		noData = (TextView)findViewById(R.id.list_nodata);
		loading = (LinearLayout)findViewById(R.id.list_loading);

		itemList = new ArrayList<NewsListModel>();
		adapter = new NewsListAdapter(this, itemList);
		handler = createHandler();

		
		listView.setAdapter(adapter);
		listView.setEmptyView(noData);	
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Null means updateNews found the list already complete; refreshable stays
					// unchanged in that case.
					if(tmpItemList != null){
						itemList.addAll(tmpItemList);
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						refreshable = true;
					}else{   //无数据		
						loading.setVisibility(View.GONE);
						Toast.makeText(XListViewActivity.this, "已经是全部数据了！", Toast.LENGTH_LONG).show();  
					}
					break;
				}
			}
		};
		
		return handler;
	}
	
	public Handler getHandler(){
	  return handler;	
	}

	private void updateNews() {
		new Thread(new Runnable() {
			public void run() {
				// Stops fetching once the loaded count reaches the total, e.g. with a total of 45,
				// pages at offsets 0, 20 and 40 are fetched, and then a size of 45 yields null.
				if(itemList.size() < DATA_RECORD){
					START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;				
					tmpItemList = getJsonNewsList();
					// CURR_PAGE advances even when the fetched page is empty.
					CURR_PAGE ++;
				}else{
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
	
	private ArrayList<NewsListModel> getJsonNewsList() {
		ArrayList<NewsListModel> itemList = new ArrayList<NewsListModel>();
		JsonHttp jsonHttp = new JsonHttp();
		String result = jsonHttp.GetNewsList("GetNewsList",NEWS_SORTID, PAGE_SIZE, START_NEWSID,false);
		
		try {  
			// Counts only items parsed from this response; a missing field throws JSONException,
			// which keeps the items already added.
			DATA_NUM = 0;
			JSONObject jsonObject = new JSONObject(result);
			int retCode = jsonObject.getInt("ret");
			if (retCode == 1) {
				JSONObject dataObject = jsonObject
						.getJSONObject("data");	
				DATA_RECORD = dataObject.getInt("record");
				// The list array is read only when the server reports at least one record.
				if(DATA_RECORD > 0){					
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
						DATA_NUM ++;
					}
				}
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//列表不足DATA_NUM条时补充完整。
		if(!itemList.isEmpty() && itemList.size() < DATA_NUM){
			for(int i = itemList.size();i < DATA_NUM;i++){
				itemList.add(itemList.get(DATA_NUM - 1 - i));
			}
		}

		return itemList;
	}
}
