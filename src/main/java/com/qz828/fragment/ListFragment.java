/*
 * Shows one news category as a list that grows a page at a time. The first page loads when the
 * view is created, and each later page loads when the list is scrolled to its end. updateNews
 * fetches on a worker thread into tmpItemList and posts message 1; the main-thread handler then
 * appends that page to itemList, which backs the adapter. refreshable stops loads from
 * overlapping: a scroll trigger clears it and an appended page sets it again.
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

public class ListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	
	private final int PAGE_SIZE = 10;
	/**
	 * One-based number of the next page to fetch. It advances only when a page returned items.
	 */
	private int CURR_PAGE = 1;
	/**
	 * Category sent to the server. It stays 0 when the no-argument constructor is used.
	 */
	private int NEWS_SORTID = 0;
	
	private ListView listView;
	private TextView noData;
	private LinearLayout loading;
	
	private Handler handler;
	private List<NewsListModel> itemList;
	/**
	 * Set on the worker thread. Null means everything has been loaded, and the handler then shows
	 * the end-of-data toast.
	 */
	private List<NewsListModel> tmpItemList;
	
	private NewsListAdapter adapter;
	private boolean refreshable;
	/**
	 * Zero-based offset of the requested page: page 3 gives 3·10 − 10 = 20.
	 */
	private int START_NEWSID = 0;
	/**
	 * Starts at PAGE_SIZE so that the first load passes the size check (0 < 10). After each
	 * successful reply it holds the server's total record count.
	 */
	private int DATA_RECORD = PAGE_SIZE;
	private int DATA_NUM = 0;
	
	private NetworkDetector cd;
	private Boolean isConnection = false;
	
	public ListFragment(){		
	}
	
	public ListFragment(int newsSortId){
		NEWS_SORTID = newsSortId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		cd = new NetworkDetector(getActivity());
		isConnection = cd.isConnectingToInternet();
		
		View view;
		if (isConnection) {
			view = inflater.inflate(R.layout.fragment_list, container, false);
			initView(view);
			// Loads the first page without the scroll trigger, which needs a non-empty list.
			updateNews();
		}
		else{
			view = inflater.inflate(R.layout.layout_error, container, false);
			((TextView)view.findViewById(R.id.errMsg)).setText(R.string.not_connect);
			((RelativeLayout)view.findViewById(R.id.topError)).setVisibility(View.GONE);
		}
		return view;
	}
	
    @Override  
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);  
    } 
	
	private void initView(View v) {
		//实例化控件
		listView = (ListView) v.findViewById(R.id.lv_list);
		noData = (TextView) v.findViewById(R.id.list_nodata);
		loading = (LinearLayout) v.findViewById(R.id.list_loading);
		//实例化成员变量
		itemList = new ArrayList<NewsListModel>();
		CURR_PAGE = 1;//新列表从第一页读起
		// The adapter works on itemList itself, so appending to it and notifying the adapter shows
		// the new rows.
		adapter = new NewsListAdapter(getActivity(),itemList);
		handler = createHandler();
		refreshable = true;
		//为控件设置监听
		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					if(tmpItemList != null){
						itemList.addAll(tmpItemList);
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						refreshable = true;
					}else{
						loading.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "已经是全部数据了！", Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		};
		return handler;
	}
	
	public Handler getHandler(){
		return this.handler;
	}
	
	private void updateNews(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Stops fetching once the loaded rows reach the record count: with 23 records, a
				// fourth call after 10 + 10 + 3 rows sends null.
				if(itemList.size() < DATA_RECORD){
					START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;
					tmpItemList = getJsonNewsList();
					// A page that brought nothing, e.g. a failed request, is asked for again.
					if(tmpItemList.size() > 0){
						CURR_PAGE++ ;
					}
				}else{
					tmpItemList = null;
				}
				try {
					// Each result is posted half a second later, while the loading row stays
					// visible.
					Thread.sleep(500);
					} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = 1;
				getHandler().sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Fetches the page at START_NEWSID and turns each entry into a NewsListModel. It returns an
	 * empty list if ret is not 1, the record count is zero or less, or parsing fails. It also
	 * updates DATA_RECORD, which updateNews uses to decide when to stop.
	 */
	private ArrayList<NewsListModel> getJsonNewsList(){
		ArrayList<NewsListModel> itemList = new ArrayList<NewsListModel>();
		NewsListModel item;
		JsonHttp jsonHttp = new JsonHttp();
		String newsResult = jsonHttp.GetNewsList("GetNewsList", NEWS_SORTID, PAGE_SIZE, START_NEWSID, false);
		try {
			DATA_NUM = 0;
			JSONObject json = new JSONObject(newsResult);
			int retCode = json.getInt("ret");
			if(retCode == 1){
				JSONObject jsonData = json.getJSONObject("data");
				DATA_RECORD = jsonData.getInt("record");
				if(DATA_RECORD > 0){
					JSONArray jsonNewsList = jsonData.getJSONArray("list");
					for(int i = 0;i < jsonNewsList.length();i++){
						JSONObject jsonItem = (JSONObject) jsonNewsList.opt(i);
						int id = jsonItem.getInt("newsid");
						String title = jsonItem.getString("title");
						String brief = jsonItem.getString("brief");
						boolean video = jsonItem.getBoolean("video");
						item = new NewsListModel();
						item.setNewsId(id);
						item.setTitle(title);
						item.setBrief(brief);
						item.setVideo(video);						
						itemList.add(item);
						DATA_NUM++;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(!itemList.isEmpty() && itemList.size() < DATA_NUM){
			for(int i = itemList.size();i < DATA_NUM;i++){
				itemList.add(itemList.get(DATA_NUM - 1 - i));
			}
		}
		return itemList;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Triggers a load when the last row is visible, for example 5 first + 5 visible = 10 total.
	 * The connection is checked again first, and while offline nothing is requested and
	 * refreshable stays set.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0){
			if(refreshable){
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("newsId", itemList.get(position).getNewsId());
		intent.setClass(getActivity(), NewsActivity.class);
		getActivity().startActivity(intent);
	}
}
