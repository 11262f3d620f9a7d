package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.adapter.ViewPagerAdapter;
import com.qz828.common.ImageLoader;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 派出所：焦点图、简介、服务指南和悬赏通告、线索提供、居住证办理、设为我的派出所、切换派出所
 */
public class PcsActivity extends Activity {

	private static final int FOCUS_NUM = 5;

	private String policeid;
	private TextView tv_police;
	private TextView tv_title;
	private ViewPager viewPager;
	private LinearLayout ll_point;
	private ArrayList<ImageView> points = new ArrayList<ImageView>();
	private JSONArray focusList;
	private Timer timer;
	private Handler handler;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		policeid = getIntent().getStringExtra("policeid");
		if (!new NetworkDetector(this).isConnectingToInternet()) {
			setContentView(R.layout.layout_error);
			((TextView) findViewById(R.id.errMsg)).setText(R.string.not_connect);
			return;
		}
		setContentView(R.layout.layout_pcs);
		tv_police = (TextView) findViewById(R.id.tv_police);
		tv_title = (TextView) findViewById(R.id.tv_title);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		ll_point = (LinearLayout) findViewById(R.id.ll_point);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					JSONObject data = ((JSONObject) msg.obj).getJSONObject("data");
					switch (msg.what) {
					case 1:
						tv_police.setText(data.getString("name"));
						break;
					case 2:
						initFocus(data.getJSONArray("list"));
						break;
					case 3:
						Intent intent = new Intent(PcsActivity.this, PoliceInfoActivity.class);
						intent.putExtra("content", data.getString("content"));
						startActivity(intent);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		String policename = getIntent().getStringExtra("policename");
		if (policename != null) {
			tv_police.setText(policename);
		} else {
			call(1);
		}
		call(2);

		((Button) findViewById(R.id.btn_back)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.pcs_info).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				call(3);
			}
		});
		openList(R.id.pcs_fwzn, "5");
		openList(R.id.pcs_xstg, "4");
		openForm(R.id.pcs_clue, XstgActivity.class);
		openForm(R.id.pcs_jzzbl, JzzblActivity.class);
		findViewById(R.id.pcs_select).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PcsActivity.this, PcsSelectActivity.class));
			}
		});
		findViewById(R.id.pcs_fav).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setMyPolice();
			}
		});
	}

	/**
	 * Runs one station call off the UI thread: 1 the name, 2 the focus list, 3 the introduction.
	 * Only a ret 1 answer reaches the handler.
	 */
	private void call(final int what) {
		new Thread(new Runnable() {
			public void run() {
				JsonHttp jsonHttp = new JsonHttp();
				int id = Integer.parseInt(policeid);
				String result = what == 1 ? jsonHttp.GetPoliceName("GetPoliceName", id)
						: what == 2 ? jsonHttp.GetPoliceFocusList("GetPoliceFocusList", id, FOCUS_NUM)
						: jsonHttp.GetPoliceDetail("GetPoliceDetail", id);
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("ret") == 1) {
						handler.sendMessage(handler.obtainMessage(what, json));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void initFocus(JSONArray list) throws JSONException {
		focusList = list;
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < list.length(); i++) {
			final int newsId = list.getJSONObject(i).getInt("newsid");
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			new ImageLoader(this).disPlayImage(list.getJSONObject(i).getString("picurl"), imageView);
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(PcsActivity.this, PoliceNewsActivity.class);
					intent.putExtra("newsId", newsId);
					startActivity(intent);
				}
			});
			views.add(imageView);
			ImageView point = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			ll_point.addView(point, lp);
			points.add(point);
		}
		if (views.isEmpty()) {
			return;
		}
		viewPager.setAdapter(new ViewPagerAdapter(views));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPoint(position);
			}
		});
		setPoint(0);
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % points.size());
					}
				});
			}
		}, 5000, 5000);
	}

	private void setPoint(int position) {
		for (int i = 0; i < points.size(); i++) {
			points.get(i).setImageResource(i == position ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
		tv_title.setText(focusList.optJSONObject(position).optString("title"));
	}

	private void openList(int id, final String sortid) {
		final TextView entry = (TextView) findViewById(id);
		entry.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PcsActivity.this, PoliceNewsListActivity.class);
				intent.putExtra("policeid", policeid);
				intent.putExtra("sortid", sortid);
				intent.putExtra("title", entry.getText().toString());
				startActivity(intent);
			}
		});
	}

	@SuppressWarnings("rawtypes")
	private void openForm(int id, final Class cls) {
		findViewById(id).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PcsActivity.this, cls);
				intent.putExtra("policeId", policeid);
				startActivity(intent);
			}
		});
	}

	/**
	 * 设为我的派出所：登录后提交，成功后写入 favpolice，首页的派出所入口随之直接打开本所
	 */
	private void setMyPolice() {
		final SharedPreferences preference = getSharedPreferences("User", Context.MODE_PRIVATE);
		final String userid = preference.getString("userid", "");
		if ("".equals(userid)) {
			Toast.makeText(this, "登录后才能设置我的派出所", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, UserLoginActivity.class));
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				String result = new JsonHttp().UserPolice("UserPolice", Integer.parseInt(userid), Integer.parseInt(policeid));
				boolean ok = false;
				try {
					ok = new JSONObject(result).getInt("ret") == 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (ok) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("favpolice", policeid);
					Utils.updatePreferences(preference, map);
				}
				final String tip = ok ? "已设为我的派出所" : "设置失败，请稍后再试";
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(PcsActivity.this, tip, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}
}
