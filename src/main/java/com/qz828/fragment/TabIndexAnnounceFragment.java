/*
 * Shows a paged list of news records for one sort id, loading ten at a time on a background thread
 * as the user scrolls to the end. onCreateView checks connectivity first: online it sets up the
 * list and starts the first load, offline it shows the error layout instead. updateNews runs
 * getJsonNewsList on a new thread, stores the page in tmpItemList and posts message 1. The handler
 * appends the page on the UI thread and, when a page came back, sets refreshable again. Loading
 * stops once the list holds DATA_RECORD items, the total the server reports.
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

public class TabIndexAnnounceFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

	private ListView listView;
	private NewsListAdapter adapter;
	private List<NewsListModel> itemList;
	private List<NewsListModel> tmpItemList;
	private Handler handler;
	private boolean refreshable;
	private LinearLayout loading;
	private TextView noData;
	private NetworkDetector cd;
	private final int PAGE_SIZE = 10;
	/**
	 * CURR_PAGE is the next page to request, starting at 1. START_NEWSID is the offset derived
	 * from it. DATA_RECORD starts at 10 so the first load passes the size check before any reply.
	 */
	private int CURR_PAGE = 1;
	private int NEWS_SORTID = 0;
	private int START_NEWSID = 0;
	private int DATA_RECORD = 10;
	private int DATA_NUM = 0;
	private Boolean isConnection = false;
	
	/**
	 * With no arguments the sort id is 11. onCreate keeps whatever value the field holds when
	 * "newsSortId" is absent.
	 */
	public TabIndexAnnounceFragment(){
		this.NEWS_SORTID = 11;
	}
	
	public TabIndexAnnounceFragment(int newsSortId){
		this.NEWS_SORTID = newsSortId;
		// Kept in the arguments too, so a fragment the system recreates with the no-arg
		// constructor gets the same sort id back in onCreate.
		Bundle args = new Bundle();
		args.putInt("newsSortId", newsSortId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View view;
    	cd = new NetworkDetector(getActivity());
        isConnection = cd.isConnectingToInternet();
        if(isConnection){
        	view = inflater.inflate(R.layout.fragment_list, container, false);
        	initView(view);
        	// No loading guard is set here. onScroll still cannot start a second load before this
        	// one finishes, because it ignores a list with no rows.
        	updateNews();  
        }else{
        	// Offline, initView is never called, so this view gets no list, loading view or scroll
        	// listener.
        	view = inflater.inflate(R.layout.layout_error, container, false);
			TextView titleView = (TextView) view.findViewById(R.id.errMsg);
			titleView.setText(R.string.not_connect);
			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.topError);
			layout.setVisibility(View.GONE);
        }
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			NEWS_SORTID = getArguments().getInt("newsSortId", NEWS_SORTID);
		}
	}

	private void initView(View v) {
		listView = (ListView) v.findViewById(R.id.lv_list);
		noData = (TextView) v.findViewById(R.id.list_nodata);
		loading = (LinearLayout) v.findViewById(R.id.list_loading);
		itemList = new ArrayList<NewsListModel>();
		adapter = new NewsListAdapter(getActivity(), itemList);
		handler = createHandler();
		refreshable = true;
		listView.setAdapter(adapter);
		// The empty view shows noData whenever the adapter is empty, including while the first
		// page is still loading.
		listView.setEmptyView(noData);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread calling createHandler, here the UI
	 * thread via onCreateView, so handleMessage may change views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		// Message 1 is the only one handled. A null tmpItemList means every record is already
		// loaded, so it shows a toast (unless the fragment has left its activity meanwhile) and
		// leaves refreshable false, which stops further loads.
		Handler handler = new Handler() {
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
						if(getActivity() != null){
							Toast.makeText(getActivity(), "已经是全部数据了！", Toast.LENGTH_LONG).show();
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

	private void updateNews() {	
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Example with a reported total of 23: page 1 starts at 0, page 2 at 10 and page 3
				// at 20, leaving 23 items. The next call then sets tmpItemList to null and loading
				// ends. The first call always loads, since the list is empty and DATA_RECORD is
				// still 10.
				if(itemList.size() < DATA_RECORD){
					START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;
					tmpItemList = getJsonNewsList();
					CURR_PAGE++;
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
	
	/**
	 * Returns one page of records parsed from the reply. The list is empty when ret is not 1 or
	 * record is not positive. On a JSONException it holds only the records parsed before the
	 * failure. It also overwrites DATA_RECORD, which updateNews compares with the list size.
	 */
	private ArrayList<NewsListModel> getJsonNewsList(){
		ArrayList<NewsListModel> itemList = new ArrayList<NewsListModel>();
		JsonHttp jsonHttp = new JsonHttp();
		
		String result = jsonHttp.GetNewsList("GetNewsList", NEWS_SORTID, PAGE_SIZE, START_NEWSID, false);
		
		try{
			DATA_NUM = 0;
			JSONObject jsonObject = new JSONObject(result);
			int retCode = jsonObject.getInt("ret");
			if(retCode == 1){
				JSONObject dataObject = jsonObject.getJSONObject("data");
				DATA_RECORD = dataObject.getInt("record");
				if(DATA_RECORD > 0){
					JSONArray jsonArray = dataObject.getJSONArray("list");
					for(int i=0; i < jsonArray.length(); i++){
	                	JSONObject jo = (JSONObject)jsonArray.opt(i);
	                	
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
		if(!itemList.isEmpty() && (itemList.size() < DATA_NUM)){
			for(int i = itemList.size(); i < DATA_NUM; i++){
				itemList.add(itemList.get(DATA_NUM - 1 - i));
			}
			return itemList;
		}else{
			return itemList;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A load starts only when the last row is visible, the list is not empty and no load is
		// running. refreshable is cleared before the thread starts, so the repeated onScroll calls
		// during the load do nothing.
		if((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && refreshable == true){
			isConnection = cd.isConnectingToInternet();
			if(isConnection){
				refreshable = false;
				loading.setVisibility(View.VISIBLE);

				updateNews();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("newsId", itemList.get(position).getNewsId());
		intent.setClass(getActivity(), NewsActivity.class);
		getActivity().startActivity(intent);
	}

}
