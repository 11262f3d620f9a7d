/*
 * Shows the signed-in user's comments in a swipe list, loading them from the server a page at a
 * time as the list is scrolled to its end, and lets a row be deleted from its swiped-out right
 * panel or opened as its news item. Network calls run on plain background threads, which hand
 * their results to one main-thread Handler by message code. The loader thread and the Handler
 * share itemList, tmpItemList, the paging counters and the refreshable flag. The list, adapter and
 * Handler exist only when a connection was found in onCreate.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qz828.adapter.UserCommenListAdapter;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;
import com.qz828.control.SwipeListView;
import com.qz828.model.CommentThumbModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acting as the list's own scroll listener lets onScroll see when the last row comes into view and
 * start the next page.
 */
public class MyCommentActivity extends Activity implements AbsListView.OnScrollListener {

	private SwipeListView listView;
	private LinearLayout loading;

	private List<CommentThumbModel> itemList;

	private Handler handler;

	private boolean refreshable;
	private UserCommenListAdapter adapter;

	private View rootView;// 加载的layout
	private LayoutInflater inflater;

	private final int PAGE_SIZE = 10;
	private int CACHE_RECORD; // 缓存数量
	/**
	 * Starts at 1 and is raised by the loader thread after each fetch, so it always names the next
	 * page to request.
	 */
	private int CURR_PAGE = 1;// 当前页面
	private int NEWS_SORTID = 0;

	/**
	 * Row offset sent to the server with each page request.
	 */
	private int START_NEWSID = 0;
	/**
	 * Counts deletions confirmed by the server, and is subtracted from later page offsets.
	 */
	private int DEL_COUNT = 0; // 已删除的评论数

	private NetworkDetector cd;

	private Boolean isConnection = false;

	private TextView noData;
	private Button btn_back;

	/**
	 * Written by the loader thread and read by the Handler when message 1 arrives.
	 */
	private List<CommentThumbModel> tmpItemList;

