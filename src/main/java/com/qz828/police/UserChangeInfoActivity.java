/*
 * Lets the signed-in user edit real name, nickname and gender. When connected at creation,
 * initValue fetches the profile on a worker thread and posts it as what 9 to the main-thread
 * Handler, which fills only fields the user has not touched yet. Saving validates nick and gender,
 * sends the update with the user id from the "User" preferences on another worker thread, stores
 * the new values locally on success and passes the server's "ret" code to the same Handler for a
 * toast. The two radio buttons also get click listeners that uncheck each other.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑用户信息
 */
@SuppressLint("InflateParams")
public class UserChangeInfoActivity extends Activity {
	private View view, verr;
	private LayoutInflater inflater;

	private EditText et_askname, et_nick;
	private RadioButton rb_male, rb_female;
	private RadioGroup rg_gender;
	private Button btn_back, btn_save;
	private NetworkDetector cd;

	private Handler handler;
	private Boolean isConnection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first so the worker started by initValue finds it when posting its result.
		handler = createHandler();
		inflater = getLayoutInflater();

		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();

		if (!isConnection) {
			verr = inflater.inflate(R.layout.layout_error, null);
			TextView tv = (TextView) verr.findViewById(R.id.errMsg);
			// 设置网络连接错误的提示信息
			tv.setText(R.string.not_connect);
			setContentView(verr);
		} else {
			// 页面处于连接状态
			view = inflater.inflate(R.layout.layout_userchanginfo, null);
			setContentView(view);
			et_askname = (EditText) findViewById(R.id.et_askname);
			et_nick = (EditText) findViewById(R.id.et_nick);
			btn_save = (Button) findViewById(R.id.btn_save);
			btn_back = (Button) findViewById(R.id.btn_back);
			rb_male = (RadioButton) findViewById(R.id.rb_Male);
			rb_female = (RadioButton) findViewById(R.id.rb_Female);
			rg_gender = (RadioGroup) findViewById(R.id.rg_gender);

			// Clicking one radio button unchecks the other, so at most one gender is checked when
			// saving.
			rb_male.setOnClickListener(rb_maleclicked);
			rb_female.setOnClickListener(rb_femaleclicked);

			// Started only after the views are bound, because the Handler's what-9 case writes
			// into these fields.
			initValue();

			btn_save.setOnClickListener(mSave);
			btn_back.setOnClickListener(mGoBack);
		}
	}

	private Handler getHandler() {
		return handler;
	}

	// 要做一些UI操作需创建此Handler
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 9:
					Bundle bdl = msg.getData();
					// Keys absent from the Bundle stay empty strings.
					String name = "", nick = "", gender = "";
					if (bdl != null) {
						if (bdl.getString("name") != null) {
							name = bdl.getString("name");
						}
						if (bdl.getString("nick") != null) {
							nick = bdl.getString("nick");
						}
						if (bdl.getString("gender") != null) {
							gender = bdl.getString("gender");
						}
					}
					// Fills a field only while it is empty, so text typed before the profile reply
					// arrives is kept.
					if ("".equals(et_askname.getText().toString())
							|| et_askname.getText().toString() == null) {
						et_askname.setText(name);
					}
					if ("".equals(et_nick.getText().toString())
							|| et_nick.getText().toString() == null) {
						et_nick.setText(nick);
					}
					// Server gender "1" is male and "2" female; any other value, or a radio the
					// user already checked, leaves both buttons as they are.
					if (!rb_male.isChecked() && !rb_female.isChecked()) {
						if ("1".equals(gender)) {
							rb_male.setChecked(true);
						}
						if ("2".equals(gender)) {
							rb_female.setChecked(true);
						}
					}
					break;
				// Codes 0 to 3 mirror the server's ret for a save: 0 not authorized, 1 saved and
				// the screen closes, 2 user not found, 3 nickname taken.
				case 0:
					Toast.makeText(getApplicationContext(),
							getString(R.string.user_noaut), Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "修改个人资料成功。",
							Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 2:
					Toast.makeText(getApplicationContext(),
							getString(R.string.user_usernotexists),
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(),
							getString(R.string.user_nickexists),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}

	// 返回键
	private OnClickListener mGoBack = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	// 保存个人资料
	private OnClickListener mSave = new OnClickListener() {
		public void onClick(View v) {
			// Connection is checked again at save time, independently of the check made in
			// onCreate.
			isConnection = cd.isConnectingToInternet();
			if (isConnection) {
				final String name = et_askname.getText().toString();
				final String nick = et_nick.getText().toString();
				// Gender is sent as "0" when none is chosen, "1" for male and "2" for female;
				// checkInfo rejects "0", so only 1 or 2 reach the server.
				String gender = "0";
				if (rb_male.isChecked()) {
					gender = "1";
				} else if (rb_female.isChecked()) {
					gender = "2";
				}
				final String fgender = gender;
				// 检查数据
				String info = checkInfo(nick, gender);
				if (info == null || "".equals(info)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							JsonHttp jh = new JsonHttp();
							SharedPreferences preference = getSharedPreferences(
									"User", Context.MODE_PRIVATE);
							// userid is stored as a string; Integer.parseInt throws
							// NumberFormatException on this worker thread if it is absent or not a
							// number.
							int userId = Integer.parseInt((String) preference
									.getAll().get("userid"));
							String jsonResult = jh.UpdateUserProfile(
									"UserProfile", userId, nick, name, fgender);
							if (jsonResult != null) {
								Log.i("result", jsonResult);
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(jsonResult);
									int code = jsonObject.getInt("ret");
									// Message.what defaults to 0, so a ret outside 0 to 3 is shown
									// as the not-authorized toast.
									Message msg = new Message();
									if (3 == code) {
										// 昵称存在
										msg.what = 3;
									} else if (2 == code) {
										// 用户不存在
										msg.what = 2;
									} else if (1 == code) {
										// 修改个人资料成功
										msg.what = 1;
										// The local profile copy is updated only on success and
										// before the message is sent, so readers of the "User"
										// preferences see the new values afterwards.
										HashMap<String, String> hashMap = new HashMap<String, String>();
										hashMap.put("nick", nick);
										hashMap.put("name", name);
										hashMap.put("gender", fgender);
										Utils.updatePreferences(preference, hashMap);
									} else if (code == 0) {
										// 用户未授权
										msg.what = 0;
									}
									getHandler().sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();

				} else {
					Utils.showAlertDialog(UserChangeInfoActivity.this, "提示信息",
							info, false);
				}

			} else {
				Utils.showAlertDialog(UserChangeInfoActivity.this, "提示信息",
						getString(R.string.not_connect), false);
			}

		}
	};

	private OnClickListener rb_maleclicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 选中男，取消选中女。
			if (rb_female.isChecked()) {
				rb_female.setChecked(false);
			}
		}
	};
	private OnClickListener rb_femaleclicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 选中女，取消选中男。
			if (rb_male.isChecked()) {
				rb_male.setChecked(false);
			}
		}
	};

	// 获得当前用户的信息
	private void initValue() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JsonHttp jh = new JsonHttp();
				SharedPreferences preference = getSharedPreferences("User",
						Context.MODE_PRIVATE);
				int userId = Integer.parseInt((String) preference.getAll().get(
						"userid"));
				String jsonResult = jh.GetUserProfile("GetUserProfile", userId);
				if (jsonResult != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(jsonResult);
						// The profile sits as a JSON string under "data", so it is parsed a second
						// time; a missing key falls into the empty catch and the fields stay
						// blank.
						JSONObject json = new JSONObject(jsonObject
								.getString("data"));
						String name = json.getString("name");
						String nick = json.getString("nick");
						String gender = json.getString("gender");
						Bundle bdl = new Bundle();
						bdl.putString("name", name);
						bdl.putString("nick", nick);
						bdl.putString("gender", gender);
						Message msg = new Message();
						msg.setData(bdl);
						msg.what = 9;
						getHandler().sendMessage(msg);
					} catch (JSONException e) {
					}
				}
			}
		}).start();
	}

	// 检查输入的信息
	private String checkInfo(String nick, String gender) {
		// Returns an empty string when valid, otherwise one message; the nick check comes first,
		// so an empty nick with no gender reports only the nick, and the real name is not checked
		// at all.
		String r = "";
		if (nick.length() == 0) {
			r = "请输入昵称。\n";
		} else if ("0".equals(gender)) {
			r = "请选择性别。\n";
		}
		return r;
	}

}
