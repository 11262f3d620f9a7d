/*
 * Pages through a list of answered queries of one type, loading more as the user scrolls to the
 * end. It also lets the user open an entry or look one up by number and password. updateAnswer
 * runs on a worker thread: it fetches the next page into tmpItemList through getJsonAnswerList,
 * waits 500 ms, then messages the handler. The handler appends that page to itemList on the main
 * thread. refreshable gates onScroll: it is cleared before a load starts and set again only when a
 * non-null page arrives. DATA_RECORD, taken from the server's record count, stops fetching once
 * itemList holds that many items.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.adapter.AnswerListAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.model.AnswerListModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerListActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private ListView listView;
	private EditText number;
	private EditText password;
	private TextView noData;
	private LinearLayout loading;
	private List<AnswerListModel> itemList;
	private List<AnswerListModel> tmpItemList;
	private AnswerListAdapter adapter;
	private boolean refreshable;
	private Handler handler;
	/**
	 * The page size is also the count sent in GetAnswerList, so the offset lines up with the
	 * pages.
	 */
	private final int PAGE_SIZE = 10;
	/**
	 * One-based number of the next page to fetch; it is incremented after each fetch.
	 */
	private int CURR_PAGE = 1;
	private int ANSWER_TYPEID = 0;
	/**
	 * Item offset of the page being fetched: page 1 gives 0 and page 3 gives 20.
	 */
	private int START_ANSWERID = 0;
	/**
	 * Starts at PAGE_SIZE so the first load runs on an empty list (0 < 10); it is then replaced by
	 * the server's record count.
	 */
	private int DATA_RECORD = PAGE_SIZE;
	/**
	 * Count of entries parsed from the latest response; it is reset before each parse.
	 */
	private int DATA_NUM = 0;
	private NetworkDetector cd;
	private Boolean isConnection = false;
	
	private View.OnClickListener mGoBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mQuery = new View.OnClickListener() {
		public void onClick(View v) {
			int num = 0;
			String hint = null;
			Boolean bNum = false;
			Boolean bPwd = false;
			String sn = number.getText().toString();
			String pwd = password.getText().toString();
			// Non-numeric or overflowing input, such as a number over 2147483647, counts as no
			// valid number.
			if(sn.length() > 0){
				try{ num = Integer.valueOf(sn); }catch(NumberFormatException e){ bNum = true; }
			}else bNum = true;
			if(pwd.length() == 0) bPwd = true;
						
			// The number is checked before the password, so only the first missing field gets the
			// focus and the toast.
			if(bNum){
				hint = "请输入查询编号！";
				number.setFocusable(true);
				number.setFocusableInTouchMode(true);
				number.requestFocus();
			}else if(bPwd){
				hint = "请输入查询密码！";
				password.setFocusable(true);
				password.setFocusableInTouchMode(true);
				password.requestFocus();
			}
			
			if(bNum || bPwd){
				Toast.makeText(AnswerListActivity.this,hint, Toast.LENGTH_LONG).show();
			}else{
				// Passes the extras under the names that AnswerEvaluateActivity reads, "answerId"
				// and "password".
				Intent intent = new Intent();
				intent.putExtra("answerId", num);
				intent.putExtra("password", pwd);
				intent.setClass(AnswerListActivity.this, AnswerEvaluateActivity.class);
				startActivity(intent);
			}
		}
	};
	
	private View.OnClickListener mGoAskPost = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
	        intent.putExtra("typeId", 1);
	        intent.setClass(AnswerListActivity.this, AnswerPostActivity.class);
	        startActivity(intent);
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_answerlist);
        
        cd = new NetworkDetector(this);
        isConnection = cd.isConnectingToInternet();
		
		if(isConnection){
			initView();
	        // Defaults to 0 when the extra is absent; only type 2 changes the title text.
	        ANSWER_TYPEID = getIntent().getIntExtra("typeId", 0);
	        if(ANSWER_TYPEID == 2){
	        	TextView answer_title = (TextView) findViewById(R.id.answer_title);
	        	answer_title.setText(R.string.mail);
	        }
	        // The first page is requested directly, because onScroll ignores an empty list
	        // (totalItemCount 0).
	        updateAnswer();
	        
	        TextView askpost = (TextView) findViewById(R.id.tv_askpost);
	        askpost.setOnClickListener(mGoAskPost);
		}else{
			setContentView(R.layout.layout_error); 
	        TextView errMsg = (TextView) findViewById(R.id.errMsg);
	        errMsg.setText(R.string.not_connect);
		}
    }
	
	private void initView(){
		listView = (ListView) findViewById(R.id.lv_asklist);
		number = (EditText) findViewById(R.id.et_number);
		password = (EditText) findViewById(R.id.et_password);
		noData = (TextView) findViewById(R.id.asklist_nodata);
		loading = (LinearLayout) findViewById(R.id.asklist_loading);
		itemList = new ArrayList<AnswerListModel>();
		adapter = new AnswerListAdapter(this, itemList);
		handler = createHandler();
		refreshable = true;
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(mGoBack);
		
		Button btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(mQuery);
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// A null page means no fetch was made because all records were loaded;
					// refreshable then stays false, so scrolling starts no further loads.
					if (tmpItemList != null) {
						itemList.addAll(tmpItemList);
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						refreshable = true;
					} else {
						loading.setVisibility(View.GONE);
						Toast.makeText(AnswerListActivity.this,
								"已经是全部数据了！", Toast.LENGTH_LONG).show();
					}
					// Only when nothing at all was loaded is the "no data" view attached.
					if (itemList.size() == 0){
						listView.setEmptyView(noData);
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
        return this.handler;
	}
	
	
	private void updateAnswer() {
        new Thread(new Runnable() {
            public void run() {
            	// With a record count of 25, pages 1 to 3 bring the list to 25, and then 25 < 25
            	// fails, so no further request is made.
            	if (itemList.size() < DATA_RECORD) { 
            		START_ANSWERID = CURR_PAGE*PAGE_SIZE - PAGE_SIZE;
            		tmpItemList = getJsonAnswerList();
                	CURR_PAGE++;
                } else tmpItemList = null;
                
                try {
                    // The message is sent 500 ms after the fetch, so the loading row stays visible
                    // for at least that long.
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
	
	private ArrayList<AnswerListModel> getJsonAnswerList() {
		ArrayList<AnswerListModel> itemList = new ArrayList<AnswerListModel>();
		
		JsonHttp jsonHttp = new JsonHttp();
		String result = jsonHttp.GetAnswerList("GetAnswerList", ANSWER_TYPEID, PAGE_SIZE, START_ANSWERID);
		
		int answerId; 
		int typeId;
		String title;
		String time; 
		int reply;
		try {
			// Reset before parsing, so a response that fails to parse leaves it at 0.
			DATA_NUM = 0;
			JSONObject jsonObject = new JSONObject(result);
			int retCode = jsonObject.getInt("ret");
			if(retCode == 1){
				JSONObject jsonObj = jsonObject.getJSONObject("data");
				// The total count on the server, not the size of this page; updateAnswer compares
				// it with the loaded count.
				DATA_RECORD = jsonObj.getInt("record");
				// A record count of 0 skips the list and returns an empty page, which the handler
				// still appends.
				if(DATA_RECORD > 0){
					JSONArray jsonArray = jsonObj.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						answerId = jo.getInt("answerid");
						typeId = jo.getInt("typeid");
						title = jo.getString("title");
						time = jo.getString("time");
						reply = jo.getInt("reply");
						
						AnswerListModel model = new AnswerListModel();
						model.setAnswerId(answerId);
						model.setTypeId(typeId);
						model.setTitle(title);
						model.setTime(time);
						model.setReply(reply);
						itemList.add(model);
						DATA_NUM++;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (!itemList.isEmpty()) {
			if (itemList.size() < DATA_NUM) {
				for (int i = itemList.size(); i < DATA_NUM; i++) {
					itemList.add(itemList.get(DATA_NUM - 1 - i));
				}
			}
		}
		
		return itemList;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires while the last row is visible on a non-empty list, and repeats on every scroll
		// event.
		if ((firstVisibleItem + visibleItemCount == totalItemCount)
				&& (totalItemCount != 0)) {
			if (refreshable) {
				// Connectivity is rechecked for each load; when offline, refreshable stays true,
				// so a later scroll retries.
				isConnection = cd.isConnectingToInternet();
				if(isConnection){
					refreshable = false;
					loading.setVisibility(View.VISIBLE);
					updateAnswer();
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Passes the tapped entry's id and type to AnswerDetailActivity.
		intent.putExtra("answerId", itemList.get(position).getAnswerId());
		intent.putExtra("typeId", itemList.get(position).getTypeId());
		intent.setClass(AnswerListActivity.this, AnswerDetailActivity.class);
		startActivity(intent);
	}
}
