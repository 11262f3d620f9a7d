/*
 * Screen for posting a comment on a news item. When the device has no connection it shows an error
 * layout; otherwise it wires a text watcher that reports the typed length and a submit button. On
 * submit it checks login and content, sends the comment from a background thread, and goes back to
 * the UI thread through a lazily created Handler: message 1 updates the length counter, and
 * message 2 shows a success toast and closes the screen.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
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

import java.util.Map;

public class AddCommentActivity extends Activity {

    private LayoutInflater inflater;
    private View rootView;
    private EditText et_comment_content;
    private TextView tv_commentsize;
    private TextView add_comment;
    private Button btn_back;
    private NetworkDetector cd;
    private Boolean isConnection = false;
    private Handler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 获取LayoutInflater
        inflater = getLayoutInflater();
        // Uses the inflater obtained above; the connection check runs once here, so a connection
        // regained later has no effect until the screen is reopened.
        super.onCreate(savedInstanceState);
        cd = new NetworkDetector(AddCommentActivity.this);
        isConnection = cd.isConnectingToInternet();
        if (isConnection) {
            rootView = inflater.inflate(R.layout.layout_addcomment, null);
            et_comment_content = (EditText) rootView.findViewById(R.id.et_comment_content);
            et_comment_content.addTextChangedListener(mTextWatcher);
            btn_back = (Button) rootView.findViewById(R.id.btn_back);
            btn_back.setOnClickListener(mGoback);
            tv_commentsize = (TextView) rootView.findViewById(R.id.tv_commentsize);
            add_comment = (TextView) rootView.findViewById(R.id.add_comment);
            add_comment.setOnClickListener(mAddComment);
        } else {
            // In the offline branch none of the comment views or listeners exist, so no handler
            // messages are ever produced.
            rootView = inflater.inflate(R.layout.layout_error, null);
            ((TextView) rootView.findViewById(R.id.errMsg)).setText(R.string.not_connect);
            ((RelativeLayout) rootView.findViewById(R.id.topError)).setVisibility(View.GONE);
        }
        setContentView(rootView);
    }

    TextWatcher mTextWatcher = new TextWatcher() {

        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit posts what = 1 with the full current length in arg1, for example 12 after
            // typing twelve characters, instead of the change size.
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = et_comment_content.getText().length();
            getHandler().sendMessage(msg);
        }
    };

    View.OnClickListener mAddComment = new View.OnClickListener() {
        public void onClick(View v) {
            // 获取评论新闻的id
            final int newId = getIntent().getIntExtra("newsId", 0);
            SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
            Map<String, Object> userMap = (Map<String, Object>) preference.getAll();
            // userid comes from the "User" preferences as a String; without it (not logged in)
            // the post is refused with a toast.
            final String userid = (String) userMap.get("userid");
            final String content = et_comment_content.getText().toString();
            if (userid == null || "".equals(userid)) {
                Toast.makeText(AddCommentActivity.this, "登录后才能发表评论", Toast.LENGTH_SHORT).show();
                return;
            }
            // Whitespace-only content is refused as well, because of the trim.
            if (content == null || content.trim().length() == 0) {
                Toast toast = Toast.makeText(AddCommentActivity.this, "请输入评论内容！", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            // Resolved on the UI thread before the worker starts, and captured as final so the
            // anonymous thread can use it.
            final String ip = Utils.getLocalHostIp();
            new Thread() {
                @Override
                public void run() {
                    JsonHttp jsonHttp = new JsonHttp();
                    // userid must be a decimal integer string here; the network call and its
                    // parsing run off the UI thread.
                    String result = jsonHttp.AddComment("AddComment", newId, Integer.parseInt(userid), content, ip);
                    // A null or empty reply, a ret other than 1, or malformed JSON all end quietly
                    // with no toast, leaving the screen open.
                    if (result != null && !"".equals(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int ret = jsonObject.getInt("ret");
                            if (1 == ret) {
                                Message msg = new Message();
                                msg.what = 2;
                                getHandler().sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    };

    View.OnClickListener mGoback = new View.OnClickListener() {
        public void onClick(View arg0) {
            finish();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates it.
     */
    @SuppressLint("HandlerLeak")
    private Handler createHandler() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Shows the character count carried in arg1.
                        tv_commentsize.setText(Integer.toString(msg.arg1));
                        break;
                    case 2:
                        // Closing immediately after the toast means the result is seen only as
                        // this toast on the previous screen.
                        Toast toast = Toast.makeText(AddCommentActivity.this, "您的评论提交成功，审核通过后才能显示，请耐心等待！", Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                        break;
                }
            }
        };
        return handler;
    }

    /**
     * Created lazily on first use; typing in the comment box triggers it on the UI thread, and a
     * submit only proceeds after text has been entered, so the worker thread normally finds it
     * already created.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = createHandler();
        }
        return handler;
    }
}
