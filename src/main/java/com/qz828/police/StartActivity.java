/*
 * Splash screen: fades in the start layout and, when online, fetches an advertising image in the
 * background to show in the head image view, then opens the home page. The connection check
 * happens once in onCreate. onAnimationStart starts the fetch thread, and onAnimationEnd schedules
 * goHome 500 ms later on mHandler. The fetch thread passes its decoded bitmap to the main thread
 * through footBitmap and message 1, which the handler applies. Every failure in the fetch is
 * swallowed and leaves the layout's own image, and the fetch never delays leaving the screen.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页面
 */
public class StartActivity extends Activity {
	/** Handler **/
	private Handler mHandler;

	/** 连接判断 **/
	private boolean isConnect = false;

	/** 网络连接判断 **/
	private NetworkDetector cd;

	/** 展示的图片内容 **/
	private ImageView headView;

	/** 广告图片 **/
	private Bitmap footBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.layout_start, null);
		setContentView(view);

		// 渐变展示启动界面
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
		headView = (ImageView) findViewById(R.id.iv_head);

		view.startAnimation(animation);

		cd = new NetworkDetector(this);

		// Created before the animation listener is set, since both the fetch thread and
		// onAnimationEnd post through it.
		this.mHandler = createHandler();

		// 判断网络链接
		isConnect = cd.isConnectingToInternet();

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (isConnect) {
					// 新建线程
					new Thread(new Runnable() {
						@Override
						public void run() {
							JsonHttp jsonHttp = new JsonHttp();
							String json = jsonHttp.GetStartAdv("GetStartAdv");
							// A null or empty reply, a ret other than 1, or a JSON error skips the
							// image entirely.
							if (json != null && !"".equals(json)) {
								try {
									JSONObject obj = new JSONObject(json);
									int retCode = obj.getInt("ret");
									if (retCode == 1) {
										JSONObject data = obj.getJSONObject("data");
										String imageUrl = data.getString("url");
										try {
											URL url = new URL(imageUrl);
											HttpURLConnection conn = null;
											try {
												conn = (HttpURLConnection) url.openConnection();
												// Only connecting is bounded, at 5 seconds; a
												// response other than 200 sends no message.
												conn.setConnectTimeout(5000);
												conn.setRequestMethod("GET");
												if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
													InputStream is = conn.getInputStream();
													footBitmap = BitmapFactory.decodeStream(is);
													is.close();
													// decodeStream returns null for data it cannot
													// decode, so the message is sent only when there is
													// a bitmap to show.
													if (footBitmap != null) {
														Message msg = new Message();
														msg.what = 1;
														mHandler.sendMessage(msg);
													}
												}
											} catch (IOException e) {
											} finally {
												// Released on every path, a failed call included.
												if (conn != null) {
													conn.disconnect();
												}
											}
										} catch (MalformedURLException e) {
										}
									}
								} catch (JSONException e) {
								}
							}
						}
					}).start();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Waits half a second after the fade ends before leaving.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						goHome();
					}
				}, 500);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 进入主界面并退出当前页面
	 */
	private void goHome() {
		this.openActivity(HomePageActivity.class);
		// Finishing after starting the home page removes the splash from the back stack, so
		// pressing back does not return to it.
		super.finish();
	}

	/**
	 * 启动新页面
	 * 
	 * @param pClass
	 */
	protected void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}

	/**
	 * 启动新页面
	 * 
	 * @param pClass
	 * 
	 * @param pBundle
	 */
	protected void openActivity(Class<?> pClass, Bundle pBundle) {
		Intent intent = new Intent(this, pClass);
		// A null bundle starts the activity with no extras, which is how the one-argument overload
		// calls it.
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivity(intent);
	}

	/**
	 * 创建线程处理类
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1:
						headView.setImageBitmap(footBitmap);
						break;
				}
			}
		};
		return handler;
	}
}
