/*
 * Screen that loads one answer by the answerId and typeId extras and fills its fields. onCreate
 * checks connectivity, binds the views and creates the Handler, then starts bindData, whose
 * background thread fetches the JSON, stores the values in member fields and posts message 1 for
 * success or message 2 for no content. The Handler, on the UI thread, either copies those fields
 * into the views and toggles the reply, hint and evaluation sections, or swaps in the error
 * layout. The handler must exist before bindData starts, because the worker reads it through
 * getHandler.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerDetailActivity extends Activity {

    private TextView ask_title;
    private TextView ask_content;
    private TextView ask_postime;
    private TextView ask_answer;
    private TextView ask_unit;
    private TextView ask_retime;
    private TextView ask_evaluate;
    private LinearLayout replyLayout;
    private LinearLayout hintLayout;
    private RelativeLayout evaluateLayout;
    private Handler handler;
    private NetworkDetector cd;
    private String mTitle;
    private String mContent;
    private String mPostTime;
    private String mAnswer;
    private int mReply = 0;
    private String mReTime;
    private String mUnit;
    private String mEvaluate;
    private int mScore = 0;
    private Boolean isConnection = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detail layout is set before the connectivity check so initView can find its views;
        // the offline branch then replaces it.
        setContentView(R.layout.layout_answerdetail);
        cd = new NetworkDetector(AnswerDetailActivity.this);
        isConnection = cd.isConnectingToInternet();
        if (isConnection) {
            initView();
            // Must come before bindData, otherwise the worker thread could call getHandler while
            // it is still null.
            handler = createHandler();
            bindData();
            Button btnBack = (Button) findViewById(R.id.btn_back);
            btnBack.setOnClickListener(mGoBack);
        } else {
            // The error layout has no back button wired, so only the system back key leaves this
            // screen.
            setContentView(R.layout.layout_error);
            ((TextView) findViewById(R.id.errMsg)).setText(R.string.not_connect);
        }
    }

    private void initView() {
        ask_title = (TextView) findViewById(R.id.ask_title);
        ask_content = (TextView) findViewById(R.id.ask_content);
        ask_postime = (TextView) findViewById(R.id.ask_postime);
        ask_answer = (TextView) findViewById(R.id.ask_answer);
        ask_unit = (TextView) findViewById(R.id.ask_unit);
        ask_retime = (TextView) findViewById(R.id.ask_retime);
        ask_evaluate = (TextView) findViewById(R.id.ask_evaluate);
        replyLayout = (LinearLayout) findViewById(R.id.layout_reply);
        hintLayout = (LinearLayout) findViewById(R.id.layout_hint);
        evaluateLayout = (RelativeLayout) findViewById(R.id.layout_evaluate);
    }

    /**
     * Returns null before onCreate's online branch has run, and always null when offline.
     */
    public Handler getHandler() {
        return handler;
    }

    @SuppressLint("HandlerLeak")
    private Handler createHandler() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Reads the fields the worker filled in just before posting this message.
                    case 1:
                        ask_title.setText(mTitle);
                        ask_content.setText(mContent);
                        ask_postime.setText(mPostTime);
                        ask_answer.setText(mAnswer);
                        ask_unit.setText(mUnit);
                        ask_retime.setText(mReTime);
                        ask_evaluate.setText(mEvaluate);
                        // Only reply equal to 1 counts as answered; any other value shows the hint
                        // instead, for example 0.
                        if (mReply == 1) {
                            replyLayout.setVisibility(View.VISIBLE);
                            hintLayout.setVisibility(View.GONE);
                            // A score of 0 or less hides the evaluation row even when a reply
                            // exists.
                            if (mScore > 0) {
                                evaluateLayout.setVisibility(View.VISIBLE);
                            } else {
                                evaluateLayout.setVisibility(View.GONE);
                            }
                        } else {
                            replyLayout.setVisibility(View.GONE);
                            hintLayout.setVisibility(View.VISIBLE);
                            evaluateLayout.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        // Replaces the whole content view, so the views bound in initView are no
                        // longer shown.
                        setContentView(R.layout.layout_error);
                        ((TextView) findViewById(R.id.errMsg)).setText(R.string.no_content);
                        break;
                }
            }
        };

        return handler;
    }

    private View.OnClickListener mGoBack = new View.OnClickListener() {

        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Runs the request on a new thread each call; results pass to the UI only through handler
     * messages.
     */
    private void bindData() {
        new Thread(new Runnable() {
            public void run() {
                Intent intent = getIntent();
                // Missing extras default to 0, and an answerId of 0 or less skips the request and
                // goes straight to the no-content screen.
                int answerId = intent.getIntExtra("answerId", 0);
                int typeId = intent.getIntExtra("typeId", 0);
                if (answerId > 0) {
                    JsonHttp jsonHttp = new JsonHttp();
                    String result = jsonHttp.GetAnswerDetail("GetAnswerDetail", answerId, typeId);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int retCode = jsonObject.getInt("ret");
                        if (retCode == 1) {// 如果访问数据接口成功并成功返回数据，则将数据写到文本框
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            mTitle = dataObject.getString("title");
                            mContent = dataObject.getString("content");
                            mPostTime = dataObject.getString("postime");
                            mAnswer = dataObject.getString("answer");
                            // Reply and score are read as ints; any missing key throws
                            // JSONException and aborts the whole update.
                            mReply = dataObject.getInt("reply");
                            mReTime = dataObject.getString("retime");
                            mUnit = dataObject.getString("unit");
                            mScore = dataObject.getInt("score");
                            if (mScore > 0) {
                                // With score 4 this produces the message text with 4 inserted as
                                // the star count.
                                mEvaluate = "用户评分为" + mScore + "颗星 ";
                            } else {
                                mEvaluate = "用户尚未作出评价 ";
                            }
                            Message message = new Message();
                            message.what = 1;
                            getHandler().sendMessage(message);
                        } else if (retCode == 2) {
                            Message message = new Message();
                            message.what = 2;
                            getHandler().sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Message message = new Message();
                    message.what = 2;
                    getHandler().sendMessage(message);
                }
            }
        }).start();
    }
}
