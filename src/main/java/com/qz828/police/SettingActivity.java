package com.qz828.police;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qz828.common.DataCleanManager;
import com.qz828.upgrade.UpgradeManager;

/**
 * 设置
 */
public class SettingActivity extends Activity {
	private LayoutInflater inflater;

	private View view;

	private View verr;

	private Button btn_back;

	private Button setting_about;

	private Button setting_cleancache;

	private Button setting_copyright;

	private Button setting_feedback;

	private Button setting_reresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.layout_settings, null);
		setContentView(view);

		// These lookups go through the activity, so they find views only because setContentView
		// has already attached the layout.
		btn_back = (Button) findViewById(R.id.btn_back);
		setting_about = (Button) findViewById(R.id.setting_about);
		setting_cleancache = (Button) findViewById(R.id.setting_cleancache);
		setting_copyright = (Button) findViewById(R.id.setting_copyright);
		setting_feedback = (Button) findViewById(R.id.setting_feedback);
		setting_reresh = (Button) findViewById(R.id.setting_reresh);

		// 返回主界面
		btn_back.setOnClickListener(mGoBack);

		// 关于
		setting_about.setOnClickListener(mAbout);

		// 清除缓存
		setting_cleancache.setOnClickListener(mCleancache);

		// 版权所有
		setting_copyright.setOnClickListener(mCopyRight);

		// 意见反馈
		setting_feedback.setOnClickListener(mFeedback);

		// 检测升级
		setting_reresh.setOnClickListener(mReresh);
	}

	/**
	 * 返回
	 */
	private View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only closes this screen; whatever activity is below it on the back stack shows
			// again.
			SettingActivity.this.finish();
		}
	};

	/**
	 * 查看关于
	 */
	private View.OnClickListener mAbout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, AboutActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 清除缓存
	 */
	private View.OnClickListener mCleancache = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The confirmation toast is shown as soon as the clean call returns, with no check of
			// its outcome.
			DataCleanManager.cleanDataWithoutPreference(SettingActivity.this);
			Toast toast = Toast.makeText(SettingActivity.this, "清理缓存成功！", Toast.LENGTH_SHORT);
			toast.show();
		}
	};

	/**
	 * 版权所有
	 */
	private View.OnClickListener mCopyRight = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, CopyrightActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 意见反馈
	 */
	private View.OnClickListener mFeedback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, FeedbackActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 检测升级
	 */
	private View.OnClickListener mReresh = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap builds a fresh UpgradeManager tied to this activity and starts the check
			// from it.
			UpgradeManager um = new UpgradeManager(SettingActivity.this);
			um.checkUpdate(SettingActivity.this, false);
		}
	};
}
