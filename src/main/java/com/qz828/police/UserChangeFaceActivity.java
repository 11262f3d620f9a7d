/*
 * Shows the user's current avatar from the "User" preferences and lets the user pick an image
 * through a system chooser to replace it. onActivityResult resolves the chosen Uri to a file path
 * and holds the code that hands the file, user id and Handler to UploadUtil on a background
 * thread. The Handler reads a JSON "result" string for what 1, saving the new face URL to
 * preferences and reloading the image on success, or showing an error page for codes 2 and 3; what
 * 0 carries a plain message that is shown on an error page. Without a connection at creation, only
 * an error page is shown.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.qz828.common.ImageLoader;
import com.qz828.common.NetworkDetector;
import com.qz828.common.UploadUtil;
import com.qz828.common.Utils;
import com.qz828.control.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更换头像
 */
@SuppressLint("InflateParams")
public class UserChangeFaceActivity extends Activity {
	private View view, verr;
	private LayoutInflater inflater;

	private Button btn_back,btn_uploadface;
	private CircleImageView iv_face;
	private NetworkDetector cd;

	private Handler handler;
	private Boolean isConnection = false;
	private SharedPreferences preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the connection check so it exists in both branches, on the main thread's
		// looper since onCreate runs there.
		handler = createHandler();
		inflater = getLayoutInflater();

		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();

		if (!isConnection) {
			verr = inflater.inflate(R.layout.layout_error, null);
			TextView tv = (TextView) verr.findViewById(R.id.errMsg);
			// 设置网络连接错误的提示信息
			tv.setText(R.string.not_connect);
			setContentView(verr);
		} else {
			// 页面处于连接状态
			view = inflater.inflate(R.layout.layout_userchangeface, null);
			setContentView(view);

			iv_face = (CircleImageView) findViewById(R.id.user_face);
			
			// The "User" preferences file is the shared store for profile values; the Handler
			// later writes a new faceurl back into this same file.
			preference = getSharedPreferences("User", Context.MODE_PRIVATE);
			Map<String, ?> map = preference.getAll();
			if (map != null) {
				String url = (String) map.get("faceurl");
				// A missing or empty faceurl leaves the layout's default image in place.
				if (url != null && !"".equals(url)) {
					// 加载图片
					ImageLoader il = new ImageLoader(this);
					il.disPlayImage(url, iv_face);
				}
			}

			btn_uploadface = (Button) findViewById(R.id.btn_uploadface);
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_uploadface.setOnClickListener(mUploadFace);
			btn_back.setOnClickListener(mGoBack);
		}
	}

	private Handler getHandler() {
		return handler;
	}

	// 要做一些UI操作需创建此Handler
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// For what 1 the Bundle's "result" holds a JSON reply whose "ret" picks the
					// outcome: 1 saved, 2 user not found, 3 no picture chosen; other values or
					// unparsable JSON leave the screen unchanged.
					Bundle bdl = msg.getData();
					if (bdl != null) {
						String json = bdl.getString("result");
						if (!"".equals(json) && json != null) {
							try {
								JSONObject jsonObject = new JSONObject(json);
								int ret = jsonObject.getInt("ret");
								if(1==ret){
									//修改成功
									String faceurl = jsonObject.getString("faceurl");
									// Copies all current preference entries, replaces faceurl and
									// writes the whole map back through Utils.updatePreferences;
									// the unchecked cast expects every stored value to be a
									// String.
									Map<String, String> hashMap = (Map<String, String>) preference.getAll();
									hashMap.put("faceurl", faceurl);
									Utils.updatePreferences(preference, hashMap);
									//加载图片
									ImageLoader il = new ImageLoader(
											UserChangeFaceActivity.this);
									il.disPlayImage(faceurl,
											iv_face);
								}else if(2==ret){
									//修改失败。
									iv_face.setImageResource(R.drawable.u_face);
									verr = inflater.inflate(R.layout.layout_error, null);
									setContentView(verr);
									TextView tv = (TextView) findViewById(R.id.errMsg);
									tv.setText(R.string.user_usernotexists);
								}else if(3==ret){
									//修改失败。没有选择图片。
									iv_face.setImageResource(R.drawable.u_face);
									verr = inflater.inflate(R.layout.layout_error, null);
									setContentView(verr);
									TextView tv = (TextView) findViewById(R.id.errMsg);
									tv.setText(R.string.user_notpickpic);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case 0:
					//将图片恢复到显示成默认头像状态。
					iv_face.setImageResource(R.drawable.u_face);
					Bundle b = msg.getData();
					String info = b.getString("result");
					verr = inflater.inflate(R.layout.layout_error, null);
					setContentView(verr);
					TextView tv = (TextView) findViewById(R.id.errMsg);
					tv.setText(info);
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}

	// 返回键
	private OnClickListener mGoBack = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	// 上传头像
	private OnClickListener mUploadFace = new OnClickListener() {
		public void onClick(View v) {
			try {
				// 选择图片，并且返回结果
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				Intent i = Intent.createChooser(intent, "选择图片");
				startActivityForResult(i, 1);
			} catch (ActivityNotFoundException e) {

			}

		}
	};
	//选择图片后的结果，上传头像
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
       // Only a successful pick proceeds; a cancelled chooser or a result without data does
       // nothing.
       if( resultCode == RESULT_OK){  
    	    int upload = 0;
    	    if(data != null){
    	    	Uri mImageCaptureUri = data.getData();
    	    	// Utils turns the content Uri into a file path; path, user id, params and handler
    	    	// are final so the worker thread can capture them.
    	    	final String path = Utils.getRealPathFromURI(mImageCaptureUri, this);
    	    	if(upload != 0) {
       	        //     开始上传文件
    			final String userIdStr = (String) preference.getAll().get("userid");
    			 // The user id is sent as form parameter "userId" and also names the uploaded
    			 // file, e.g. id 42 gives "42.jpg" under form field "face".
    			 final Map<String, String> params = new HashMap<String, String>();
    			 params.put("userId", userIdStr);	
    			 // The Handler is captured here so UploadUtil can post its reply back to the main
    			 // thread, where createHandler's cases 0 and 1 read it.
    			 final Handler tmpHandler=getHandler();
    			 
       	    new Thread() {
       	        public void run() {
       	            UploadUtil.getInstance().uploadFile(path, "face", userIdStr+".jpg", "http://api.example/json.asmx/UserFace", params,tmpHandler);
       	        }
       	    }.start();
       	        }  
    	    }  
       }
    }

}
