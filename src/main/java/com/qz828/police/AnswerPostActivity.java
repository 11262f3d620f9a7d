/*
 * Collects a consultation or message submission, posts it to the server on a background thread,
 * and shows the assigned query number and password on success. The "typeId" extra picks the kind:
 * 2 relabels the screen as 留言, and any other value keeps the 咨询 labels. The form, success and
 * error layouts are all inflated up front, so the handler can swap between them. The back key
 * restores the form after an error instead of closing the screen. Server replies reach the UI
 * thread through the Handler created in onCreate, which reads the answerId and password fields the
 * worker thread sets before it sends message 1.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交页面
 */
public class AnswerPostActivity extends Activity {

	private LayoutInflater inflater;
	/**
	 * view is the form, vsucc the success screen and verr the error screen; keeping view lets the
	 * back key put back the same form with its typed contents.
	 */
	private View view, vsucc, verr;

	private Handler handler;
	
	private int ANSWER_TYPEID = 1;
	private String ANSWER_TYPENAME = "咨询";

	/**
	 * Filled from the form on each submit click and read by the worker thread; password holds the
	 * password returned by the server for the success text, separate from pwd, which the user
	 * typed.
	 */
	private String name, phone, email, addr, pc, pwd, password, title, content;
	private EditText et_name, et_phone, et_email, et_addr, et_pc, et_pwd,
			et_title, et_content;
	
	/**
	 * Written by the worker thread before message 1 is sent, and read in the handler to build the
	 * success text.
	 */
	private int answerId = 0;
	/**
	 * Becomes 1 if the "open yes" radio is checked and 0 if "open no" is checked; if neither is
	 * checked, the previous value (initially 0) is sent.
	 */
	private int isOpen = 0;
	
	private RadioButton rb_openYes, rb_openNo;
	
	private TextView top_title, lb_title, lb_content;
	
	/**
	 * True while the error screen is shown, so the back key returns to the form instead of
	 * finishing the activity.
	 */
	private boolean back = false;
	private NetworkDetector cd;
	private Boolean isConnection = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.layout_answerpost, null);
		vsucc = inflater.inflate(R.layout.layout_success, null);
		verr = inflater.inflate(R.layout.layout_error, null);
		setContentView(view);
		
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if(isConnection){
			handler = createHandler();

			Intent intent = getIntent();
			// A missing extra gives 0, not the field's initial 1, and that 0 is sent as the type
			// id; only 2 changes the labels.
			ANSWER_TYPEID = intent.getIntExtra("typeId", 0);
			if (ANSWER_TYPEID == 2) {
				ANSWER_TYPENAME = "留言";
				top_title = (TextView) findViewById(R.id.answer_title);
				top_title.setText(R.string.mail);
				lb_title = (TextView) findViewById(R.id.lb_title);
				lb_title.setText(ANSWER_TYPENAME + "标题");
				lb_content = (TextView) findViewById(R.id.lb_content);
				lb_content.setText(ANSWER_TYPENAME + "内容");
			}

			et_name = (EditText) findViewById(R.id.et_name);
			et_phone = (EditText) findViewById(R.id.et_phone);
			et_email = (EditText) findViewById(R.id.et_email);
			et_addr = (EditText) findViewById(R.id.et_addr);
			et_pc = (EditText) findViewById(R.id.et_pc);
			et_pwd = (EditText) findViewById(R.id.et_pwd);
			et_title = (EditText) findViewById(R.id.et_title);
			et_content = (EditText) findViewById(R.id.et_content);
			rb_openYes = (RadioButton) findViewById(R.id.radio_open_yes);
			rb_openNo = (RadioButton) findViewById(R.id.radio_open_no);

			Button btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);
			Button btn_submit = (Button) findViewById(R.id.btn_submit);
			btn_submit.setOnClickListener(mGoSubmit);
		}else{
			setContentView(R.layout.layout_error);
			TextView errMsg = (TextView) findViewById(R.id.errMsg);
			errMsg.setText(R.string.not_connect);
		}
		
	}

	private View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener mGoSubmit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String hint = "";
			boolean err = false;
			name = et_name.getText().toString();
			phone = et_phone.getText().toString();
			email = et_email.getText().toString();
			addr = et_addr.getText().toString();
			pc = et_pc.getText().toString();
			pwd = et_pwd.getText().toString();
			title = et_title.getText().toString();
			content = et_content.getText().toString();
			
			// Each empty required field adds a line to the hint, but only the first empty one gets
			// focus, because err is still false only for it. Example: with name and title empty,
			// focus goes to name and the hint lists both. Email, address and pc are optional.
			if (name.length() == 0) {
				if(!err)
					et_name.requestFocus();
				hint = "请填写姓名！\n";
				err = true;
			}

			if (phone.length() == 0) {
				if(!err)
					et_phone.requestFocus();
				hint += "请填写联系电话！\n";
				err = true;
			}

			if (pwd.length() == 0) {
				if(!err)
					et_pwd.requestFocus();
				hint += "请填写查询密码！\n";
				err = true;
			}

			if (title.length() == 0) {
				if(!err)
					et_title.requestFocus();
				hint += "请填写"+ANSWER_TYPENAME+"标题！\n";
				err = true;
			}

			if (content.length() == 0) {
				if(!err)
					et_content.requestFocus();
				hint += "请填写"+ANSWER_TYPENAME+"内容！";
				err = true;
			}

			if (!err) {
				if(rb_openYes.isChecked())
					isOpen = 1;
				else if(rb_openNo.isChecked())
					isOpen = 0;
				// The request runs off the UI thread; its result reaches the views only through
				// Handler messages.
				new Thread(new Runnable() {
					@Override
					public void run() {
						JsonHttp jsonHttp = new JsonHttp();
						String result = jsonHttp.PostAnswer("PostAnswer",
								ANSWER_TYPEID,name,phone,email,addr,pc,isOpen,pwd,title,content,Utils.getLocalHostIp());
						try {
							JSONObject jsonObject = new JSONObject(result);
							int retCode = jsonObject.getInt("ret");
							// ret 1 means the submission was accepted and ret 2 shows the asksame
							// error. Any other code, or a reply that is not valid JSON, sends no
							// message, so the form stays on screen unchanged.
							if (retCode == 1) {
								answerId = jsonObject.getInt("answerId");
								password = jsonObject.getString("password");
								Message message = new Message();
								message.what = 1;
								getHandler().sendMessage(message);
							} else if(retCode == 2){
								Message message = new Message();
								message.what = 2;
								getHandler().sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}).start();
			} else {
				Utils.showAlertDialog(AnswerPostActivity.this, "提示信息", hint,
						false);
			}
		}
	};

	private Handler getHandler() {
		return handler;
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Clearing back here means the next back key press closes the activity instead
					// of restoring the form.
					setContentView(vsucc);
					TextView tv_success = (TextView) findViewById(R.id.tv_success);
					tv_success.setText("您的"+ANSWER_TYPENAME+"已成功提交，我们会尽快回复！"+"\r\n\r\n请记录下您的查询编号："+answerId+"\r\n\r\n查询密码："+password);
					tv_success.setGravity(Gravity.CENTER);
					back = false;
					break;
				case 2:
					setContentView(verr);
					TextView errMsg = (TextView) findViewById(R.id.errMsg);
					errMsg.setText(R.string.asksame);
					back = true;
					break;
				}

			}

		};
		return handler;
	}
	
	// 返回键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(back){
				setContentView(view);
				back = false;
			}else
				finish();
		}
		return false;
	}

}
