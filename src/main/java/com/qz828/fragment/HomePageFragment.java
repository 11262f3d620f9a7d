/*
 * Builds the home screen when a network connection is present: the layout is inflated once and
 * kept in rootView, focus items are fetched on a background thread, and a main-thread handler then
 * builds the image pager, its dots and title, starts the auto-advance timer, sizes the shortcut
 * tiles and wires their clicks. The handler runs those steps in a fixed order because each one
 * uses values the one before it sets: frameHeight, focusViews, itemWidth and itemHeight. focusList
 * is written by the fetch thread and read only after its message reaches the handler.
 */
package com.qz828.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.adapter.ViewPagerAdapter;
import com.qz828.common.ImageLoader;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;
import com.qz828.police.AskActivity;
import com.qz828.police.LinkActivity;
import com.qz828.police.LookActivity;
import com.qz828.police.NewsActivity;
import com.qz828.police.PcsActivity;
import com.qz828.police.PcsSelectActivity;
import com.qz828.police.R;
import com.qz828.police.SearchActivity;
import com.qz828.police.WexinActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends Fragment{
	
	/**
	 * Kept across onCreateView calls, so one fragment instance inflates its layout and starts its
	 * fetch only once.
	 */
	private View rootView = null;
	
	private NetworkDetector cd;
	private Boolean isConnection = false;
	
	public HomePageFragment(){
	}
	
	/**
	 * Number of focus items reported by the server; set on the fetch thread. The pager pages and
	 * the indicator dots follow the items actually received.
	 */
	private int FOCUS_RECORD = 0;
	/**
	 * Number of focus items asked of the server.
	 */
	private int FOCUS_NUM = 5;
	/**
	 * Horizontal space, in pixels, left beside the title for the dots: 150, lowered to 100 on
	 * screens narrower than 1080.
	 */
	private int pointWidth = 0;
	private int screenWidth, screenHeight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		cd = new NetworkDetector(getActivity());
		// Checked again on every view creation, so a fragment first shown offline builds its home
		// view once it is online.
		isConnection = cd.isConnectingToInternet();
		
		if (isConnection) {
			// Only the first online call inflates the layout and starts the fetch; later calls
			// return the cached view.
			if(rootView == null){
				rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
				ll_items = (LinearLayout) rootView.findViewById(R.id.ll_items);
				
				pointWidth = 150;
				// Must exist before getFocus starts its thread, which posts to it. It is created
				// here on the main thread, so its messages are handled there.
				handler = createHandler();
				// The screen size feeds the placeholder scaling, the title width and the tile
				// sizes.
				getScreenSize();
				getFocus();
			}
			// A cached view may still be attached to a previous container, and adding a view that
			// has a parent throws, so it is detached first.
			ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null) {
	            parent.removeView(rootView);
	        }
		}
		else{
			// Offline the error layout is returned without being kept in rootView, so a later online
			// call still inflates the home layout, or reuses the one already loaded.
			View errorView = inflater.inflate(R.layout.layout_error, container, false);
			((TextView)errorView.findViewById(R.id.errMsg)).setText(R.string.not_connect);
			((RelativeLayout)errorView.findViewById(R.id.topError)).setVisibility(View.GONE);
			return errorView;
		}
		
		return rootView;
	}
	
	/**
	 * Set by getItemSize, which must run before initLayout reads them.
	 */
	private int itemWidth;
	private int itemHeight;
	private LinearLayout ll_items;
	/**
	 * layouts, cls and ivs are parallel arrays: index i names a tile, the activity it opens, and
	 * its icon.
	 */
	private int[] layouts = {
			R.id.layout_look, R.id.layout_search,
			R.id.layout_ask, R.id.layout_dosth,
			R.id.layout_wechat, R.id.layout_microblog,
			R.id.layout_baseplice
	};
	/**
	 * A null entry marks a tile with no screen yet; clicking it only shows a toast.
	 */
	@SuppressWarnings("rawtypes")
	private Class[] cls = {LookActivity.class, SearchActivity.class, AskActivity.class, null, WexinActivity.class, LinkActivity.class, PcsSelectActivity.class};
	private int[] ivs = {
	  	   R.id.iv_look, R.id.iv_search, 
	  	   R.id.iv_ask, R.id.iv_dosth, 
		   R.id.iv_wechat, R.id.iv_microblog, 
		   R.id.iv_baseplice 
	};
	
	/**
	 * Sizes every tile from itemWidth and itemHeight and gives each one a click handler. The last
	 * tile spans two columns: with itemWidth 270 it is 540 wide with a 180×216 icon, while the
	 * others get a 90×108 icon.
	 */
	private void initLayout(){
		for(int i = 0;i < layouts.length;i++){
			if(i == layouts.length - 1){
				LinearLayout ll = (LinearLayout)rootView.findViewById(layouts[i]);
				ll.setLayoutParams(new LayoutParams(itemWidth * 2 , itemHeight));
				ImageView iv = (ImageView)rootView.findViewById(ivs[i]);
				iv.setLayoutParams(new LayoutParams(itemWidth * 2 / 3, itemWidth * 4 / 5));
				
				final int index = i;
				ll.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (cls[index] == null) {
							Toast.makeText(getActivity(), "即将开放，敬请期待", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							// The microblog and wechat tiles pass a title and a link to the
							// activity in cls.
							if (layouts[index] == R.id.layout_microblog) {
								intent.putExtra("title", getString(R.string.home_microblog));
								intent.putExtra("linkurl", "http://weibo.com/exampleaccount");
								intent.setClass(getActivity(), cls[index]);
							} else if (layouts[index] == R.id.layout_wechat) {
								intent.putExtra("title", getString(R.string.home_wechat));
								intent.putExtra("linkurl", "http://mp.weixin.qq.com/s?__biz=EXAMPLE_BIZ_ID&mid=0&idx=1&sn=EXAMPLE_SN#rd");
								intent.setClass(getActivity(), cls[index]);
							}  else if (layouts[index] == R.id.layout_baseplice) {
								// The value saved under favpolice in the "User" preferences picks
								// the destination. An empty or missing value opens the selection
								// screen; any other value is passed on as policeid.
								SharedPreferences preference = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);
								Map<String, Object> map = (Map<String, Object>) preference.getAll();
								String favpolice = (String) map.get("favpolice");
								if(favpolice != null && !"".equals(favpolice)){
									// On this tile a saved "0" is treated like no choice and also
									// opens the selection screen.
									if("0".equals(favpolice)){
										intent.setClass(getActivity(), PcsSelectActivity.class);
									}else{
										intent.putExtra("policeid", favpolice);
										intent.setClass(getActivity(), PcsActivity.class);
									}
								}else{
									intent.setClass(getActivity(), PcsSelectActivity.class);
								}
							} 
							else {
								intent.setClass(getActivity(), cls[index]);
							}
							getActivity().startActivity(intent);
						}
					}
				});
			}else{
				LinearLayout ll = (LinearLayout)rootView.findViewById(layouts[i]);
				ll.setLayoutParams(new LayoutParams(itemWidth, itemHeight));
				ImageView iv = (ImageView)rootView.findViewById(ivs[i]);
				iv.setLayoutParams(new LayoutParams(itemWidth / 3, itemWidth * 2 / 5));
				
				final int index = i;
				ll.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (cls[index] == null) {
							Toast.makeText(getActivity(), "即将开放，敬请期待", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							if (layouts[index] == R.id.layout_microblog) {
								intent.putExtra("title", getString(R.string.home_microblog));
								intent.putExtra("linkurl", "http://weibo.com/exampleaccount");
								intent.setClass(getActivity(), cls[index]);
							} else if (layouts[index] == R.id.layout_wechat) {
								intent.putExtra("title", getString(R.string.home_wechat));
								intent.putExtra("linkurl", "http://mp.weixin.qq.com/s?__biz=EXAMPLE_BIZ_ID&mid=0&idx=1&sn=EXAMPLE_SN#rd");
								intent.setClass(getActivity(), cls[index]);
							}else if (layouts[index] == R.id.layout_baseplice) {
								SharedPreferences preference = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);
								Map<String, Object> map = (Map<String, Object>) preference.getAll();
								String favpolice = (String) map.get("favpolice");
								if(favpolice != null && !"".equals(favpolice)){
									intent.putExtra("policeid", favpolice);
									intent.setClass(getActivity(), PcsActivity.class);
								}else{
									intent.setClass(getActivity(), PcsSelectActivity.class);
								}
							} else {
								intent.setClass(getActivity(), cls[index]);
							}
							getActivity().startActivity(intent);
						}
					}
				});
			}
		}
		
		// The tile grid is made visible only after every tile has its size.
		ll_items.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 定义变量
	 */
	private ArrayList<View> focusViews;
	private ViewPager viewPager;
	private LinearLayout ll_point;
	private ArrayList<ImageView> imageViews;
	private TextView focusTitle;
	private FrameLayout frameLayout;
	private int frameHeight;
	private Timer timer;
	/**
	 * Filled on the fetch thread. Each map holds newsId (Integer), title, picUrl and video.
	 */
	private ArrayList<Map<String,Object>> focusList;
	private Handler handler; 
	
	/**
	 * Runs on the main thread after the fetch. It builds the pages and dots, sets the frame
	 * height, attaches the adapter and shows the first dot and title. Each page's click opens
	 * NewsActivity with that item's newsId.
	 */
	@SuppressLint("InflateParams")
	private void initFocusImage(){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		ll_point = (LinearLayout) rootView.findViewById(R.id.ll_point);
		frameLayout = (FrameLayout) rootView.findViewById(R.id.fl_focus);
		
		initPagerChild();
		
		// frameHeight is set by initPagerChild, so this must come after that call.
		ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
		params.height = frameHeight;
		frameLayout.setLayoutParams(params);

		viewPager.setAdapter(new ViewPagerAdapter(focusViews));
		// With no focus items there are no dots and no title to show.
		if(focusList.size() > 0)
			setPoint(0);
		
		if(screenWidth < 1080)
			pointWidth = 100;
		
		for(int i = 0;i < focusViews.size();i++){
			final int index = i;
			View focusView = focusViews.get(index);
			focusView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// newsId was stored as an Integer and is parsed back from its string form.
					int id = Integer.valueOf(focusList.get(index).get("newsId").toString());
					Boolean video = Boolean.valueOf(focusList.get(index).get("video").toString());
					Intent intent = new Intent();
					intent.putExtra("newsId", id);
					intent.setClass(getActivity(), NewsActivity.class);
					getActivity().startActivity(intent);					
				}
			});
		}		
		// For example 1080 − 150 = 930 px for the title; on a 720 px screen it is 720 − 100 = 620.
		int width = screenWidth - pointWidth;
		focusTitle = (TextView) rootView.findViewById(R.id.tv_title);
		if(focusList.size() > 0)
			focusTitle.setText(focusList.get(0).get("title").toString());
		focusTitle.setWidth(width);
	}
	
	/**
	 * Starts the auto-advance and keeps the dot and title in step with the page. Swipes and timer
	 * steps both reach onPageSelected.
	 */
	@SuppressWarnings("deprecation")
	void initViewPager(){
		// The true argument makes the timer thread a daemon. onDestroy cancels it.
		timer = new Timer(true);
		// First fires after 5 s, then every 5 s. The task runs on the timer thread, so the page
		// change is posted to the UI thread.
		timer.schedule(new TimerTask(){
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						int page = viewPager.getCurrentItem();
						// Wraps around: with 5 pages, page 4 goes back to 0.
						if(page  == focusViews.size() - 1)
							page = 0;
						else
							page++;
						viewPager.setCurrentItem(page);
					}
				});
		}},5000,5000);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPoint(position);
				focusTitle = (TextView) rootView.findViewById(R.id.tv_title);
				focusTitle.setText(focusList.get(position).get("title").toString());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }		
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
	}
	
	/**
	 * Makes one center-cropped page per received item. Each page shows a bundled placeholder while
	 * ImageLoader fetches picUrl, and initPoint then adds the matching dots.
	 */
	void initPagerChild(){
		focusViews = new ArrayList<View>();
	
		// Loops over the items received, which may be fewer than the server's record count.
		for(int i = 0;i < focusList.size();i++){
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bimage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumb);
			String imageUrl = focusList.get(i).get("picUrl").toString();
			//加载图片
			ImageLoader loader = new ImageLoader(getActivity());
			loader.disPlayImage(imageUrl, imageView);
			// the scaled placeholder only determines the frame height
			Bitmap scaled = Utils.getBitmap(bimage, screenWidth);
			// Every iteration overwrites this, so the last item's placeholder sets the frame
			// height; with no items it stays 0.
			frameHeight = scaled.getHeight();
			imageView.setImageBitmap(bimage);
			focusViews.add(imageView);
		}
		
		//添加焦点列表
		initPoint();
	}
	
	void getScreenSize(){
		Point size = new Point();
		WindowManager wm = getActivity().getWindowManager();
		Display display = wm.getDefaultDisplay();
		
		display.getSize(size);
		
		screenWidth = size.x;
		screenHeight = size.y;
	}
	
	/**
	 * Resets every dot to normal, then highlights one. position must be below the number of dots.
	 */
	private void setPoint(int position){
		for(int i = 0;i < imageViews.size();i++){
			imageViews.get(i).setImageResource(R.drawable.dot_normal);
		}
		imageViews.get(position).setImageResource(R.drawable.dot_focused);
	}
	
	/**
	 * Adds one dot per focus item received to ll_point, spaced by 5 pixel margins.
	 */
	void initPoint(){
		imageViews = new ArrayList<ImageView>();

		for(int i = 0;i < focusList.size();i++){
			ImageView point = new ImageView(getActivity());
			point.setBackgroundResource(R.drawable.dot);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			ll_point.addView(point, lp);
			imageViews.add(point);
		}
	}
	
	/**
	 * Runs on the fetch thread. It returns an empty list for a null or empty response, a ret other
	 * than 1, a record of zero or less, or a JSON error; on a JSON error partway through the list,
	 * the items parsed before it are kept. Server keys are renamed into the map keys that the
	 * click handlers read.
	 */
	private ArrayList<Map<String,Object>> getFocusList(int num){
		ArrayList<Map<String,Object>> focusList = new ArrayList<Map<String,Object>>();
		String jsonResult = new JsonHttp().GetFocusList("GetFocusList", num);
		
		if(jsonResult != null && !"".equals(jsonResult)){
			Log.i("GetFocusList", jsonResult);
			try {
				JSONObject json = new JSONObject(jsonResult);
				int retCode = json.getInt("ret");
				if(retCode == 1){
					JSONObject jsonData = json.getJSONObject("data");
					// Stored in a field as a side effect; here it only decides whether the list is read.
					FOCUS_RECORD = jsonData.getInt("record");
					if(FOCUS_RECORD > 0){
						JSONArray jsonFocusList = jsonData.getJSONArray("list");
						for(int i = 0;i < jsonFocusList.length();i++){
							JSONObject jsonItem = (JSONObject) jsonFocusList.opt(i);
							
							Map<String,Object> item = new HashMap<String, Object>();
							item.put("newsId", jsonItem.getInt("newsid"));
							item.put("title", jsonItem.getString("title"));
							item.put("picUrl", jsonItem.getString("picurl"));
							item.put("video", jsonItem.getBoolean("video"));
							focusList.add(item);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return focusList;
	}
	
	/**
	 * Network work is not allowed on the main thread, so the fetch runs on its own thread. It
	 * stores focusList before sending message 1 to the handler.
	 */
	private void getFocus(){
		new Thread(new Runnable(){
			public void run() {
				focusList = getFocusList(FOCUS_NUM);
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Message 1 builds the whole home view from focusList. The steps run on the main thread
	 * because the handler was created there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// A fetch that ends after the fragment was destroyed builds nothing and starts
					// no timer.
					if (getActivity() == null)
						break;
					// This order matters: initFocusImage sets frameHeight and focusViews, the
					// timer pages through focusViews, and getItemSize needs frameHeight before
					// initLayout uses the tile size.
					initFocusImage();
					initViewPager();
					getItemSize();
					initLayout();
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is null if the fetch never completed, so there is nothing to cancel.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Tiles are a quarter of the screen width wide. Their height is the larger of 3/10 of the
	 * width and half of the space left below the frame and a 122 dp margin. For example, on a
	 * 1080×1920 screen, if dip2px gives 366 and frameHeight is 600, half of 1920 − 366 − 600 is
	 * 477, which beats 324, so itemHeight becomes 477.
	 */
	private void getItemSize(){
		int pWidth = 0, pHeight = 0;
		pWidth = screenWidth / 4;
		pHeight = screenWidth * 3 / 10;
		if(pHeight >= (screenHeight - Utils.dip2px(getActivity(), 122) - frameHeight) / 2){
			itemWidth = pWidth;
			itemHeight = pHeight;
		}
		else{
			itemWidth = screenWidth / 4;
			itemHeight = (screenHeight - Utils.dip2px(getActivity(), 122) - frameHeight) / 2;
		}
	}
}
