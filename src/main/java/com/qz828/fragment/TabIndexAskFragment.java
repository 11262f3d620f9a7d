/*
 * Shows a paged list of answers of type 1 under a query form, loading ten records per page on a
 * background thread as the user scrolls to the end. Loading follows the same path as the news
 * list: updateAnswer fetches with getJsonAnswerList on a new thread, stores the page in
 * tmpItemList and posts message 1. A handler then appends the page on the UI thread and clears the
 * refreshable guard. Tapping a row opens AnswerDetailActivity with its answer and type ids. The
 * query button checks the number and password fields and opens AnswerEvaluateActivity with them.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.adapter.AnswerListAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.model.AnswerListModel;
import com.qz828.police.AnswerDetailActivity;
import com.qz828.police.AnswerEvaluateActivity;
import com.qz828.police.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabIndexAskFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

	private ListView listView;
	private AnswerListAdapter adapter;
	private List<AnswerListModel> itemList;
	private List<AnswerListModel> tmpItemList;
	private Handler handler;
	private boolean refreshable;
	private LinearLayout loading;
	private TextView noData;
	private NetworkDetector cd;
	private final int PAGE_SIZE = 10;
	private int CURR_PAGE = 1;
	/**
	 * Nothing here changes ANSWER_TYPEID, so every request asks for type 1.
	 */
	private int ANSWER_TYPEID = 1;
	private int START_ANSWERID = 0;
	private int DATA_RECORD = 10;
	private int DATA_NUM = 0;
	private Boolean isConnection = false;
	
	/**
	 * These are the query form's fields, read by mQuery on each click. They are found only when
	 * the view is built online.
	 */
	private EditText number, password;
	
	public TabIndexAskFragment(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View view;
    	cd = new NetworkDetector(getActivity());
        isConnection = cd.isConnectingToInternet();
        if(isConnection){
        	view = inflater.inflate(R.layout.layout_answerlist_notop, container, false);
        	initView(view);
        	// This is the first load. onScroll will not start another while the list has no rows.
        	updateAnswer();  
        }else{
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
	}

	private void initView(View v) {
		listView = (ListView) v.findViewById(R.id.lv_asklist);
		number = (EditText) v.findViewById(R.id.et_number);
		password = (EditText) v.findViewById(R.id.et_password);
		noData = (TextView) v.findViewById(R.id.asklist_nodata);
		loading = (LinearLayout) v.findViewById(R.id.asklist_loading);
		itemList = new ArrayList<AnswerListModel>();
		adapter = new AnswerListAdapter(getActivity(), itemList);
		handler = createHandler();
		refreshable = true;
		listView.setAdapter(adapter);
		// No empty view is set here. The handler sets it after a reply, so noData does not appear
		// while the first page is loading.
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
	    Button btnQuery = (Button) v.findViewById(R.id.btn_query);
	    btnQuery.setOnClickListener(mQuery);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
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
					// This runs after every reply that leaves the list empty, whether the page
					// came back empty or no more data remained.
					if(itemList.size() == 0){
						listView.setEmptyView(noData);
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

	private void updateAnswer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Example with a total of 15: the first call fetches offset 0 and the second
				// offset 10, leaving 15 items. After that tmpItemList is null, the handler shows
				// the toast and refreshable stays false.
				if(itemList.size() < DATA_RECORD){
					START_ANSWERID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;
					tmpItemList = getJsonAnswerList();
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
	 * Parses one page of answers. Each entry needs answerid, typeid, title, time and reply. A
	 * missing key throws JSONException, which ends parsing with the records read so far. A ret
	 * other than 1, or a record of 0 or less, yields an empty list.
	 */
	private ArrayList<AnswerListModel> getJsonAnswerList(){
		ArrayList<AnswerListModel> itemList = new ArrayList<AnswerListModel>();
		JsonHttp jsonHttp = new JsonHttp();
		String result = jsonHttp.GetAnswerList("GetAnswerList", ANSWER_TYPEID, PAGE_SIZE, START_ANSWERID);
		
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
	                	int answerId = jo.getInt("answerid");
                		int typeId = jo.getInt("typeid");
	                    String title = jo.getString("title");
	                    String time = jo.getString("time");
	                    
	                    int reply = jo.getInt("reply");
	                    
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
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads only at the bottom of a non-empty list with no load running. If the network is
		// down nothing happens and refreshable stays true, so the next scroll tries again.
		if((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && refreshable == true){
			isConnection = cd.isConnectingToInternet();
			if(isConnection){
				refreshable = false;
				loading.setVisibility(View.VISIBLE);

				updateAnswer();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("answerId", itemList.get(position).getAnswerId());
		intent.putExtra("typeId", itemList.get(position).getTypeId());
		intent.setClass(getActivity(), AnswerDetailActivity.class);
		startActivity(intent);
		
	}
	
	private View.OnClickListener mQuery = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// bNum marks an empty or non-integer number and bPwd an empty password. Both are
			// worked out before acting, and only one hint shows, the number's first. Example:
			// "abc" with an empty password focuses the number field, while "42" with "x" opens
			// AnswerEvaluateActivity with answerId 42 and password "x".
			boolean bNum = false, bPwd = false;
			int num = 0;
			String hint = null, sn = number.getText().toString(), pwd = password.getText().toString();
			
			if(sn.length() > 0){
				// Non-digit text or a value beyond the int range is taken as no valid number.
				try{
					num = Integer.valueOf(sn);
				}catch(NumberFormatException e){
					bNum = true;
				}
			}else{
				bNum = true;
			}
			if(pwd.length() == 0){
				bPwd = true;
			}
			
			if(bNum){
				hint = "请输入查询编号！";
				// The view is made focusable, including in touch mode, before requestFocus, which
				// does not take focus on a view that is not focusable.
				number.setFocusable(true);
				number.setFocusableInTouchMode(true);
				number.requestFocus();
			}else if(bPwd){
				hint = "请输入查询密码！";
				password.setFocusable(true);
				password.setFocusableInTouchMode(true);
				password.requestFocus();
			}
			if(!(bNum || bPwd)){
				Intent intent = new Intent();
				intent.putExtra("answerId", num);
				intent.putExtra("password", pwd);
				intent.setClass(getActivity(), AnswerEvaluateActivity.class);
				startActivity(intent);
			}else{
				Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
			}
		}
	};

}
