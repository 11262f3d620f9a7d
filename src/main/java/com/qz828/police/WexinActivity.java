/*
 * Shows a paged list of news thumbnails fetched as JSON from a server, and builds its screen only
 * when a connection is present. onCreate first blocks on a worker thread that fetches the total
 * record count into CACHE_RECORD, because the adapter is built with that count, and then starts
 * the first page load. Each page load runs on a background thread that leaves its result in
 * tmpItemList and posts message 1, and the main-thread handler appends it to itemList. Scrolling
 * to the last row loads the next page only while both refreshable and mAsyncTaskFree are true, and
 * tapping a row opens LinkActivity with that row's link.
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
import com.qz828.common.AsyncTaskListener;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.model.NewsThumbModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WexinActivity extends Activity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	
	private  NetworkDetector cd;
	private  View rootView;
	private  ListView listView;
	private  TextView noData;
	private  LinearLayout loading;
	private  LayoutInflater inflater;
	private  NewsThumbAdapter adapter;
	private  List<NewsThumbModel> itemList;
	private  List<NewsThumbModel> tmpItemList;
	private  Handler handler;
	/**
	 * Cleared in onScroll before a load starts and set again by the handler only when a non-empty
	 * page arrives, so after an empty page no further scroll loads are started.
	 */
	private  boolean refreshable;
	/**
	 * Second load gate: after initView it is set back to true only by the adapter's postExec
	 * callback, so a load cannot start until the adapter reports back.
	 */
	private  boolean mAsyncTaskFree;
	
	private final int PAGE_SIZE = 10;
	/**
	 * One-based page index; it advances only when a page returns at least one item, so an empty
	 * page is asked for again on the next load.
	 */
	private int CURR_PAGE = 1;
	private int NEWS_SORTID = 32;
	private int START_NEWSID = 0;
	private int DATA_RECORD = 10;
	private int DATA_NUM = 0;
	
	private int CACHE_RECORD = 0;
	private boolean isWaitThread = false;
	
	private Boolean isConnection = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		
		inflater = getLayoutInflater();
		
		// Offline, rootView stays null and nothing is inflated, loaded or set as the content view,
		// so initView, updateNews and the back button are all skipped.
		if(isConnection){
			rootView = inflater.inflate(R.layout.layout_wechat, null);
			
			Button btn_back  = (Button) rootView.findViewById(R.id.btn_back);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
		    // Must run before initView, since the adapter is constructed with CACHE_RECORD.
		    waitThread();

			initView(rootView);
			
			updateNews();

			setContentView(rootView);
		}
	}
	
	
	/**
	 * Starts MyThread and blocks the calling thread on the latch until the count is stored; await
	 * returning after countDown also makes the worker's write to CACHE_RECORD visible here.
	 * isWaitThread becomes true only for a negative count, so otherwise a later call fetches the
	 * count again.
	 */
	public void waitThread(){
		if(!isWaitThread){
			CountDownLatch cdl = new CountDownLatch(1);
			Thread t = new MyThread(cdl); 
			t.start();
		    try {
				cdl.await();//等线程执行完了，主线程在向下执行
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    
			if(CACHE_RECORD < 0){
				isWaitThread = true;
			}
		}
	}
	
	public class MyThread extends Thread{
		private CountDownLatch cdl;
		public MyThread(CountDownLatch cdl){
			this.cdl = cdl;
		}
		public void run() {
			super.run();
			CACHE_RECORD = getNewsCount();
			cdl.countDown();
		};
	}
	
	/**
	 * Returns 0 when offline, when ret is not 1, or when the JSON cannot be parsed.
	 */
	private int getNewsCount(){
		int count = 0;
		
		isConnection = cd.isConnectingToInternet();
		
		if(isConnection){
			JsonHttp jsonHttp = new JsonHttp();
			String result = jsonHttp.GetNewsCount("GetNewsCount",NEWS_SORTID);

			try {  
				JSONObject jsonObject = new JSONObject(result);
				int retCode = jsonObject.getInt("ret");
				if (retCode == 1) {
					JSONObject dataObject = jsonObject
							.getJSONObject("data");
	
					count = dataObject.getInt("record");
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	
	private void initView(View v) {
		listView = (ListView)v.findViewById(R.id.lv_thumb);
		noData = (TextView)v.findViewById(R.id.thumb_nodata);
		loading = (LinearLayout)v.findViewById(R.id.thumb_loading);

		itemList = new ArrayList<NewsThumbModel>();
		adapter = new NewsThumbAdapter(this, isConnection,itemList,CACHE_RECORD);
		
		handler = createHandler();
		refreshable = true;
		mAsyncTaskFree = true;
		
		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					if(tmpItemList != null){
						itemList.addAll(tmpItemList);
						adapter.notifyDataSetChanged();
						
						// A fresh callback is attached for every page.
						adapter.setCallBack(new AsyncTaskListener(){
							@Override
							public void postExec() {
								mAsyncTaskFree = true;
							}
							
						});
						adapter.doSth();
						refreshable = true;
					}
					
					// Runs even when tmpItemList is null, so the spinner is hidden after an empty
					// page too.
					loading.setVisibility(View.GONE);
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
				// Converts the page number to an item offset, e.g. page 1 gives 0 and page 3 gives
				// 3*10-10 = 20.
				START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;				
				tmpItemList = getJsonNewsList();
				
				if (tmpItemList.size() > 0){
					CURR_PAGE ++;
				}else{
					// Null tells the handler to skip appending and leave refreshable false.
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
		String result = jsonHttp.GetWxNewsList("GetWxNewsList",NEWS_SORTID, PAGE_SIZE, START_NEWSID,true);

		try {  
			// Reset before parsing so DATA_NUM counts only the items read from this response; a
			// JSONException partway through keeps the items added so far.
			DATA_NUM = 0;
			JSONObject jsonObject = new JSONObject(result);
			int retCode = jsonObject.getInt("ret");
			if (retCode == 1) {
				JSONObject dataObject = jsonObject
						.getJSONObject("data");
				DATA_RECORD = dataObject.getInt("record");
					
				JSONArray jsonArray = dataObject.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {				
					JSONObject jo = (JSONObject) jsonArray.opt(i);

					int newsId = jo.getInt("newsid");
					String title = jo.getString("title");
					String picUrl = jo.getString("picurl");
                    String linkurl = jo.getString("linkurl");
		
					NewsThumbModel model = new NewsThumbModel();
					model.setNewsId(newsId);
					model.setTitle(title);
					model.setLinkurl(linkurl);
					model.setPicUrl(picUrl);
					
					itemList.add(model);
					DATA_NUM ++;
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

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount){
		// True when the last row is visible in a non-empty list and both gates are open, e.g.
		// first visible 8 plus 2 visible equals a total of 10.
		if(firstVisibleItem + visibleItemCount==totalItemCount && totalItemCount!=0 && refreshable && mAsyncTaskFree){
			isConnection = cd.isConnectingToInternet();

			if(isConnection){
				// Both gates close before the thread starts, so further scroll callbacks cannot
				// start a second load.
				refreshable =false;
				mAsyncTaskFree = false;
				loading.setVisibility(View.VISIBLE);
				updateNews();
			}
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState){
	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     	Intent intent = new Intent();  
     	// The row position indexes itemList directly, so the adapter's rows must stay in the same
     	// order as itemList.
     	intent.putExtra("linkurl", itemList.get(position).getLinkurl());
        intent.putExtra("title", "详细内容");
        intent.setClass(WexinActivity.this, LinkActivity.class);  
        startActivity(intent);
        
	}
}
