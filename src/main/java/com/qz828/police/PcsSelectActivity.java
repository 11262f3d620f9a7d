/*
 * Lets the user pick a police unit and then an officer, and opens PcsActivity for the chosen
 * officer. Without a connection the screen only shows a toast and closes. Loading uses two worker
 * threads chained through the handler. getUniteList fetches the units and builds one tab per unit,
 * then message 1 starts getPcsList, which fetches each unit's officers and builds one ListView per
 * unit. Message 2 then runs initLayout to put the tabs and lists on screen. uniteList, unitTabs
 * and listViews share one index per unit, and unitSelect holds the index of the shown unit.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PcsSelectActivity extends Activity {

	private LayoutInflater inflater;
	private NetworkDetector networkDetector;
	private Boolean isConnection = false;
	private View view;
	private Button btn_back;
	private LinearLayout layout_unit;
	private LinearLayout layout_police;
	private Handler handler;
	/**
	 * Filled on the first worker thread and read by every later step; entry i is the unit for
	 * unitTabs i and listViews i.
	 */
	private ArrayList<UniteModel> uniteList;
	private ArrayList<TextView> unitTabs = new ArrayList<TextView>();
	/**
	 * Index of the selected unit; it starts at the first tab, which getUniteList paints white to
	 * match.
	 */
	private int unitSelect = 0;
	private ArrayList<ListView> listViews = new ArrayList<ListView>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		networkDetector = new NetworkDetector(this);
		isConnection = networkDetector.isConnectingToInternet();
		if(isConnection){
			inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.layout_pcsselect, null);
			btn_back = (Button)view.findViewById(R.id.btn_back);
			layout_unit = (LinearLayout)view.findViewById(R.id.layout_unit);
			layout_police = (LinearLayout)view.findViewById(R.id.layout_police);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			setContentView(view);
			handler = createHandler();
			// The two layouts stay empty until both fetches have finished and message 2 arrives.
			getUniteList();
		}else{
			Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Parses "data.list" of the unit-list reply into UniteModel entries with one tab each; the
	 * list arrives as a JSON string and is parsed again into an array. Message 1 is sent only when
	 * "ret" is 1 and every entry parsed. A null or empty reply, another "ret" or a JSONException
	 * sends nothing, so the screen stays empty.
	 */
	@SuppressLint("NewApi")
	public void getUniteList(){
	    new Thread(new Runnable() {
            @Override
            public void run() {
            	JsonHttp jsonHttp = new JsonHttp();
                uniteList = new ArrayList<UniteModel>();
                String result = jsonHttp.GetPoliceUnitList("GetPoliceUnitList");
                if(result != null && !"".equals(result)){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("ret") == 1) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            JSONArray jsonArray = new JSONArray(dataObject.getString("list"));
                            for(int i=0;i<jsonArray.length();i++){
                            	JSONObject uniteObject = jsonArray.getJSONObject(i);
                            	UniteModel uniteModel = new UniteModel();
                            	uniteModel.setId(uniteObject.getString("unitid"));
                            	uniteModel.setName(uniteObject.getString("name"));
                            	uniteList.add(uniteModel);
                            	TextView tv = new TextView(PcsSelectActivity.this);
                            	tv.setTextSize(18);
                            	tv.setPadding(Utils.dip2px(PcsSelectActivity.this, 10), Utils.dip2px(PcsSelectActivity.this, 10.5f), 
                            			Utils.dip2px(PcsSelectActivity.this, 10), Utils.dip2px(PcsSelectActivity.this, 10.5f));
                            	tv.setText(uniteModel.getName());
                            	// Only the first tab starts highlighted, matching unitSelect 0.
                            	if(i == 0){
                            		tv.setBackgroundColor(android.graphics.Color.WHITE);
                            	}else{
                            		tv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            	}
                            	unitTabs.add(tv);
                            }
                            Message msg = new Message();
                            msg.what=1;
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
	}
	
	/**
	 * Fetches the units one after another on a single thread, so requests follow uniteList order
	 * and listViews is built in the same order.
	 */
	@SuppressLint("NewApi")
	public void getPcsList(){
	    new Thread(new Runnable() {
            @Override
            public void run() {
            	for(int i=0;i<uniteList.size();i++){
            		JsonHttp jsonHttp = new JsonHttp();
            		ArrayList<PoliceModel> policeList = new ArrayList<PoliceModel>();
            		// The unit id must be a decimal integer string, because Integer.parseInt turns
            		// it into the int the request takes.
            		String result = jsonHttp.GetPoliceList("GetPoliceList",Integer.parseInt(uniteList.get(i).getId()));
            		if(result == null || "".equals(result)){
            			// A null or empty reply for any unit ends the whole thread without sending
            			// message 2, so initLayout never runs.
            			return;
            		}else{
            			try {
            				JSONObject jsonObject = new JSONObject(result);
            				int ret = jsonObject.getInt("ret");
            				if(ret == 1){
            					JSONObject dataObject = jsonObject.getJSONObject("data");
            					JSONArray jsonArray = new JSONArray(dataObject.getString("list"));
            					for(int j=0;j<jsonArray.length();j++){
            						JSONObject policeObject = jsonArray.getJSONObject(j);
            						PoliceModel policeModel = new PoliceModel();
            						policeModel.setPoliceid(policeObject.getString("policeid"));
            						policeModel.setName(policeObject.getString("name"));
            						policeModel.setUnitid(policeObject.getString("unitid"));
            						policeModel.setImgurl(policeObject.getString("imgurl"));
            						policeList.add(policeModel);
            					}
            				}
            			} catch (JSONException e) {
            				e.printStackTrace();
            			}
            			// Every unit gets its police list and ListView, empty when its answer has "ret"
            			// other than 1 or bad JSON, so listViews lines up index for index with uniteList.
            			uniteList.get(i).setPoliceList(policeList);
            			ListView listView = new ListView(PcsSelectActivity.this);
            			listView.setAdapter(new PoliceSelAdapter(PcsSelectActivity.this, policeList));
            			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            				@Override
            				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            					// Finds the unit through unitSelect rather than through this
            					// list's own index. Only the selected unit's list is visible, so
            					// the two agree whenever a row can be tapped.
            					ArrayList<PoliceModel> policeList = uniteList.get(unitSelect).getPoliceList();
            					Intent intent = new Intent();
            					intent.putExtra("policeid", policeList.get(position).getPoliceid());
            					intent.putExtra("policename", policeList.get(position).getName());
            					intent.setClass(PcsSelectActivity.this, PcsActivity.class);
            					startActivity(intent);
            				}
            			});
            			listViews.add(listView);
            		}
            	}
        		Message msg = new Message();
                msg.what=2;
                handler.sendMessage(msg);
            }
        }).start();
	}
	
	/**
	 * For each unit, adds tab i to layout_unit and list i to layout_police, showing only the list
	 * at unitSelect. Each tab gets a click handler that switches the selection.
	 */
	@SuppressLint("ResourceAsColor")
	public void initLayout(){
		// Expects unitTabs and listViews to line up index for index with uniteList.
		for(int i=0;i<uniteList.size();i++){
			layout_unit.addView(unitTabs.get(i));
			layout_police.addView(listViews.get(i));
			if(i == unitSelect){
				listViews.get(i).setVisibility(View.VISIBLE);
			}else{
				listViews.get(i).setVisibility(View.GONE);
			}
			unitTabs.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Scans every tab; with three units, a tap on the second sets unitSelect to 1,
					// paints it white, shows listViews 1 and hides lists 0 and 2.
					for(int i=0;i<unitTabs.size();i++){
						if(v == unitTabs.get(i)){
							unitSelect = i;	
							unitTabs.get(i).setBackgroundColor(android.graphics.Color.WHITE);
							listViews.get(i).setVisibility(View.VISIBLE);
						}else{
							unitTabs.get(i).setBackgroundColor(android.graphics.Color.TRANSPARENT);
							listViews.get(i).setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Message 1, sent once the units are parsed, starts the officer fetch, and message 2, sent
	 * once the lists are built, lays out the screen. Both run on the main thread that created this
	 * handler in onCreate.
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case 1:
					getPcsList();
					break;
				case 2:
					initLayout();
					break;
				}
			}
		};
		return handler;
	}
	
	/**
	 * Holds a unit's id as text, its name and, once getPcsList has handled that unit, its officer
	 * list.
	 */
	public class UniteModel{
		private String id;
		private String name;
		private ArrayList<PoliceModel> policeList;
		public String getId() {
			return id;
		}
		public ArrayList<PoliceModel> getPoliceList() {
			return policeList;
		}
		public void setPoliceList(ArrayList<PoliceModel> policeList) {
			this.policeList = policeList;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Holds one officer's fields as read from the police-list reply; only policeid and name are
	 * passed on when the row is tapped.
	 */
	public class PoliceModel{
		private String policeid;
		private String unitid;
		private String name;
		private String imgurl;
		public String getPoliceid() {
			return policeid;
		}
		public void setPoliceid(String policeid) {
			this.policeid = policeid;
		}
		public String getUnitid() {
			return unitid;
		}
		public void setUnitid(String unitid) {
			this.unitid = unitid;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getImgurl() {
			return imgurl;
		}
		public void setImgurl(String imgurl) {
			this.imgurl = imgurl;
		}
	}
	
	/**
	 * Lists one unit's officers by name only, reusing row views through the ViewHolder tag; item
	 * ids are simply positions.
	 */
	public class PoliceSelAdapter extends BaseAdapter{
		private ArrayList<PoliceModel> dataList;
		private LayoutInflater inflater;
	
		public PoliceSelAdapter(Context context,ArrayList<PoliceModel> dataList) {
			inflater = LayoutInflater.from(context);
			this.dataList = dataList;
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when no recycled view is offered; otherwise its holder
			// comes back from the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_police, null);
				holder.textView = (TextView) convertView.findViewById(R.id.tv_police);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(dataList.get(position).getName());
			return convertView;
		}
	public class ViewHolder {
		public TextView textView;
		}
	}
}
