/*
 * Checks a mobile number by SMS code before opening the message form. The get-code button posts
 * the number, and on success a 120-second TimeCount disables that button and shows the seconds
 * left. The submit button checks connectivity again, sends the number and code, and on ret 1 opens
 * AnswerPostActivity with typeId 2. Worker threads turn each server ret code into its own message.
 * The handler maps each one to the countdown, the next screen, or the shared error layout with its
 * own text. The back flag lets the back key return from that error layout to the form.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机短信页面
 *
 */
public class AnswerSMSActivity extends Activity {
	private LayoutInflater inflater;
	private View view, verr;
	private Handler handler;
	
	// 倒计时
	private TimeCount time;
	
	/**
	 * Set from the fields on each click and read by the worker threads started from those clicks.
	 */
	private String mobile, code;
	Button btn_back, btn_code, btn_submit;
	private EditText et_mobile, et_code;
	
	/**
	 * Passed as typeId to AnswerPostActivity, where the value 2 selects the 留言 labels.
	 */
	private int ANSWER_TYPEID = 2;
	
	private boolean back = false;
	private NetworkDetector cd;
	private Boolean isConnection = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.layout_answersms, null);
		verr = inflater.inflate(R.layout.layout_error, null);
		setContentView(view);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if(isConnection){
			handler = createHandler();
			// 120000 ms in total with 1000 ms ticks, so the button counts down about 120 seconds
			// with one update per second.
			time = new TimeCount(120000, 1000);
			et_mobile = (EditText) findViewById(R.id.et_mobile);
			et_code = (EditText) findViewById(R.id.et_code);
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);
			btn_code = (Button) findViewById(R.id.btn_code);
			btn_code.setOnClickListener(mGoCode);
			btn_submit = (Button) findViewById(R.id.btn_submit);
			btn_submit.setOnClickListener(mGoSubmit);
		}
	}
	
	private View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mGoCode = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			String hint = "";
			boolean err = false;
			mobile = et_mobile.getText().toString();
			// An empty number and a malformed one get different hints; Utils.isMobile decides the
			// format. This is the only check, so the !err tests always pass.
			if (mobile.length() > 0) {
				if (!Utils.isMobile(mobile)) {
					if(!err)
						et_mobile.requestFocus();
					hint = "手机号码不正确！\n";
					err = true;
				}
			} else {
				if(!err)
					et_mobile.requestFocus();
				hint = "请填写手机号码！\n";
				err = true;
			}

			
			if (!err) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						JsonHttp jsonHttp = new JsonHttp();
						// The countdown starts only after the server answers with ret 1, not on
						// the click, so the button stays enabled while the request is in flight.
						String result = jsonHttp.PostSMS("PostSMS", mobile);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int retCode = jsonObject.getInt("ret");
							if (retCode == 1) {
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
				Utils.showAlertDialog(AnswerSMSActivity.this, "提示信息", hint,
						false);
			}
		}
	};
	
	private View.OnClickListener mGoSubmit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			// 检测网络是否可用
			isConnection = cd.isConnectingToInternet();
			if(isConnection){	
				String hint = "";
				boolean err = false;
				mobile = et_mobile.getText().toString();
				code = et_code.getText().toString();
				
				if (mobile.length() > 0) {
					if (!Utils.isMobile(mobile)) {
						if(!err)
							et_mobile.requestFocus();
						hint = "手机号码不正确！\n";
						err = true;
					}
				} else {
					if(!err)
						et_mobile.requestFocus();
					hint = "请填写手机号码！\n";
					err = true;
				}
				
				// The code hint is appended, so with both fields empty the dialog shows both lines
				// while focus stays on the mobile field.
				if (code.length() == 0) {
					if(!err)
						et_code.requestFocus();
					hint += "请填写验证码！";
					err = true;
				}
				
				if (!err) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							
							JsonHttp jsonHttp = new JsonHttp();
							String result = jsonHttp.ValidSMS("ValidSMS", mobile, code);
							try {
								JSONObject jsonObject = new JSONObject(result);
								// ret codes 1 to 4 map to messages 3 to 6; any other code, or a
								// reply that is not valid JSON, sends nothing.
								int retCode = jsonObject.getInt("ret");
								if (retCode == 1) {
									Message message = new Message();
									message.what = 3;
									getHandler().sendMessage(message);
								} else if(retCode == 2){
									Message message = new Message();
									message.what = 4;
									getHandler().sendMessage(message);
								} else if(retCode == 3){
									Message message = new Message();
									message.what = 5;
									getHandler().sendMessage(message);
								} else if(retCode == 4){
									Message message = new Message();
									message.what = 6;
									getHandler().sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}).start();
				} else {
					Utils.showAlertDialog(AnswerSMSActivity.this, "提示信息", hint,
							false);
				}
			}else{
				Utils.showAlertDialog(AnswerSMSActivity.this, "提示信息",getString(R.string.not_connect),false);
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
				// Messages 1 and 2 come from the get-code request, and messages 3 to 6 come from
				// the submit request.
				case 1:
					time.start();
					back = false;
					break;
				case 2:
					setContentView(verr);
					TextView errmsg = (TextView) findViewById(R.id.errMsg);
					errmsg.setText(R.string.sms_posterr);
					back = true;
					break;
				case 3:
					Intent intent = new Intent();
					intent.putExtra("typeId", ANSWER_TYPEID);
					intent.setClass(AnswerSMSActivity.this, AnswerPostActivity.class);
					startActivity(intent);
					// back is set even though the form is still shown, so after returning from
					// AnswerPostActivity the first back key press sets the same form view again
					// and the second one closes the screen.
					back = true;
					break;
				case 4:
					setContentView(verr);
					TextView mobileExistsMsg = (TextView) findViewById(R.id.errMsg);
					mobileExistsMsg.setText(R.string.sms_mobilexits);
					back = true;
					break;
				case 5:
					setContentView(verr);
					TextView codeExpiredMsg = (TextView) findViewById(R.id.errMsg);
					codeExpiredMsg.setText(R.string.sms_codeout);
					back = true;
					break;
				case 6:
					setContentView(verr);
					TextView codeWrongMsg = (TextView) findViewById(R.id.errMsg);
					codeWrongMsg.setText(R.string.sms_coderr);
					back = true;
					break;
				}

			}

		};
		return handler;
	}
	
	/**  
     * 定义一个倒计时的内部类  
     */  
    class TimeCount extends CountDownTimer {   
        public TimeCount(long millisInFuture, long countDownInterval) {   
            // For example, TimeCount(120000, 1000) runs for 120 s and calls onTick about once per
            // second.
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔   
        }   
        @Override  
        public void onFinish() {//计时完毕时触发   
        	// Restores the original label and re-enables the button once the full time has passed.
        	btn_code.setText(R.string.get_code);
        	btn_code.setEnabled(true);
        }   
        @Override  
        public void onTick(long millisUntilFinished){//计时过程显示   
        	// Integer division rounds down the remaining time, so 119500 ms shows as 119秒; the
        	// button is disabled again on every tick.
        	btn_code.setText("重新获取验证码("+millisUntilFinished / 1000+"秒)");  
        	btn_code.setEnabled(false);
        }   
    }   
    
	// 返回键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaves an error screen for the form when back is set; otherwise it finishes the
		// activity. Other keys get no handling here.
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
