/*
 * Runs the two-step sign-up screen. The code button validates the phone number and asks the server
 * to text a code. Submit validates all four fields, checks the code, and then registers the
 * account. Both server calls run on worker threads and report through one Handler by message code:
 * 1 starts the resend countdown, 2 and 4–7 swap in the error page, and 3 opens the login screen.
 * The back flag set by these results makes the Back key restore the form first.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegActivity extends Activity {
	/**
	 * True while an error page or result is showing; onKeyDown then puts the form back instead of
	 * finishing.
	 */
	private boolean back = false;
	private EditText et_mobile, et_code, et_pwd, et_pwd2;
	/**
	 * Filled from the inputs on the UI thread just before each worker thread starts, and read by
	 * that thread.
	 */
	private String mobile, code, pwd, pwd2;
	private TimeCount time;
	private LayoutInflater inflater;
	private View view, verr;
	private Handler handler;
	private Boolean isConnection = false;
	private NetworkDetector cd;
	Button btn_code, btn_back, btn_submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.layout_userreg, null);
		verr = inflater.inflate(R.layout.layout_error, null);
		setContentView(view);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			handler = createHandler();
			// 120,000 ms in total with a 1,000 ms tick, so the code button stays disabled for
			// about two minutes after a code is sent.
			time = new TimeCount(120000, 1000);
			et_mobile = (EditText) findViewById(R.id.et_mobile);
			et_code = (EditText) findViewById(R.id.et_code);
			et_pwd = (EditText) findViewById(R.id.et_pwd);
			et_pwd2 = (EditText) findViewById(R.id.et_pwd2);

			// 返回
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);

			// 验证码
			btn_code = (Button) findViewById(R.id.btn_code);
			btn_code.setOnClickListener(mGoCode);

			// 提交
			btn_submit = (Button) findViewById(R.id.btn_submit);
			btn_submit.setOnClickListener(mGoSubmit);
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
		// Bound to the main thread's looper because it is created in onCreate, so the cases below
		// may change views.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case (1):
					// The countdown starts only once the server confirms the text was sent, not
					// when the button is clicked.
					time.start();
					back = false;
					break;
				case (2):
					// Each error case swaps in the shared error layout, then looks up errMsg,
					// which findViewById can reach only after verr is the content view.
					setContentView(verr);
					TextView errMsg = (TextView) findViewById(R.id.errMsg);
					errMsg.setText(R.string.sms_posterr);
					back = true;
					break;
				case (3):
					// 注册成功
					Intent intent = new Intent();
					// The login screen is started on top and this screen is not finished, so
					// returning from login lands here with back set.
					intent.setClass(UserRegActivity.this,
							UserLoginActivity.class);
					startActivity(intent);
					back = true;
					break;
				case (4):
					setContentView(verr);
					TextView mobileExistsMsg = (TextView) findViewById(R.id.errMsg);
					mobileExistsMsg.setText(R.string.sms_mobilexits);
					// 程序完成
					back = true;
					break;
				case (5):
					setContentView(verr);
					TextView codeExpiredMsg = (TextView) findViewById(R.id.errMsg);
					codeExpiredMsg.setText(R.string.sms_codeout);
					// 程序完成
					back = true;
					break;
				case (6):
					setContentView(verr);
					TextView codeWrongMsg = (TextView) findViewById(R.id.errMsg);
					codeWrongMsg.setText(R.string.sms_coderr);
					// 程序完成
					back = true;
					break;
				case (7):
					setContentView(verr);
					TextView userExistsMsg = (TextView) findViewById(R.id.errMsg);
					userExistsMsg.setText(R.string.sms_userexist);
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

	private OnClickListener mGoCode = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String hint = ""; // 提示信息
			boolean err = false; // 是否错误

			mobile = et_mobile.getText().toString(); // 获取输入手机号码

			if (mobile.length() > 0) {
				if (!Utils.isMobile(mobile)) {
					if (!err)
						et_mobile.requestFocus();
					// The phone check runs before the request, and a failure shows the hint in a
					// dialog instead of calling the server.
					hint = "手机号码不正确！\n";
					err = true;
				}
			} else {
				if (!err)
					et_mobile.requestFocus();
				hint = "请填写手机号码！\n";
				err = true;
			}
			if (!err) {
				// 发送短信验证码
				new Thread(new Runnable() {
					@Override
					public void run() {
						JsonHttp http = new JsonHttp();
						// ret 1 means the text was sent and 2 means it failed. Any other value, or
						// a JSONException, sends no message and the countdown does not start.
						String result = http.PostSMS("PostSMS", mobile);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int ret = jsonObject.getInt("ret");
							if (ret == 1) {
								// 发送消息
								Message msg = new Message();
								msg.what = 1;
								getHandler().sendMessage(msg);
							} else if (ret == 2) {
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
				Utils.showAlertDialog(UserRegActivity.this, "提示信息", hint, false);
			}
		}
	};

	private OnClickListener mGoSubmit = new OnClickListener() {
		@Override
		public void onClick(View v) {
			isConnection = cd.isConnectingToInternet();
			if (isConnection) {
				String hint = ""; // 提示信息
				boolean err = false; // 是否错误

				mobile = et_mobile.getText().toString(); // 获取输入手机号码
				code = et_code.getText().toString(); // 获取输入验证码
				pwd = et_pwd.getText().toString(); // 获取密码
				pwd2 = et_pwd2.getText().toString(); // 重复密码

				if (mobile.length() > 0) {
					if (!Utils.isMobile(mobile)) {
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
				// These checks append to the hint, so every blank field is listed together, while
				// focus still goes to the first one that failed.
				if (code.length() == 0) {
					if (!err)
						et_code.requestFocus();
					hint += "请填写验证码！\n";
					err = true;
				}
				if (pwd.length() == 0) {
					if (!err)
						et_pwd.requestFocus();
					hint += "请输入密码！\n";
					err = true;
				}
				if (pwd2.length() == 0) {
					if (!err)
						et_pwd2.requestFocus();
					hint += "请输入确认密码！";
					err = true;
				}
				// The mismatch check runs only when both passwords are filled, so a blank field is
				// not also reported as a mismatch. Example: "abc" and "abd" add the mismatch line
				// and focus the first password box if nothing failed earlier.
				if (pwd.length() > 0 && pwd2.length() > 0 && !pwd.equals(pwd2)) {
					if (!err)
						et_pwd.requestFocus();
					hint += "两次输入密码不一致！";
					err = true;
				}
				if (!err) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							JsonHttp http = new JsonHttp();
							// The code is checked first; only a ret of 1 goes on to the UserReg
							// call, made with the same JsonHttp instance on the same thread.
							String result = http.ValidSMS("ValidSMS", mobile,
									code);
							try {
								JSONObject jsonObject = new JSONObject(result);
								// Code-check replies map as follows: ret 2 gives message 4 (phone
								// exists), 3 gives 5 (code expired), and 4 gives 6 (wrong code).
								// Any other value sends nothing.
								int ret = jsonObject.getInt("ret");
								if (ret == 1) {
									String regresult = http.UserReg("UserReg",
											mobile, pwd, Utils.GetUserIP());
									JSONObject regObject = new JSONObject(
											regresult);
									int regret = regObject.getInt("ret");
									// Registration replies map as follows: regret 1 gives message
									// 3 (success) and 2 gives message 7 (user exists). Other
									// values send nothing.
									if (regret == 1) {
										// 注册成功
										// 发送消息
										Message msg = new Message();
										msg.what = 3;
										getHandler().sendMessage(msg);
									} else if (regret == 2) {
										// 注册失败：用户存在
										// 发送消息
										Message msg = new Message();
										msg.what = 7;
										getHandler().sendMessage(msg);
									}
								} else if (ret == 2) {
									// 注册失败：手机号码存在
									// 发送消息
									Message msg = new Message();
									msg.what = 4;
									getHandler().sendMessage(msg);
								} else if (ret == 3) {
									// 注册失败：验证码过期
									// 发送消息
									Message msg = new Message();
									msg.what = 5;
									getHandler().sendMessage(msg);
								} else if (ret == 4) {
									// 注册失败：验证码错误
									// 发送消息
									Message msg = new Message();
									msg.what = 6;
									getHandler().sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					Utils.showAlertDialog(UserRegActivity.this, "提示信息", hint,
							false);
				}
			} else {
				Utils.showAlertDialog(UserRegActivity.this, "提示信息",
						getString(R.string.not_connect), false);
			}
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
	 * 点击返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same Back rule as the login screen: after an error or result page, the first Back shows
		// the form again instead of finishing.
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

	/**
	 * 内部类：发送验证码倒计时
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// On finish the label and enabled state are restored, so another code can be
			// requested.
			btn_code.setText(R.string.get_code);
			btn_code.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division drops the fraction, e.g. 45,300 ms left shows 45 seconds.
			// setEnabled(false) is repeated on every tick, keeping the button locked for the whole
			// countdown.
			btn_code.setText("重新获取验证码(" + millisUntilFinished / 1000 + "秒)");
			btn_code.setEnabled(false);
		}
	}
}
