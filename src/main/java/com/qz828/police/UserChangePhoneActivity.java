/*
 * Lets a signed-in user replace their phone number. The screen checks the number, asks the server
 * to text a verification code, then submits the number and code with the stored user id. Each
 * network call runs on a plain background thread, which turns the server's "ret" value into a
 * message number and posts it to one main-thread Handler. That handler starts the resend
 * countdown, shows toasts or closes the screen. If there is no connection at creation, only the
 * error layout is shown, and no fields, listeners or timer are set up.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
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
 * 修改手机号
 * */
public class UserChangePhoneActivity extends Activity {

	/**
	 * Set in onCreate and set again on each submit click, but the code-request click does not
	 * check it.
	 */
	private Boolean isConnection = false;
	private EditText et_mobile, et_code;
	private Button btn_back, btn_submit, btn_code;
	private NetworkDetector cd;
	private LayoutInflater inflater;
	private View view;
	private View verr;
	/**
	 * Countdown that keeps the code button disabled while a sent code is still pending; it is
	 * started only when the handler receives message 1.
	 */
	private TimeCount time;
	private Handler handler;

	@SuppressLint("InflateParams")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		inflater = getLayoutInflater();// 获取布局控制器
		// The handler is created before any listener exists, so the background threads always have
		// a target to post to.
		handler = createHandler();// 实例化handler
		if (!isConnection) {
			verr = inflater.inflate(R.layout.layout_error, null);
			TextView msg = (TextView) verr.findViewById(R.id.errMsg);
			msg.setText(R.string.not_connect);
			setContentView(verr);
		} else {
			view = inflater.inflate(R.layout.layout_changephone, null);
			// 120000 ms total with one tick every 1000 ms, so the button counts down for two
			// minutes.
			time = new TimeCount(120000, 1000);
			setContentView(view);

			et_mobile = (EditText) findViewById(R.id.et_mobile);
			et_code = (EditText) findViewById(R.id.et_code);
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_submit = (Button) findViewById(R.id.btn_submit);
			btn_code = (Button) findViewById(R.id.btn_code);
			// 绑定事件
			btn_back.setOnClickListener(mGoBack);
			btn_code.setOnClickListener(mGetCode);
			btn_submit.setOnClickListener(mSubmit);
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
			// Connectivity is checked again at submit time, because it may have changed since
			// onCreate.
			isConnection = cd.isConnectingToInternet();
			if (isConnection) {
				final String mobile = et_mobile.getText().toString();
				final String code = et_code.getText().toString();
				String errorinfo = checkPhone(mobile);
				// checkPhone returns an empty string for a valid number, so any non-empty text is
				// an error to show. The phone number is checked before the code.
				if (errorinfo != null && !"".equals(errorinfo)) {
					Utils.showAlertDialog(UserChangePhoneActivity.this, "提示信息", errorinfo, false);

				} else if (code.length() == 0) {
					Utils.showAlertDialog(UserChangePhoneActivity.this, "提示信息",
							getString(R.string.sms_codeempty), false);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							JsonHttp jsonHttp = new JsonHttp();
							SharedPreferences preference = getSharedPreferences("User",
									MODE_PRIVATE);

							// The user id is kept as a string in the "User" preferences and parsed
							// to an int for the request.
							int userid = Integer.parseInt((String) preference
									.getAll().get("userid"));

							String result = jsonHttp.UserChangeMobile("UserMobile", userid,
									mobile, code);

							// Server values 1 to 5 are shifted to message numbers 3 to 7, so they
							// do not clash with 1 and 2, which the SMS request posts to the same
							// handler. Any other ret value posts nothing.
							try {
								final JSONObject obj = new JSONObject(result);
								int ret = obj.getInt("ret");
								Message message = new Message();
								if (ret == 1) {
									// On success the new number is saved under "Phone" with a
									// synchronous commit, before the success message is posted.
									preference.edit().putString("Phone", mobile).commit();
									message.what = 3;// 手机号修改成功
									getHandler().sendMessage(message);
								} else if (ret == 2) {
									message.what = 4;// 用户不存在
									getHandler().sendMessage(message);
								} else if (ret == 3) {
									message.what = 5;// 手机号不合法
									getHandler().sendMessage(message);
								} else if (ret == 4) {
									message.what = 6;// 验证码过期或不存在
									getHandler().sendMessage(message);
								} else if (ret == 5) {
									message.what = 7;// 验证码错误
									getHandler().sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			} else {
				Utils.showAlertDialog(UserChangePhoneActivity.this, "提示信息",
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
				Utils.showAlertDialog(UserChangePhoneActivity.this, "提示信息", errorInfo,
						false);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						JsonHttp jsonHttp = new JsonHttp();
						// If ret is 1, message 1 is posted and the countdown starts. If ret is 2,
						// message 2 shows a failure toast. Any other value is silently dropped.
						String result = jsonHttp.PostSMS("PostSMS", mobile);

						try {
							final JSONObject obj = new JSONObject(result);
							int ret = obj.getInt("ret");
							if (ret == 1) {
								Message message = new Message();
								message.what = 1;// 短信已发送
								getHandler().sendMessage(message);
							} else if (ret == 2) {
								Message message = new Message();
								message.what = 2;// 短信发送失败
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
		// One switch serves both flows: codes 1 and 2 come from the SMS request, and codes 3 to 7
		// come from the phone change.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					time.start();
					break;
				case 2:
					Toast.makeText(getApplicationContext(),
							getString(R.string.sms_posterr),
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(),
							"修改手机号成功。", Toast.LENGTH_SHORT).show();
					// Only a successful change closes the screen; every error code leaves it open
					// so the user can retry.
					finish();
					break;
				case 4:
					Toast.makeText(getApplicationContext(),
							getString(R.string.user_usernotexists),
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(getApplicationContext(),
							getString(R.string.sms_mobilnotvalid),
							Toast.LENGTH_SHORT).show();
					break;
				case 6:
					Toast.makeText(getApplicationContext(),
							getString(R.string.sms_codeout),
							Toast.LENGTH_SHORT).show();
					break;
				case 7:
					Toast.makeText(getApplicationContext(),
							getString(R.string.sms_coderr),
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
		// Returns "" when the number is valid, the empty-number message for null or "", and the
		// format message when Utils.isMobile rejects it.
		String errorInfo = "";
		if (phone == null || "".equals(phone)) {
			errorInfo = getString(R.string.sms_mobileempty);
		} else if (!Utils.isMobile(phone)) {
			errorInfo = getString(R.string.sms_mobilerror);
		}
		return errorInfo;
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			// Restores the label and re-enables the button so another code can be requested.
			btn_code.setText(R.string.get_code);
			btn_code.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds are shown by integer division; for example, 45300 ms left gives 45300
			// / 1000 = 45.
			btn_code.setText("重新获取验证码(" + millisUntilFinished / 1000 + "秒)");
			btn_code.setEnabled(false);// 设置不能点击
		}
	}
}