	private int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		inflater = getLayoutInflater();
		super.onCreate(savedInstanceState);

		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			// Must run before initView, which sizes the swipe panel from screenWidth.
			this.getScreenWidth();
			rootView = inflater.inflate(R.layout.layout_mycomment, null);
			initView(rootView);
			updateNews();
		} else {
			// Offline, only the error layout is shown, with its top bar hidden; no list, adapter
			// or Handler is made and nothing is loaded.
			rootView = inflater.inflate(R.layout.layout_error, null);
			((TextView) rootView.findViewById(R.id.errMsg)).setText(R.string.not_connect);
			((RelativeLayout) rootView.findViewById(R.id.topError)).setVisibility(View.GONE);
		}

		setContentView(rootView);

	}

	private void initView(View v) {
		listView = (SwipeListView) v.findViewById(R.id.vp_commentlist);
		noData = (TextView) v.findViewById(R.id.tv_nodata);
		loading = (LinearLayout) v.findViewById(R.id.loading);
		btn_back = (Button) v.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mBack);

		itemList = new ArrayList<CommentThumbModel>();
		// The right panel is a quarter of the screen; a 1080 px screen gives 270 px, and the
		// adapter is built with the same width.
		listView.setRightViewWidth(screenWidth / 4);
		adapter = new UserCommenListAdapter(this, isConnection, itemList, 0, listView.getRightViewWidth());

		// The Handler must exist before updateNews runs, since the loader thread posts to it.
		handler = createHandler();
		// Starts true so the first scroll to the end may load.
		refreshable = true;

		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		listView.setOnScrollListener(this);

		/*
		 * 删除评论事件
		 */
		adapter.setOnRightItemClickListener(new UserCommenListAdapter.onRightItemClickListener() {

			@Override
			public void onRightItemClick(View v, final int position) {
				// The item is taken here, as the row shows it now, so an earlier delete that lands
				// meanwhile cannot shift it.
				final CommentThumbModel item = itemList.get(position);
				new Thread() {
					@Override
					public void run() {
						// The user id is read from the "User" preferences and parsed to an int for
						// the server.
						SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
						Map<String, ?> userMap = preference.getAll();
						String userid = (String) userMap.get("userid");

						JsonHttp jsonHttp = new JsonHttp();

						String result = jsonHttp.DeleteComment("DeleteComment", item.getCommentid(),
								Integer.parseInt(userid));

						// Model返回值
						if (result != null && !"".equals(result)) {
							JSONObject jsonObject;
							int ret;
							try {
								jsonObject = new JSONObject(result);
								ret = jsonObject.getInt("ret");
								Message msg = new Message();
								// Server code 1 becomes message 2 and code 2 becomes message 3;
								// any other code still sends a message with what 0, which the
								// Handler ignores.
								if (1 == ret) {
									msg.what = 2;
									// The handler finds the item's row when the reply arrives.
									msg.obj = item;

								} else if (2 == ret) {
									msg.what = 3;
								}
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				}.start();

			}

		});

		/*
		 * 查看新闻事件
		 */
		adapter.setOnLeftItemClickListener(new UserCommenListAdapter.onLeftItemClickListener() {

			@Override
			public void onLeftItemClick(View v, final int position) {
				Intent intent = new Intent();
				// Positions index itemList, the same list the adapter was given.
				intent.putExtra("newsId",itemList.get(position).getNewsId());
				intent.setClass(MyCommentActivity.this, NewsActivity.class); // 关联NewsActivity

				startActivity(intent);
			}

		});

	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {

		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message 1 ends a page load, 2 reports a confirmed delete and 3 a refused one.
				switch (msg.what) {
				case 1:	//数据加载
					
					if (tmpItemList != null) {
						itemList.addAll(tmpItemList);
						loading.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					} else {
						loading.setVisibility(View.GONE);
					}
					// Only a page that brought comments lets scrolling ask for the next one: after
					// an empty or failed page, each relayout would fire onScroll and ask again.
					refreshable = tmpItemList != null && !tmpItemList.isEmpty();
					
					break;
				case 2: // 删除成功
					
					// The item's index now; its row among the child views on screen is what
					// getChildAt expects.
					int index = itemList.indexOf(msg.obj);
					// The row leaves the data list before its view is animated away, so the
					// following notify draws the shorter list.
					itemList.remove(index);
					// With the item at index 12 and row 9 first on screen, child 3 is the view
					// passed to deleteItem.
					listView.deleteItem(listView.getChildAt(index - listView.getFirstVisiblePosition()));
					adapter.notifyDataSetChanged();
					// The next page then starts one row earlier, matching the server's shortened
					// list.
					DEL_COUNT++;
					break;
				case 3: // 删除失败

					// A refused delete replaces the whole screen with the error layout, so the
					// list is no longer shown.
					setContentView(R.layout.layout_error);
					((TextView) findViewById(R.id.errMsg)).setText(R.string.no_content);
					break;

				}
			}

		};

		return handler;

	}

	/**
	 * Handler 通知更新
	 */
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

				// Offset of the first row for the page about to load: page 1 gives 0, page 3 gives
				// 20, less the comments deleted here, which the server no longer lists.
				START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE - DEL_COUNT;
				// The offset must be set before this fetch, which reads it; the result is parked
				// in the field for the Handler.
				tmpItemList = getJsonNewsList();
				
				// Raised only after the fetch, so the page just loaded is not skipped.
				CURR_PAGE++;
				try {
					// The Handler hears of the page only after a half-second pause, so the loading
					// row stays up at least that long.
					Thread.sleep(500L);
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
	 * Json 获取用户评论列表
	 */
	private ArrayList<CommentThumbModel> getJsonNewsList() {

		ArrayList<CommentThumbModel> itemList = new ArrayList<CommentThumbModel>();

		JsonHttp jsonHttp = new JsonHttp();

		SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
		Map<String, ?> userMap = preference.getAll();
		String userid = (String) userMap.get("userid");

		// 参数
		Map<String, String> params = new HashMap<String, String>();
		// Asks for PAGE_SIZE rows starting at START_NEWSID.
		String result = jsonHttp.GetUserCommentList("GetUserCommentList", Integer.parseInt(userid), PAGE_SIZE,
				START_NEWSID);

		CommentThumbModel model;
		JSONObject jsonObject;
		int retCode;
		try {

			jsonObject = new JSONObject(result);
			retCode = jsonObject.getInt("ret");

			// Only code 1 yields rows; any other code, or a JSON error, returns an empty list,
			// which leaves refreshable false and stops further paging.
			if (retCode == 1) {

				JSONObject dataObject = jsonObject.getJSONObject("data");
				JSONArray jsonArray = dataObject.getJSONArray("list");

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jo = (JSONObject) jsonArray.opt(i);

					// 解析数据
					int commantid = jo.getInt("commentid");
					int newId = jo.getInt("newsid");
					String title = jo.getString("title");

					String isPost = jo.getString("ispost");
					String content = jo.getString("content");
					String addtime = jo.getString("addtime");
					model = new CommentThumbModel();

					model.setCommentid(commantid);
					model.setNewsId(newId);
					model.setContent(content);
					// The raw add time is stored as the relative text from
					// Utils.getTimeDiffString.
					model.setAddtime(Utils.getTimeDiffString(addtime));
					model.setTitle(title);

					model.setIspost(isPost);

					itemList.add(model);

					adapter.addItem();
				}
				return itemList;
			}
		}

		catch (JSONException e) {
			e.printStackTrace();
		}

		return itemList;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// True when the last visible row is the last item, for example first 5 plus 6 visible
		// equals 11 total; the non-zero check keeps an empty list, where 0 + 0 equals 0, from
		// loading.
		boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0;

		if (loadMore && refreshable) {
			isConnection = cd.isConnectingToInternet();
			if (isConnection) {
				// Cleared before the thread starts so the many onScroll calls during one load
				// start no second load; message 1 sets it again.
				refreshable = false;
				loading.setVisibility(View.VISIBLE);
				updateNews();
			}
		}

	}

	void getScreenWidth() {
		Point size = new Point();
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		// Width in pixels of the default display.
		screenWidth = size.x;
	}

	View.OnClickListener mBack = new View.OnClickListener() {
		public void onClick(View v) {
			// The back button closes this screen.
			MyCommentActivity.this.finish();
		}
	};

}
