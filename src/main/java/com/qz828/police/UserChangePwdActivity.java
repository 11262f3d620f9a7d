/*
 * Lets a signed-in user set a new login password. The two entries must be non-empty and equal, and
 * then a background thread sends the stored user id and the new password to the server. The
 * server's "ret" value is posted unchanged as the message number to a main-thread Handler: 0, 1
 * and 2 each show a toast, 1 also closes the screen, and other values are ignored. With no
 * connection at creation, only the error layout is shown.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改登录密码
 * */
public class UserChangePwdActivity extends Activity {
	private Boolean isConnection = false;
	private Button btn_back, btn_submit;
	private EditText et_newpassword1, et_newpassword2;
	private NetworkDetector cd;
	private LayoutInflater inflater;
	private View view;
	private View verr;
	private Handler handler;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first so the submit thread always has a handler to post to.
		handler = createHandler();
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		inflater = getLayoutInflater();
		if (!isConnection) {
			verr = inflater.inflate(R.layout.layout_error, null);
			TextView msg = (TextView) verr.findViewById(R.id.errMsg);
			msg.setText(R.string.not_connect);
			setContentView(verr);
		} else {
			view = inflater.inflate(R.layout.layout_changepwd, null);
			setContentView(view);

			et_newpassword1 = (EditText) findViewById(R.id.et_newpassword1);
			et_newpassword2 = (EditText) findViewById(R.id.et_newpasswrod2);
			btn_submit = (Button) findViewById(R.id.btn_submit);
			btn_back = (Button) findViewById(R.id.btn_back);

			// 绑定事件
			btn_submit.setOnClickListener(mSubmit);
			btn_back.setOnClickListener(mGoBack);
		}
	}

	private OnClickListener mGoBack = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	/**
	 * 提交更改密码
	 * */
	private OnClickListener mSubmit = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Connectivity is checked again on each click, since it may have changed after
			// onCreate.
			isConnection = cd.isConnectingToInternet();
			if (isConnection) {
				String newpwd1 = et_newpassword1.getText().toString();
				String newpwd2 = et_newpassword2.getText().toString();
				// An empty string means both entries passed; otherwise the first failing rule's
				// message is shown.
				String errorInfo = checkChangePwd(newpwd1, newpwd2);
				if (errorInfo != null && !"".equals(errorInfo)) {
					Utils.showAlertDialog(UserChangePwdActivity.this, "提示信息",
							errorInfo, false);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							JsonHttp jsonHttp = new JsonHttp();
							SharedPreferences preference = getSharedPreferences(
									"User", MODE_PRIVATE);
							// The user id is stored as a string in the "User" preferences and
							// parsed to an int.
							int userid = Integer.parseInt((String) preference
									.getAll().get("userid"));
							String result = jsonHttp.UserChangePwd("UserPwd",
									userid, newpwd1);
							// A null response posts no message, and neither does a body that fails
							// to parse as JSON, so the screen simply stays as it is.
							if (result != null) {
								Log.i("result", result);
								JSONObject obj;
								try {
									obj = new JSONObject(result);
									int ret = obj.getInt("ret");
									Message message = new Message();
									// Unlike the other screens, ret is passed through unmapped, so
									// the handler's cases match the server's values directly.
									message.what = ret;
									getHandler().sendMessage(message);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				}
			} else {
				Utils.showAlertDialog(UserChangePwdActivity.this, "提示信息",
						getString(R.string.not_connect), false);
			}
		}
	};

	private Handler getHandler() {
		return handler;
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Toast.makeText(getApplicationContext(),
							getString(R.string.user_noaut),
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast toast = Toast.makeText(getApplicationContext(),
							"修改密码成功。", Toast.LENGTH_SHORT);
					toast.show();
					// The toast uses the application context, so it can still show after the
					// activity finishes.
					finish();
					break;
				case 2:
					Toast.makeText(getApplicationContext(),
							getString(R.string.user_usernotexists),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}

	/**
	 * 用户提交修改密码前，对用户密码校验
	 * */
	private String checkChangePwd(String newpwd1, String newpwd2) {
		// Rules are checked in order: first entry empty, then confirmation empty, then mismatch.
		// For example, "abc" and "abd" fail only the last rule and return the mismatch message.
		String errorInfo = "";
		if (newpwd1.length() == 0) {
			errorInfo = "请输入登录密码。" + "\n";
		} else if (newpwd2.length() == 0) {
			errorInfo = "请输入确认密码。" + "\n";
		} else if (!newpwd1.equals(newpwd2)) {
			errorInfo = "登录密码与确认密码不一致，请重新输入。" + "\n";
		}
		return errorInfo;
	}

}
