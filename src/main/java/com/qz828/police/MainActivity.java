/*
 * Builds the main screen: a content area between a left sliding menu and a right secondary menu.
 * With a network connection it stacks eight content fragments in one container and shows one at a
 * time. selectItem, required by LeftFragment.SLMenuListOnItemClickListener, switches the visible
 * fragment by hiding the others, or opens the survey screen. Without a connection it shows an
 * error layout and creates no fragments or menu contents. A background thread reports the first
 * install to the server, and the process is ended when the activity finishes.
 */
package com.qz828.police;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.Utils;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.fragment.LeftFragment;
import com.qz828.fragment.ListFragment;
import com.qz828.fragment.RightUserFragment;
import com.qz828.fragment.TabIndexFragment;
import com.qz828.fragment.ThumbFragment;
import com.qz828.fragment.TitleFragment;
import com.qz828.slidingmenu.SlidingMenu;
import com.qz828.slidingmenu.app.SlidingFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity implements LeftFragment.SLMenuListOnItemClickListener {

	private SlidingMenu mSlidingMenu;
	private TabIndexFragment homeFragment;
	private TitleFragment infoFragment;
	private TitleFragment announceFragment;
	private ThumbFragment thumbFragment;
	private TitleFragment videoFragment;
	private TitleFragment talkFragment;
	private ListFragment telephoneFragment;
	private ListFragment opiumFragment;
	private NetworkDetector cd;
	/**
	 * Set once in onCreate; it decides whether the fragment fields below are ever assigned.
	 */
	private Boolean isConnection = false;
	/**
	 * Width in pixels of the default display, filled by getScreenWidth.
	 */
	private int screenWidth;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_content);

		setBehindContentView(R.layout.frame_left);
		
		// Must run before the offsets are chosen; otherwise screenWidth is still 0 and the
		// narrow-screen pair below is always picked.
		getScreenWidth();
		
		// Pixel offsets handed to the sliding menu for the left and right menus. Screens narrower
		// than 1080 px get the smaller pair, so a 720-wide screen uses 260 and 80, while a
		// 1080-wide one keeps 470 and 273.
		int behindOffset = 470;
		int secondaryBehindOffset = 273;
		if (screenWidth < 1080) {
			behindOffset = 260;
			secondaryBehindOffset = 80;
		}
		
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setBehindOffset(behindOffset); 
		mSlidingMenu.setSecondaryMenuOffset(secondaryBehindOffset);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.drawer_shadow);
		mSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setFadeEnabled(true);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setSecondaryMenu(R.layout.frame_right);
		
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		// The fragments and both menu fragments are created only in this branch, so selectItem
		// relies on it having run.
		if (isConnection) {
			homeFragment = new TabIndexFragment();
			thumbFragment = new ThumbFragment(4);
			infoFragment = new TitleFragment(5);
			announceFragment = new TitleFragment(11);
			videoFragment = new TitleFragment(6);
			talkFragment = new TitleFragment(7);
			telephoneFragment = new ListFragment(12);
			opiumFragment = new ListFragment(18);

			// One transaction does it all. replace clears the container and puts home in it, then
			// the others are added over it and hidden, so only home is visible after commit.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content, homeFragment);
			fragmentTransaction.add(R.id.content, thumbFragment);
			fragmentTransaction.add(R.id.content, infoFragment);
			fragmentTransaction.add(R.id.content, announceFragment);
			fragmentTransaction.add(R.id.content, videoFragment);
			fragmentTransaction.add(R.id.content, talkFragment);
			fragmentTransaction.add(R.id.content, telephoneFragment);
			fragmentTransaction.add(R.id.content, opiumFragment);
			fragmentTransaction.add(R.id.frame_left, new LeftFragment());
			fragmentTransaction.add(R.id.frame_right, new RightUserFragment());
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.commit();

			// Both buttons come from frame_content; the offline branch replaces that layout and
			// never looks them up.
			ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
			btnLeft.setOnClickListener(new MyOnClickListener());
			ImageButton btnRight = (ImageButton)findViewById(R.id.btn_right);
			btnRight.setOnClickListener(new MyOnClickListener());
			
			initInstall();
		} else {
			// Replaces the frame_content layout set above with the error page.
			setContentView(R.layout.layout_error);
			TextView tvError = (TextView)findViewById(R.id.errMsg);
			tvError.setText(R.string.not_connect);
		}
		
		// 初始化sharesdk
		ShareSDK.initSDK(this);
		
		// 初始化百度推送
		PushManager.startWork(getApplicationContext(),
				0, Utils.getMetaValue(this, "api_key"));
	}
	
	/**
	 * Display.getSize writes the size into the Point; only the x value is kept.
	 */
	void getScreenWidth() {
		Point size = new Point();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Posting defers opening the right menu to a later pass of the main thread, after
		// onPostCreate has returned. The isOpen extra of the starting intent defaults to false, so
		// a plain launch leaves the menu closed.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				boolean isOpen = getIntent().getBooleanExtra("isOpen", false);
				if (isOpen) {
					mSlidingMenu.showSecondaryMenu(true);
				}
			}
		});
	}

	@Override
	public void selectItem(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction  fragmentTransaction = fragmentManager.beginTransaction();
		switch (position) {
		case 1:
			fragmentTransaction.hide(homeFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.show(thumbFragment);
			break;
		case 2:
			fragmentTransaction.hide(homeFragment);
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.show(infoFragment);
			break;
		case 3:
			fragmentTransaction.hide(homeFragment);
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.show(announceFragment);
			break;
		case 4:
			fragmentTransaction.hide(homeFragment);
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.show(videoFragment);
			break;
		case 5:
			fragmentTransaction.hide(homeFragment);
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.show(talkFragment);
			break;
		case 6:
			fragmentTransaction.hide(homeFragment);
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.show(telephoneFragment);
			break;
		case 7:
			fragmentTransaction.hide(homeFragment);
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.show(opiumFragment);
			break;
		// Starts SurveyActivity and leaves the transaction empty, so the fragment shown before
		// stays visible.
		case 8:
			Intent intent = new Intent();
			intent.setClass(this, SurveyActivity.class);
			startActivity(intent);
			break;
		default:
			fragmentTransaction.hide(thumbFragment);
			fragmentTransaction.hide(infoFragment);
			fragmentTransaction.hide(announceFragment);
			fragmentTransaction.hide(videoFragment);
			fragmentTransaction.hide(talkFragment);
			fragmentTransaction.hide(telephoneFragment);
			fragmentTransaction.hide(opiumFragment);
			fragmentTransaction.show(homeFragment);
			break;
		}
		// Committed for every position, including an empty one for 8. The menu is then closed so
		// the chosen content is in view.
		fragmentTransaction.commit();
		mSlidingMenu.showContent();
	}
	
	private static Boolean isExit = false;
	
	@Override  
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process when this activity is closed, including any request threads
		// still running; a rotation or other recreation keeps it.
		if (isFinishing()) {
			System.exit(0);
		}
	}
	
	/**
	 * 初次安装成功后
	 * 更新安装的用户数量
	 */
	private void initInstall() {
		// The network call runs off the main thread. The firstLaunch flag is written only when the
		// server answers with ret 1, so a failed report is tried again on the next launch.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences preference = getSharedPreferences("User", Context.MODE_PRIVATE);
				// An empty default means the flag has never been stored, which marks a first
				// launch.
				String firstLaunch = preference.getString("firstLaunch", "");
				if (firstLaunch.length() == 0 && firstLaunch == "") {
					JsonHttp jhHttp = new JsonHttp();
					String json = jhHttp.UpdateInstaller("UpdateInstaller", "Android");
					
					Log.i("UpdateInstaller", json);
					try {
						// A reply that is not valid JSON, or has no ret, lands in the catch and
						// leaves the flag unset.
						JSONObject jsonObject = new JSONObject(json);
						int ret = jsonObject.getInt("ret");
						if (ret == 1) {
							SharedPreferences.Editor editor = preference.edit();
							editor.putString("firstLaunch", "Android");
							editor.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * One listener class serves both title-bar buttons and dispatches by view id: the left button
	 * opens the left menu and the right button opens the secondary menu. Other ids do nothing.
	 */
	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				mSlidingMenu.showMenu(true);
				break;
			case R.id.btn_right:
				mSlidingMenu.showSecondaryMenu(true);
				break;
			}
		}
	}


	
}
