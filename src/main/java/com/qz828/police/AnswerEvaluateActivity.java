/*
 * Shows one answered query, fetched by its id and password, and lets the user rate the reply from
 * one to five stars. onCreate checks connectivity and then runs initView, createHandler and
 * bindData in that order, because the worker thread posts to the handler and the handler writes to
 * the views. bindData and postScore make their network calls on background threads. They store
 * results in the activity's fields and send the handler a message code. The handler updates the UI
 * on the main thread: 1 fills the views, 2 and 3 swap in the error layout, and 4 shows the new
 * rating. The score field is shared by the submit listener, postScore and handler case 4.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerEvaluateActivity extends Activity {
	private NetworkDetector cd;
	private int answerId = 0;
	private String mName;
	private String mPhone;
	private String mEmail;
	private String mAddr;
	private String mPostCode;
	private String mTitle;
	private String mContent;
	private String mPostTime;
	private String mOpen;
	private String mAnswer;
	/**
	 * The handler treats only the value 1 as replied; any other value shows the hint layout and
	 * hides both rating areas.
	 */
	private int mReply = 0;				// 是否回复
	private String mReTime;
	private String mUnit;
	/**
	 * Zero means not yet rated, which shows the score buttons; a positive value hides them and
	 * shows the rating text instead.
	 */
	private int mScore = 0;				// 满分为5
	/**
	 * This is the score the user picked and sent with SetAnswerScore. It stays 0 if no radio
	 * button is checked, and then nothing is posted.
	 */
	private int score = 0;
	private String mEvaluate;
	private RelativeLayout evaluateLayout;
	private LinearLayout scoreLayout;
	private TextView ask_name;
	private TextView ask_phone;
	private TextView ask_email;
	private TextView ask_addr;
	private TextView ask_title;
	private TextView ask_content;
	private TextView ask_postime;
	private TextView ask_open;
	private TextView ask_answer;
	private TextView ask_unit;
	private TextView ask_retime;
	private TextView ask_evaluate;
	private LinearLayout replyLayout;
	private LinearLayout hintLayout;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private RadioButton rb4;
	private RadioButton rb5;
	private Handler handler;
	/**
	 * Checked only once, in onCreate; a lost connection later is not detected here.
	 */
	private Boolean isConnection = false;
	private View.OnClickListener mGoBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mSubmit = new View.OnClickListener() {
		public void onClick(View v) {
			// The buttons are tested from 1 up, so the first checked one sets the score.
			if (rb1.isChecked()) score = 1;
			else if (rb2.isChecked()) score = 2;
			else if (rb3.isChecked()) score = 3;
			else if (rb4.isChecked()) score = 4;
			else if (rb5.isChecked()) score = 5;
			
			// A score of 0 means no button has ever been checked, so no request is made.
			if (score > 0) postScore();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_evaluate);

		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		
		// When offline, the error layout replaces the content and no views, handler or button
		// listeners are set up.
		if(isConnection){
			initView();
			// Must be created before bindData, because the worker thread reaches it through
			// getHandler as soon as it has a result.
			handler = createHandler();
			bindData();
			
			Button btnBack = (Button) findViewById(R.id.btn_back);
			btnBack.setOnClickListener(mGoBack);
			
			Button btnSubmit = (Button) findViewById(R.id.btn_submit);
			btnSubmit.setOnClickListener(mSubmit);
		}else{
			setContentView(R.layout.layout_error);
			TextView errMsg = (TextView) findViewById(R.id.errMsg);
	    	errMsg.setText(R.string.not_connect);
		}
	}
	
	private void initView(){
		ask_name = (TextView) findViewById(R.id.ask_name);
		ask_phone = (TextView) findViewById(R.id.ask_phone);
        ask_email = (TextView) findViewById(R.id.ask_email);
        ask_addr = (TextView) findViewById(R.id.ask_addr);
        ask_title = (TextView) findViewById(R.id.ask_title);
        ask_content = (TextView) findViewById(R.id.ask_content);
        ask_postime = (TextView) findViewById(R.id.ask_postime);
        ask_open = (TextView) findViewById(R.id.ask_open);
        ask_answer = (TextView) findViewById(R.id.ask_answer);
        ask_unit = (TextView) findViewById(R.id.ask_unit);
        ask_retime = (TextView) findViewById(R.id.ask_retime);
        ask_evaluate = (TextView) findViewById(R.id.ask_evaluate);
        replyLayout = (LinearLayout) findViewById(R.id.layout_reply);
        hintLayout = (LinearLayout) findViewById(R.id.layout_hint);
        evaluateLayout = (RelativeLayout) findViewById(R.id.layout_evaluate);
        scoreLayout = (LinearLayout) findViewById(R.id.layout_score);
        rb1 = (RadioButton) findViewById(R.id.radio_score_1);
        rb2 = (RadioButton) findViewById(R.id.radio_score_2);
        rb3 = (RadioButton) findViewById(R.id.radio_score_3);
        rb4 = (RadioButton) findViewById(R.id.radio_score_4);
        rb5 = (RadioButton) findViewById(R.id.radio_score_5);
	}
	
	private Handler getHandler() {
        return this.handler;
	}
	
	/**
	 * Built during onCreate on the main thread with no Looper argument, so handleMessage runs
	 * there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 1:
                	ask_name.setText(mName);
                	ask_phone.setText(mPhone);
                	ask_email.setText(mEmail);
                	// A non-empty postcode is appended in parentheses, e.g. addr "X" and postcode
                	// "123" give "X(123)".
                	if(mPostCode.length() > 0){
                		ask_addr.setText(mAddr + "(" + mPostCode + ")");
                	}else{
                		ask_addr.setText(mAddr);
                	}
                	ask_title.setText(mTitle);
                	ask_content.setText(mContent);
                	ask_postime.setText(mPostTime);
                	ask_open.setText(mOpen);
                	ask_answer.setText(mAnswer);
                	ask_unit.setText(mUnit);
                	ask_retime.setText(mReTime);
                	ask_evaluate.setText(mEvaluate);
                	// Replied and rated shows the rating text; replied but unrated shows the score
                	// buttons; not replied shows only the hint.
                	if(mReply == 1){
                		replyLayout.setVisibility(View.VISIBLE);
                		hintLayout.setVisibility(View.GONE);
                		if(mScore > 0){
                			evaluateLayout.setVisibility(View.VISIBLE);
                    		scoreLayout.setVisibility(View.GONE);
                		}else{
                			evaluateLayout.setVisibility(View.GONE);
                    		scoreLayout.setVisibility(View.VISIBLE);
                		}
                	}else{
                		replyLayout.setVisibility(View.GONE);
                		hintLayout.setVisibility(View.VISIBLE);
                		evaluateLayout.setVisibility(View.GONE);
                		scoreLayout.setVisibility(View.GONE);
                	}
                    break;
                case 2:
                	// Replaces the whole content view, so the detail views and the submit button
                	// are no longer on screen.
                	setContentView(R.layout.layout_error);
		        	TextView errMsg = (TextView) findViewById(R.id.errMsg);
		        	errMsg.setText(R.string.no_content);
		        	break;
                case 3:
                    setContentView(R.layout.layout_error);
                    TextView pwdErrorMsg = (TextView) findViewById(R.id.errMsg);
                    pwdErrorMsg.setText(R.string.pwd_error);
                	break;
                case 4:
                	// Built from score, the value that was just posted, rather than from the
                	// server's stored mScore.
                	mEvaluate = "用户评分为" + score +"颗星 ";
                	ask_evaluate.setText(mEvaluate);
            		evaluateLayout.setVisibility(View.VISIBLE);
            		scoreLayout.setVisibility(View.GONE);
                	break;
                default:
                    break;
                }
            }
        };
        return handler;
	}
	
	private void bindData() {
		new Thread(new Runnable() {
			public void run() {
			
				// The id is kept in the field so postScore later rates the same answer.
				Intent intent = getIntent(); 
	            answerId = intent.getIntExtra("answerId", 0);
	            String password = intent.getStringExtra("password");
	            
	            // A missing or zero id is treated as not found, and message 2 is sent without any
	            // network call.
	            if(answerId > 0){
	            	
	            	JsonHttp jsonHttp = new JsonHttp();
					String result = jsonHttp.GetAnswerDetailByPassword("GetAnswerDetailByPassword", answerId, password);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int retCode = jsonObject.getInt("ret");
						// Any other ret code, or a JSON parse failure, sends no message, so the
						// screen keeps its initial layout.
						if(retCode == 1){
							JSONObject jo = jsonObject.getJSONObject("data");
							mName = jo.getString("name");
							mPhone = jo.getString("phone");
							mEmail = jo.getString("email");
							mAddr = jo.getString("addr");
							mPostCode = jo.getString("postcode");
							mTitle = jo.getString("title");
							mContent = jo.getString("content");
							mPostTime = jo.getString("postime");
					        mOpen = jo.getString("open");
							mAnswer = jo.getString("answer");
							mReply = jo.getInt("reply");
				            mReTime = jo.getString("retime");
				            mUnit = jo.getString("unit");
				            mScore = jo.getInt("score");
				            // This text is shown by case 1 and is replaced by case 4 after a
				            // successful rating.
				            if(mScore > 0) mEvaluate = "用户评分为" + mScore +"颗星 ";
				            else mEvaluate = "用户尚未作出评价 ";
				            
				            Message message = new Message();
							message.what = 1; // 获取数据成功，绑定数据到视图
							getHandler().sendMessage(message);
						}else if(retCode == 2){
							Message message = new Message();
							message.what = 2; // 内容不存在
							getHandler().sendMessage(message);
						}else if(retCode == 3){
							Message message = new Message();
							message.what = 3; // 密码不正确
							getHandler().sendMessage(message);
						}
					} catch (JSONException e) {
							e.printStackTrace();
					}
	            }else{
	            	Message message = new Message();
					message.what = 2; // 内容不存在
					getHandler().sendMessage(message);
	            }
				
			}
		}).start();
	}
	
	/**
	 * Posts answerId from bindData with the chosen score. ret 1 leads to case 4 and ret 2 to case
	 * 2; other codes and parse failures change nothing on screen.
	 */
	private void postScore(){
		new Thread(new Runnable() {
			public void run() {
				JsonHttp jsonHttp = new JsonHttp();
				String result = jsonHttp.SetAnswerScore("SetAnswerScore", answerId, score);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("ret");
					if(retCode == 1){
						Message message = new Message();
						message.what = 4; // 评分成功，显示评分结果
						getHandler().sendMessage(message);
					}else if(retCode == 2){
						Message message = new Message();
						message.what = 2; // 内容不存在
						getHandler().sendMessage(message);
					}
				} catch (JSONException e) {
						e.printStackTrace();
				}
			}
		}).start();
	}
}
