/*
 * Shows a survey form, checks that name, phone and at least one of six answer fields are filled,
 * and posts the answers with the device IP on a background thread. The worker turns the reply's
 * "ret" code into a Message for a main-thread Handler, which swaps the content view to a prebuilt
 * success page or a repeated-submission page. The back flag is set by that Handler and read by
 * onKeyDown, and it decides whether the hardware back key returns to the form or closes the
 * activity. When no connection is found at creation, only an error layout is shown and no
 * listeners or Handler are set up.
 */
package com.qz828.police;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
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

/**
 * 调查问卷
 */
public class SurveyActivity extends Activity {
	/**
	 * Three pages inflated once in onCreate; the Handler and back key switch between them by
	 * passing these same View objects to setContentView, so the form keeps whatever was typed when
	 * it is shown again.
	 */
	private View view, vsucc, verr;
	private LayoutInflater inflater;

	private EditText et_name, et_phone, et_con1, et_con2, et_con3, et_con4,
			et_con5, et_con6;
	private Handler handler;
	private Boolean isConnection = false;
	private NetworkDetector cd;

	/**
	 * Filled from the text fields on each submit click and read later by the worker thread that
	 * click starts.
	 */
	private String name, phone, con1, con2, con3, con4, con5, con6;

	// 判断当前是显示成功页面还是失败页面，两者返回效果不一样。
	private boolean back = false;

	// 返回键
	private OnClickListener mGoBack = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}

	};

	// 提交问卷
	private OnClickListener mGoSubmit = new OnClickListener() {
		public void onClick(View v) {
			// Messages from every failed check are joined so one dialog lists them all, while
			// hasError makes focus go to the first failing field only; e.g. an empty name plus six
			// empty answers focuses et_name and shows two lines.
			String info = "";
			boolean hasError = false;
			name = et_name.getText().toString();
			phone = et_phone.getText().toString();
			con1 = et_con1.getText().toString();
			con2 = et_con2.getText().toString();
			con3 = et_con3.getText().toString();
			con4 = et_con4.getText().toString();
			con5 = et_con5.getText().toString();
			con6 = et_con6.getText().toString();

			if (name.length() == 0) {
				if (!hasError) {
					et_name.requestFocus();
				}
				info = "请填写姓名！\n";
				hasError = true;
			}
			if (phone.length() == 0) {
				if (!hasError) {
					et_phone.requestFocus();
				}
				info += "请填写手机电话！\n";
				hasError = true;
			}
			// Passes when any one of the six answer fields has text; it fails only when all six
			// are empty.
			if (!(con1.length() > 0 || con2.length() > 0 || con3.length() > 0
					|| con4.length() > 0 || con5.length() > 0 || con6.length() > 0)) {
				if (!hasError) {
					et_con1.requestFocus();
				}
				info += "从第三题至第八题至少填写一项！\n";
				hasError = true;
			}

			if (!hasError) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						JsonHttp jh = new JsonHttp();
						// The network call runs off the main thread; only ret codes 1 and 2 reach
						// the Handler, so any other code or a JSONException leaves the form as it
						// is with no message.
						String jsonResult = jh.AddAdvice("AddAdvice", name,
								phone, con1, con2, con3, con4, con5, con6,
								Utils.GetUserIP());

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(jsonResult);
							int code = jsonObject.getInt("ret");
							if (code == 1) {
								// 提交成功。
								Message msg = new Message();
								msg.what = 1;
								// The page swap must happen on the main thread, hence the Handler;
								// handler is set only in onCreate's connected branch, which is
								// also the only branch that attaches this listener.
								getHandler().sendMessage(msg);

							} else if (code == 2) {
								// 提交失败，重复提交。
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
				Utils.showAlertDialog(SurveyActivity.this, "提示信息", info, false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = getLayoutInflater();

		view = inflater.inflate(R.layout.layout_survey, null);
		vsucc = inflater.inflate(R.layout.layout_success, null);
		verr = inflater.inflate(R.layout.layout_error, null);

		setContentView(view);

		cd = new NetworkDetector(this);
		// Connection is checked once; the form's views, listeners and Handler are wired only when
		// it is present.
		isConnection = cd.isConnectingToInternet();
		// 若网络已连接，进入页面后执行的事件
		if (isConnection) {
			handler = createHandler();
			et_name = (EditText) findViewById(R.id.et_name);
			et_phone = (EditText) findViewById(R.id.et_phone);
			et_con1 = (EditText) findViewById(R.id.et_con1);
			et_con2 = (EditText) findViewById(R.id.et_con2);
			et_con3 = (EditText) findViewById(R.id.et_con3);
			et_con4 = (EditText) findViewById(R.id.et_con4);
			et_con5 = (EditText) findViewById(R.id.et_con5);
			et_con6 = (EditText) findViewById(R.id.et_con6);

			Button btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);
			Button btn_submit = (Button) findViewById(R.id.btn_submit);
			btn_submit.setOnClickListener(mGoSubmit);
		} else {
			// Shows a newly inflated error layout rather than verr, so back stays false and the
			// back key simply finishes.
			setContentView(R.layout.layout_error);
			TextView tv = (TextView) findViewById(R.id.errMsg);
			// 设置网络连接错误的提示信息
			tv.setText(R.string.not_connect);
		}
	}

	private Handler getHandler() {
		return handler;
	}

	// 要做一些UI操作需创建此Handler
	private Handler createHandler() {
		// Bound to the main thread's looper because it is created in onCreate; what 1 means saved,
		// what 2 means the same survey was already submitted.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					setContentView(vsucc);
					TextView tv = (TextView) findViewById(R.id.tv_success);
					tv.setText("您的调查已成功提交，我们会尽快查看，谢谢您的参与！");
					tv.setGravity(Gravity.CENTER);
					back = false;
					break;
				case 2:
					setContentView(verr);
					TextView terr = (TextView) findViewById(R.id.errMsg);
					terr.setText(R.string.surveysame);
					// Set only on the repeated-submission page, so the back key returns to the
					// filled form; after success it stays false and back closes the activity.
					back = true;
					break;

				}
			}
		};
		return handler;
	}

	// 实体按键操作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled: with back set it restores the form view and clears the
		// flag, otherwise it finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (back) {
				setContentView(view);
				back = false;
			} else {
				finish();
			}
		}
		return false;
	}
}
