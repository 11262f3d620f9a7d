/*
 * Shows the comments on one news item, fetched page by page from the server as the user scrolls.
 * onCreate builds the comment screen only when a connection is found, otherwise an error view.
 * Each load runs on a worker thread that computes the page offset, parses one page into
 * tmpItemList, advances CURR_PAGE and posts message 1. The main-thread handler then merges that
 * page into itemList and sets refreshable, which decides whether onScroll may start the next load.
 * The news id comes from the "newsId" intent extra.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qz828.adapter.CommentThumbAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;
import com.qz828.model.CommentThumbModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCommentActivity extends Activity implements AbsListView.OnScrollListener{
	TextView comment_newstitle;
	TextView comment_record;
	TextView add_comment;
	TextView noData;
	CommentThumbAdapter adapter;
	private LayoutInflater inflater;
	private NetworkDetector networkDetector;
	private Boolean isConnection = false;
	private View rootView;
	private Handler handler;
	/**
	 * Paging gate: onScroll clears it before each load, and the handler resets it to whether that
	 * page brought any comments.
	 */
	private boolean refreshable;
	private ArrayList<CommentThumbModel> itemList;
	/**
	 * Carries one fetched page from the worker thread to the handler: null when the server reply
	 * was empty, otherwise the parsed comments, possibly none.
	 */
	private ArrayList<CommentThumbModel> tmpItemList;
	private final int PAGE_SIZE = 10;
	/**
	 * One-based number of the next page to fetch; incremented after every fetch, whether or not it
	 * succeeded.
	 */
	private int CURR_PAGE = 1;
	/**
	 * Zero-based offset of the first comment requested, recomputed from CURR_PAGE before every
	 * fetch.
	 */
	private int START_NEWSID = 0;
	private ListView listView;
	private LinearLayout loading;
	private ScrollView scrollView;
	private int record;
	private int newsId;
	private boolean isCollect = false;
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		networkDetector = new NetworkDetector(this);
		isConnection = networkDetector.isConnectingToInternet();
		inflater = getLayoutInflater();
		if(isConnection){
			rootView = inflater.inflate(R.layout.layout_newscommand,null);
			initView(rootView);
		}else{
			rootView = inflater.inflate(R.layout.layout_error,null);
			((TextView)rootView.findViewById(R.id.errMsg)).setText(R.string.not_connect);
			((RelativeLayout)rootView.findViewById(R.id.topError)).setVisibility(View.GONE);
		}
		setContentView(rootView);
	}
	
	/**
	 * Takes the header title and comment count from the "newsTitle" and "comment_record" intent
	 * extras and wires the list to the adapter and scroll listener. It then starts the first page
	 * load, which onScroll cannot do because the list is still empty.
	 */
	private void initView(View v){
		comment_newstitle = (TextView)v.findViewById(R.id.comment_newstitle);
		comment_newstitle.setText(this.getIntent().getStringExtra("newsTitle"));
		comment_record = (TextView)v.findViewById(R.id.comment_record);
		comment_record.setText(this.getIntent().getStringExtra("comment_record"));
		add_comment = (TextView)v.findViewById(R.id.add_comment);
		add_comment.setOnClickListener(mAddComment);
		scrollView = (ScrollView)v.findViewById(R.id.scrollView);
		loading = (LinearLayout)v.findViewById(R.id.list_loading);
		listView = (ListView)v.findViewById(R.id.list_comment);
		Button btn_back = (Button)v.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mGoBack);
        noData = (TextView) v.findViewById(R.id.tv_nodata);
        loading = (LinearLayout)v.findViewById(R.id.loading);
        
        itemList = new ArrayList<CommentThumbModel>();
        adapter = new CommentThumbAdapter(this,isConnection, itemList,0);
        
        handler = createHandler();
        refreshable = true;
        listView.setAdapter(adapter);
        // The no-data view stands in for the list while itemList is empty, including after an
        // empty first page.
        listView.setEmptyView(noData);
        listView.setOnScrollListener(this);
        updateComments();
	}
	@SuppressLint("HandlerLeak")
    private Handler createHandler() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 1:
                    if (tmpItemList != null) {
                        itemList.addAll(tmpItemList);
                        loading.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        loading.setVisibility(View.GONE);
                    }
                    // Opens the gate for the next page only after this one has been merged on the
                    // main thread, and only if it brought comments: after an empty or failed page,
                    // each relayout would fire onScroll and fetch again without end.
                    refreshable = tmpItemList != null && !tmpItemList.isEmpty();
                    break;
                }
            }
        };
        return handler;
    }
	
	public Handler getHandler() {
        return handler;
    }
	
	private void updateComments(){
		new Thread(new Runnable() {
            @Override
            public void run() {
                // offset of the first comment of the current page
                START_NEWSID  = CURR_PAGE*PAGE_SIZE-PAGE_SIZE;
                tmpItemList = getJsonCommentList();
                CURR_PAGE++;
                try{
                    // Delays the message by 500 ms after the fetch returns, so the loading row
                    // stays up at least that long.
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
	 * Requests PAGE_SIZE comments starting at START_NEWSID for the intent's news id, which is 0 if
	 * the extra is missing. Returns null when the reply is null or empty, and an empty list when
	 * "ret" is not 1. On a JSONException it returns the comments parsed before the bad entry.
	 */
	private ArrayList<CommentThumbModel> getJsonCommentList() {
		ArrayList<CommentThumbModel> itemList = new ArrayList<CommentThumbModel>();
		JsonHttp jsonHttp = new JsonHttp();
		int newsId = this.getIntent().getIntExtra("newsId", 0);
		String result = jsonHttp.GetCommentList("GetCommentList",newsId, PAGE_SIZE, START_NEWSID);
	    if(result != null && !"".equals(result)){
	        try {
	            JSONObject jsonObject = new JSONObject(result);
	            int retCode = jsonObject.getInt("ret");
	            if (retCode == 1) {
	                JSONObject dataObject = jsonObject.getJSONObject("data");
	                JSONArray jsonArray = dataObject.getJSONArray("list");
	                for (int i = 0; i < jsonArray.length(); i++) {
	                	JSONObject commentObject = (JSONObject) jsonArray.opt(i);
	                    int commantid = commentObject.getInt("commentid");
	                    String nickname = commentObject.getString("nickname");
	                    String faceurl = commentObject.getString("faceurl");
	                    String content = commentObject.getString("content");
	                    String addtime = commentObject.getString("addtime");
	                    CommentThumbModel model = new CommentThumbModel();
	                    model.setCommentid(commantid);
	                    model.setNickname(nickname);
	                    model.setFaceurl(faceurl);
	                    model.setContent(content);
	                    model.setAddtime(Utils.getTimeDiffString(addtime));
	                    itemList.add(model);
	                    adapter.addItem();
	                }
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        } else {
        	itemList = null;
        }
        return itemList;
	}
	
	View.OnClickListener mGoBack=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // True once the last row is on screen: with 5 rows visible from index 5 of 10, 5+5 equals
        // 10. The zero check keeps an empty list, where 0+0 equals 0, from triggering loads.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            if (refreshable) {
            	// The connection is rechecked on each trigger; when offline, refreshable stays
            	// true, so a later scroll can retry.
            	isConnection = networkDetector.isConnectingToInternet();
        		if(isConnection){
        			refreshable = false;
                    loading.setVisibility(View.VISIBLE);
                    updateComments();
        		}
            }
        }

    }
    
    /**
     * Opens AddCommentActivity with the same "newsId" extra this screen received, defaulting to 0.
     */
    View.OnClickListener mAddComment = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("newsId", getIntent().getIntExtra("newsId", 0));
			intent.setClass(NewsCommentActivity.this, AddCommentActivity.class);
			startActivity(intent);
		}
	};
}
