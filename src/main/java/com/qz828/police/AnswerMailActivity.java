/*
 * Lets a user look up an earlier submission by its numeric query number and query password, or
 * move on to the SMS verification screen. onCreate checks connectivity once. With a connection it
 * wires the back, query and mail-post controls. Without one it swaps in the error layout with a
 * no-connection message and sets no listeners. The query listener checks both fields and passes
 * the number and password to AnswerEvaluateActivity as the extras "answerId" and "password".
 */
package com.qz828.police;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.NetworkDetector;

/**
 * 信件查询页面
 * 
 */
public class AnswerMailActivity extends Activity {
	
	private EditText number;
	private EditText password;
	private NetworkDetector cd;
	/**
	 * Set once in onCreate; clicks made later do not recheck the network.
	 */
	private Boolean isConnection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_answermail);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		// The two EditText fields are looked up only on this branch, so the listeners that read
		// them are attached only here as well.
		if(isConnection){
			number = (EditText) findViewById(R.id.et_number);
			password = (EditText) findViewById(R.id.et_password);
			Button btnBack = (Button) findViewById(R.id.btn_back);
			btnBack.setOnClickListener(mGoBack);
			Button btnQuery = (Button) findViewById(R.id.btn_query);
			btnQuery.setOnClickListener(mQuery);
			TextView mailpost = (TextView) findViewById(R.id.tv_mailpost);
			mailpost.setOnClickListener(mGoMailPost);	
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
	
	private View.OnClickListener mQuery = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int num = 0;
			boolean bNum = false, bPwd = false;
			String hint = null;
			String sn = number.getText().toString();
			String pwd = password.getText().toString();
			// Text that is not a whole number or is outside the int range, for example "12a" or
			// "99999999999", counts as no valid number.
			if (sn.length() > 0) {
				try {
					num = Integer.valueOf(sn);
				} catch (NumberFormatException e) {
					bNum = true;
				}
			} else
				bNum = true;
			if (pwd.length() == 0)
				bPwd = true;
			// The number check takes priority: if both fields are empty, only the number hint is
			// shown and focus goes to the number field.
			if (bNum) {
				hint = "请输入查询编号！";
				// The field is made focusable in touch mode before requestFocus, so the focus
				// request also takes effect while the user is touching the screen.
				number.setFocusable(true);
				number.setFocusableInTouchMode(true);
				number.requestFocus();
			} else if (bPwd) {
				hint = "请输入查询密码！";
				password.setFocusable(true);
				password.setFocusableInTouchMode(true);
				password.requestFocus();
			}
			if (bNum || bPwd) {
				Toast.makeText(AnswerMailActivity.this, hint, Toast.LENGTH_LONG)
						.show();
			} else {
				Intent intent = new Intent();
				// The query number is stored as an int extra; the password goes as the raw string
				// the user typed.
				intent.putExtra("answerId", num);
				intent.putExtra("password", pwd);
				intent.setClass(AnswerMailActivity.this,
						AnswerEvaluateActivity.class);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener mGoMailPost = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the SMS verification screen with no extras; that screen leads on to the
			// submission form.
			Intent intent = new Intent();
			intent.setClass(AnswerMailActivity.this, AnswerSMSActivity.class);
			startActivity(intent);
		}
	};
	
}
