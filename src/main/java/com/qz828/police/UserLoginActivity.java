/*
 * Runs the phone-and-password sign-in screen. onCreate checks connectivity and then either wires
 * the form buttons or shows an error page. A login click validates the fields on the UI thread. A
 * worker thread then sends the request, stores the returned profile in the "User" preferences, and
 * reports back through a Handler with message code 1 (success) or 2 (rejected). The handler shows
 * the result on the UI thread and sets the shared back flag, which changes how the Back key
 * behaves.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity {
	/**
	 * Set by the result handler once a login attempt has been answered; onKeyDown reads it to
	 * decide whether Back shows the form again or finishes.
	 */
	private boolean back = false;
	/**
	 * Copied from the inputs on each login click and read by the worker thread, so both are
	 * assigned before that thread starts.
	 */
	public String mobile, pwd;
	private LayoutInflater inflater;
	private View view, verr;
	private Handler handler;
	private Boolean isConnection = false;
	private NetworkDetector cd;
	public EditText et_mobile, et_pwd;
	Button btn_getpwd, btn_back, btn_login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.layout_userlogin, null);
		verr = inflater.inflate(R.layout.layout_error, null);
		setContentView(view);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		// The handler and listeners are set up only on this branch; offline, the error layout
		// replaces the form and no button is wired.
		if (isConnection) {
			handler = createHandler();
			et_mobile = (EditText) findViewById(R.id.et_mobile);
			et_pwd = (EditText) findViewById(R.id.et_pwd);

			// 返回
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);

			// 登入
			btn_login = (Button) findViewById(R.id.btn_login);
			btn_login.setOnClickListener(mGoLogin);

			// 获取密码
			btn_getpwd = (Button) findViewById(R.id.btn_getpwd);
			btn_getpwd.setOnClickListener(mGetPwd);

			// 注册账号
			Button userreg = (Button) view.findViewById(R.id.btn_reg);
			userreg.setOnClickListener(mGoUserReg);
		} else {
			setContentView(R.layout.layout_error);
			TextView errMsg = (TextView) findViewById(R.id.errMsg);
			errMsg.setText(R.string.not_connect);
		}
	}

	/**
	 * 获取消息处理Handler
	 * 
	 * @return
	 */
	private Handler getHandler() {
		return handler;
	}

	/**
	 * 创建消息处理Handler
	 * 
	 * @return
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		// Created from onCreate on the main thread, so this no-argument Handler is bound to that
		// thread's looper and handleMessage can safely touch views and show toasts.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case (1):
					Toast.makeText(getApplicationContext(), "登录成功。",
							Toast.LENGTH_SHORT).show();
					// MainActivity is restarted only when the caller passed isOpen=true, and
					// CLEAR_TOP removes activities above an existing MainActivity. Either way this
					// screen then finishes.
					if (getIntent().getBooleanExtra("isOpen", false)) {
						Intent intent = new Intent(UserLoginActivity.this, MainActivity.class);
						intent.putExtra("isOpen", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					finish();
					// 程序完成
					back = true;
					break;
				case (2):
					Toast.makeText(getApplicationContext(),
							getString(R.string.lgoin_error), Toast.LENGTH_SHORT)
							.show();
					// 程序完成
					back = true;
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}

	private OnClickListener mGoLogin = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Connectivity is checked again on every click, since it may have changed after
			// onCreate.
			isConnection = cd.isConnectingToInternet();
			if (isConnection) {
				String hint = ""; // 提示信息
				boolean err = false; // 是否错误

				mobile = et_mobile.getText().toString(); // 获取输入手机号码
				pwd = et_pwd.getText().toString(); // 获取密码

				if (mobile.length() > 0) {
					if (!Utils.isMobile(mobile)) {
						// The !err guards give focus only to the first invalid field. The phone
						// message is assigned with = because it is checked first; later messages
						// append.
						if (!err)
							et_mobile.requestFocus();
						hint = "手机号码不正确！\n";
						err = true;
					}
				} else {
					if (!err)
						et_mobile.requestFocus();
					hint = "请填写手机号码！\n";
					err = true;
				}
				// Example: an empty phone and an empty password put both messages in the alert,
				// and focus stays on the phone field.
				if (pwd.length() == 0) {
					if (!err)
						et_pwd.requestFocus();
					hint += "请输入密码！\n";
					err = true;
				}
				if (!err) {
					// Network work runs off the UI thread; results come back only through
					// getHandler() and never by touching views here.
					new Thread(new Runnable() {
						@Override
						public void run() {
							JsonHttp http = new JsonHttp();
							String result = http.UserLogin("UserLogin", mobile,
									pwd, Utils.getLocalHostIp());
							Log.i("result", result);
							try {
								// A reply that is not JSON or lacks an integer ret throws
								// JSONException, which is only printed, so no message is sent and
								// the screen shows nothing.
								JSONObject jsonObject = new JSONObject(result);
								int ret = jsonObject.getInt("ret");
								// Only ret 1 counts as success; every other value is reported as
								// failure with message 2.
								if (ret == 1) {
									SharedPreferences preference = getSharedPreferences(
											"User", Context.MODE_PRIVATE);
									JSONObject data = new JSONObject(
											jsonObject.get("data").toString());

									Map<String, String> map = new HashMap<String, String>();
									// Each profile value is read as text, numbers included; a
									// missing field throws and no success message is sent.
									map.put("userid",
											data.getString("userid"));
									map.put("Phone", mobile);
									map.put("nick", data.getString("nick"));
									map.put("name", data.getString("name"));
									map.put("faceurl",
											data.getString("faceurl"));
									map.put("gender",
											data.getString("gender"));
									map.put("favpolice",
											data.getString("favpolice"));
									// Preferences are written before message 1 is sent, so the
									// profile is already stored when the success handler finishes
									// this screen.
									Utils.updatePreferences(preference, map);
									// 发送消息
									Message msg = new Message();
									msg.what = 1;
									getHandler().sendMessage(msg);
								} else {
									// 发送消息
									Message msg = new Message();
									msg.what = 2;
									getHandler().sendMessage(msg);

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					Utils.showAlertDialog(UserLoginActivity.this, "提示信息",
							hint, false);
				}
			} else {
				Utils.showAlertDialog(UserLoginActivity.this, "提示信息",
						getString(R.string.not_connect), false);
			}
		}
	};

	private OnClickListener mGoUserReg = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(UserLoginActivity.this, UserRegActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 点击返回
	 */
	private OnClickListener mGoBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 点击获取密码
	 */
	private OnClickListener mGetPwd = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(UserLoginActivity.this, UserGetPwdActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 点击返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When a result has arrived, the first Back restores the form instead of closing; otherwise
		// it closes the screen. Returning false passes the key on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (back == true) {
				setContentView(view);
				back = false;
			} else {
				finish();
			}
		}
		return false;
	}
}
