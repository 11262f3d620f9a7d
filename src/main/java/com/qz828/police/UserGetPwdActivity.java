/*
 * Resets a password by phone number. Once the number passes the empty and format checks, a
 * background thread sends it to the server, and the server's "ret" value is relayed as a message
 * to a main-thread Handler. Message 1 reports that the new password will be texted and closes the
 * screen, messages 2 and 3 show error toasts, and 0 or any other value shows nothing. With no
 * connection at creation, only the error layout is shown and no listeners are attached.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 获取密码
 * */
public class UserGetPwdActivity extends Activity {
	private Boolean isConnection = false;
	private EditText et_mobile;
	private Button btn_back;
	private TextView tv_submit;
	private NetworkDetector cd;
	private LayoutInflater inflater;
	private View view;
	private View verr;
	private Handler handler;

	/** Called when the activity is first created. */
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		inflater = getLayoutInflater();
		// Created before the listeners are bound, so a submit thread never posts to a missing
		// handler.
		handler = createHandler();
		if (!isConnection) {
			verr = inflater.inflate(R.layout.layout_error, null);
			TextView msg = (TextView) verr.findViewById(R.id.errMsg);
			msg.setText(R.string.not_connect);
			setContentView(verr);
		} else {
			view = inflater.inflate(R.layout.layout_getpassword, null);
			setContentView(view);

			et_mobile = (EditText) findViewById(R.id.et_mobile);
			btn_back = (Button) findViewById(R.id.btn_back);
			tv_submit = (TextView) findViewById(R.id.tv_submit);
			// 绑定事件
			btn_back.setOnClickListener(mGoBack);
			// The submit control is a TextView; any view can take a click listener.
			tv_submit.setOnClickListener(mSubmit);
		}
	}

	private OnClickListener mGoBack = new OnClickListener() {
		@Override
		public void onClick(View arg0) {

			finish();
		}
	};

	private OnClickListener mSubmit = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Connectivity is checked again at click time, since it may have changed after
			// onCreate.
			isConnection = cd.isConnectingToInternet();
			if (isConnection) {
				String mobile = et_mobile.getText().toString();
				String errorinfo = checkPhone(mobile);
				// checkPhone returns "" for a valid number, so any non-empty text stops the
				// request.
				if (errorinfo != null && !"".equals(errorinfo)) {
					Utils.showAlertDialog(UserGetPwdActivity.this, "提示信息",
							errorinfo, false);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							JsonHttp jsonHttp = new JsonHttp();
							// The reset request carries only the phone number, with no user id or
							// verification code.
							String result = jsonHttp.UserGetPwd("UserForget",
									mobile);
							try {
								final JSONObject obj = new JSONObject(result);
								int ret = obj.getInt("ret");
								Message message = new Message();
								// Server values 0 to 3 are forwarded with the same message number.
								// Any other value, or a body that fails to parse as JSON, posts
								// nothing.
								if (ret == 1) {
									message.what = 1;// 密码初始化成功，默认密码将发送至用户的手机
									getHandler().sendMessage(message);
								} else if (ret == 2) {
									message.what = 2;
									getHandler().sendMessage(message);
								} else if (ret == 3) {
									message.what = 3;
									getHandler().sendMessage(message);
								} else if (ret == 0) {
									message.what = 0;
									getHandler().sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			} else {
				Utils.showAlertDialog(UserGetPwdActivity.this, "提示信息",
						getString(R.string.not_connect), false);
			}
		}
	};

	/**
	 * 获取短信验证码
	 * */
	private OnClickListener mGetCode = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			final String mobile = et_mobile.getText().toString();
			String errorInfo = checkPhone(mobile);
			if (errorInfo != null && !"".equals(errorInfo)) {
				Utils.showAlertDialog(UserGetPwdActivity.this, "提示信息",
						errorInfo, false);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						JsonHttp jsonHttp = new JsonHttp();
						String result = jsonHttp.PostSMS("PostSMS", mobile);

						try {
							final JSONObject obj = new JSONObject(result);
							int ret = obj.getInt("ret");
							if (ret == 1) {
								Message message = new Message();
								message.what = 1;
								getHandler().sendMessage(message);
							} else if (ret == 2) {
								Message message = new Message();
								message.what = 2;
								getHandler().sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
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
				case 1:
					Toast.makeText(getApplicationContext(),
							"初始化密码成功，初始化后的密码稍候将发送到您的手机。",
							Toast.LENGTH_SHORT).show();
					// Only a successful reset closes the screen; the failure codes leave it open
					// for another try.
					finish();
					break;
				case 2:
					Toast.makeText(getApplicationContext(),
							getString(R.string.sms_posterr), Toast.LENGTH_SHORT)
							.show();
					break;
				// Code 3 shows the message for a number that is not registered.
				case 3:
					Toast.makeText(getApplicationContext(),
							getString(R.string.sms_mobilnotexists),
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
	 * 校验手机号，返回错误信息，无错误时返回空串
	 * */
	private String checkPhone(String phone) {
		// Returns "" when valid, the empty-number message for null or "", and the format message
		// when Utils.isMobile rejects the number.
		String errorInfo = "";
		if (phone == null || "".equals(phone)) {
			errorInfo = getString(R.string.sms_mobileempty);
		} else if (!Utils.isMobile(phone)) {
			errorInfo = getString(R.string.sms_mobilerror);
		}
		return errorInfo;
	}
}
