/*
 * Lets the user type feedback and post it. onCreate checks connectivity once. With a connection it
 * inflates the form; otherwise it shows the error layout with its top bar hidden, and the form
 * fields stay null. Text edits and a successful post both reach the UI as messages to one lazily
 * created Handler: what 1 carries the current length to the counter, and what 2 shows a thank-you
 * toast and closes the screen. The post itself runs on a separate thread, so it never touches
 * views directly.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 *
 */
public class FeedbackActivity extends Activity {
	private Button btn_back;
	private TextView add_feedback;
	private TextView tv_feedsize;
	private LayoutInflater inflater;
	private View rootView;
	private EditText et_feedback;
	private NetworkDetector cd;
	private Boolean isConnection = false;
	private Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		inflater = getLayoutInflater();
		super.onCreate(savedInstanceState);
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			rootView = inflater.inflate(R.layout.layout_feedback, null);
			et_feedback = (EditText) rootView.findViewById(R.id.et_feedback);
			et_feedback.addTextChangedListener(mTextWatcher);
			btn_back = (Button) rootView.findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoback);
			// 意见反馈的长度
			tv_feedsize = (TextView) rootView.findViewById(R.id.tv_feedsize);
			add_feedback = (TextView) rootView.findViewById(R.id.add_feedback);
			add_feedback.setOnClickListener(mAddFeedback);
		}else {
			rootView = inflater.inflate(R.layout.layout_error, null);
			((TextView) rootView.findViewById(R.id.errMsg)).setText(R.string.not_connect);
			((RelativeLayout) rootView.findViewById(R.id.topError)).setVisibility(View.GONE);
		}
		setContentView(rootView);
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			Message msg = new Message();
			msg.what = 1;
			// Sends the length of the whole field, not of the changed span; after typing "abc" the
			// counter shows 3.
			msg.arg1 = et_feedback.getText().length();
			getHandler().sendMessage(msg);
		}
	};
	/**
	 * 增加意见反馈
	 */
	View.OnClickListener mAddFeedback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String content = et_feedback.getText().toString();
			// Whitespace-only input counts as empty, because "   " trims to length 0. In that case
			// a toast is shown and no request is made.
			if (content == null || content.trim().length() == 0) {
				Toast toast = Toast.makeText(FeedbackActivity.this, "请输入反馈内容！", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			// 获取客户IP
			final String ip = Utils.getLocalHostIp();
			Thread thread = new Thread() {
				public void run() {
					JsonHttp httpRequest = new JsonHttp();
					// 执行POST请求
					String ret = httpRequest.PostFeedBack("PostFeedBack", content, ip);
					// A null or empty response ends the thread without posting any message.
					if (ret == null || "".equals(ret)) {
						return;
					}
					try {
						JSONObject feedback = new JSONObject(ret);
						int r = feedback.getInt("ret");
						// Only a "ret" value of 1 posts the success message. Other values post
						// nothing, and a body without an integer "ret" lands in the JSONException
						// branch.
						if (1 == r) {
							//返回成功后，提示“您的意见反馈提交成功，感谢您对我们工作的支持！”
							Message msg = new Message();
							msg.what = 2;
							getHandler().sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	};
	View.OnClickListener mGoback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FeedbackActivity.this.finish();
		}
	};

	private Handler createHandler() {
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					tv_feedsize.setText(Integer.toString(msg.arg1));
					break;
				case 2:
					Toast toast = Toast.makeText(FeedbackActivity.this, "您的意见反馈提交成功，感谢您对我们工作的支持！", Toast.LENGTH_SHORT);
					toast.show();
					// The toast is shown before finishing, so it stays visible after the screen
					// closes.
					FeedbackActivity.this.finish();
					break;
				}
			}
		};
		return handler;
	}

	/**
	 * Creates the handler on first call and reuses it afterwards. The no-argument Handler binds to
	 * the looper of the thread that first calls this. Because submitting needs non-empty text,
	 * afterTextChanged on the UI thread normally calls this before the posting thread does.
	 */
	public Handler getHandler() {
		if (this.handler == null)
			this.handler = createHandler();
		return this.handler;
	}

}
