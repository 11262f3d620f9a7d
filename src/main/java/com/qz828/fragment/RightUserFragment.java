/*
 * Provides the user side menu. onCreateView inflates the layout, shows the app version name and
 * attaches a prebuilt click listener to each menu row. Each listener either starts an in-app
 * activity through an explicit intent or opens a fixed web address with ACTION_VIEW. Login state
 * comes from the private "User" SharedPreferences. A non-empty "userid" gates the favorites and
 * comments screens, a non-empty "nick" decides whether the user row opens the user center or the
 * login screen, and "faceurl" chooses the avatar. The listeners are fields built with the fragment
 * and call getActivity() only when clicked.
 */
package com.qz828.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qz828.common.ImageLoader;
import com.qz828.common.Utils;
import com.qz828.control.CircleImageView;
import com.qz828.police.AnswerListActivity;
import com.qz828.police.AnswerMailActivity;
import com.qz828.police.MainActivity;
import com.qz828.police.MyCollectActivity;
import com.qz828.police.MyCommentActivity;
import com.qz828.police.R;
import com.qz828.police.SettingActivity;
import com.qz828.police.UserCenterActivity;
import com.qz828.police.UserLoginActivity;

import java.util.Map;

public class RightUserFragment extends Fragment {

	/** 查看问答记录 */
	private OnClickListener mGoAskList = new OnClickListener() {

		// Opens the question-and-answer list, passing typeId 1 as an extra.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("typeId", 1);
			intent.setClass(getActivity(), AnswerListActivity.class);
			getActivity().startActivity(intent);
		}
	};
	/** 查看邮件记录 */
	private OnClickListener mGoMailList = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AnswerMailActivity.class);
			getActivity().startActivity(intent);
		}
	};

	/** 警务社区论坛 */
	private OnClickListener mGoBbsList = new OnClickListener() {

		public void onClick(View v) {
			// ACTION_VIEW with a web URI lets the system choose an app that can display the page;
			// the forum, query and road pages below all follow this pattern.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("http://bbs.forum-portal.example/forum.php?mod=forumdisplay&fid=248&mobile=2"));
			getActivity().startActivity(intent);
		}
	};

	/** 可查询车辆的违法信息的网页 */
	private OnClickListener mGoIllegal = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("http://gajadmin.qz.gov.cn/was/portals/cxfw/searchclwf.jsp"));
			getActivity().startActivity(intent);

		}
	};
	/** 可查询驾驶证分数的网页 */
	private OnClickListener mGoScores = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("http://gajadmin.qz.gov.cn/was/portals/cxfw/searchwfjf.jsp"));
			getActivity().startActivity(intent);

		}
	};
	/** 打开查询网页 */
	private OnClickListener mGoProtection = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("http://www.zjsgat.gov.cn:8080/was/portals/webSend/crj.jsp"));
			getActivity().startActivity(intent);

		}
	};
	/** 可查询户籍信息的网页 */
	private OnClickListener mGoHousehold = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("http://gajadmin.qz.gov.cn/was/portals/cxfw/secondIdschedule.jsp"));
			getActivity().startActivity(intent);

		}
	};
	/** 可查询公路信息的网页 */
	private OnClickListener mGoRoad = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("http://stgs.zjsgat.gov.cn:8085/website/WebContent/ggdh.aspx?itemid=7B50AA7B-5B20-4256-9E5C-42B52019D371"));
			getActivity().startActivity(intent);

		}
	};

	//查看收藏事件
	private OnClickListener mGoFav = new OnClickListener() {

		// Login is checked at click time, not when the view was built, so a login in another
		// screen takes effect here without recreating the view.
		public void onClick(View v) {
			// 判断用户是否已登录
			SharedPreferences preference = getActivity().getSharedPreferences(
					"User", Context.MODE_PRIVATE);
			Map<String, ?> userMap = preference.getAll();
			// getAll returns untyped values; a "userid" stored as a non-String type would make
			// this cast throw ClassCastException.
			String userid = (String) userMap.get("userid");
			// A null or empty userid counts as logged out.
			if (userid != null && !"".equals(userid)) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						MyCollectActivity.class);
				getActivity().startActivity(intent);
			} else {
				// Logged-out users get a confirm dialog: confirming opens the login screen with
				// isOpen set to true.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("登录后才能查看收藏，是否登录？");
				builder.setTitle("提示");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.putExtra("isOpen", true);
								intent.setClass(getActivity(),
										UserLoginActivity.class);
								getActivity().startActivity(
										intent);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// The empty handler still closes the dialog, because dialog buttons
							// dismiss it after their listener runs.
							public void onClick(DialogInterface dialog,
									int which) {
							}

						});
				builder.show();
			}

		}

	};

	private OnClickListener mGoSetting = new OnClickListener() {

		// Opens the settings screen; no login is needed.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SettingActivity.class);
			getActivity().startActivity(intent);

		}
	};

	private OnClickListener mGoComment = new OnClickListener() {

		// Same login gate as mGoFav, leading to the comment list instead of favorites.
		public void onClick(View v) {
			// 判断用户是否已登录
			SharedPreferences preference = getActivity().getSharedPreferences(
					"User", Context.MODE_PRIVATE);
			Map<String, ?> userMap = preference.getAll();
			String userid = (String) userMap.get("userid");
			if (userid != null && !"".equals(userid)) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						MyCommentActivity.class);
				getActivity().startActivity(intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("登录后才能查看评论，是否登录？");
				builder.setTitle("提示");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.putExtra("isOpen", true);
								intent.setClass(getActivity(),
										UserLoginActivity.class);
								getActivity().startActivity(
										intent);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}

						});
				builder.show();
			}

		}
	};
	
	/** 登录事件 */
	private OnClickListener mGoUser = new OnClickListener() {

		public void onClick(View v) {
			// Opens the login screen with isOpen set to true, the same extra the login dialogs
			// pass.
			Intent intent = new Intent();
			intent.putExtra("isOpen", true);
			intent.setClass(getActivity(), UserLoginActivity.class);
			getActivity().startActivity(intent);
		}
	};

	/** 用户中心 */
	private OnClickListener mGoUserCenter = new OnClickListener() {

		// Reached only when a nickname is stored, as wired in onCreateView.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), UserCenterActivity.class);
			getActivity().startActivity(intent);
		}
	};

	/** 签到事件 */
	private OnClickListener mGoLogMenu = new OnClickListener() {

		// Starts MainActivity with isOpen set to true.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("isOpen", true);
			intent.setClass(getActivity(), MainActivity.class);
			getActivity().startActivity(intent);

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_right_user, container,
				false);

		// 版本号
		TextView version = (TextView) view.findViewById(R.id.tv_version);
		// The version name is read from the installed package through Utils and shown as plain
		// text.
		String appver = Utils.getAppVersionName(getActivity());
		version.setText(appver);
		
		// 问答记录
		LinearLayout asklist = (LinearLayout) view.findViewById(R.id.tr_ask);
		asklist.setOnClickListener(mGoAskList);

		// 邮件记录
		LinearLayout maillist = (LinearLayout) view.findViewById(R.id.tr_mail);
		maillist.setOnClickListener(mGoMailList);

		// 社区论坛
		LinearLayout bbslist = (LinearLayout) view
				.findViewById(R.id.tr_tongqu);
		bbslist.setOnClickListener(mGoBbsList);
		
		// 车辆违法信息
		LinearLayout illegal = (LinearLayout) view.findViewById(R.id.tr_car);
		illegal.setOnClickListener(mGoIllegal);

		// 驾证分数查询
		LinearLayout scores = (LinearLayout) view.findViewById(R.id.tr_traffic);
		scores.setOnClickListener(mGoScores);

		// The row with id tr_airport is wired to the mGoProtection web query.
		LinearLayout protection = (LinearLayout) view
				.findViewById(R.id.tr_airport);
		protection.setOnClickListener(mGoProtection);

		// 户籍信息
		LinearLayout household = (LinearLayout) view
				.findViewById(R.id.tr_computer);
		household.setOnClickListener(mGoHousehold);

		// 公路信息
		LinearLayout road = (LinearLayout) view.findViewById(R.id.tr_higyway);
		road.setOnClickListener(mGoRoad);

		// 读取已登录用户的头像和昵称
		SharedPreferences preference = getActivity().getSharedPreferences(
				"User", Context.MODE_PRIVATE);
		// Avatar and nickname are read once, when the view is created, so they change on screen
		// only after the view is recreated.
		Map<String, ?> userMap = preference.getAll();
		String faceUrl = (String) userMap.get("faceurl");
		String nick = (String) userMap.get("nick");
		CircleImageView mImageView = (CircleImageView) view
				.findViewById(R.id.user_face);
		// A non-empty avatar URL is loaded by ImageLoader using the application context; otherwise
		// the bundled default face is shown.
		if (faceUrl != null && !"".equals(faceUrl)) {
			ImageLoader im = new ImageLoader(getActivity()
					.getApplicationContext());
			im.disPlayImage(faceUrl, mImageView);
		} else {
			mImageView.setImageResource(R.drawable.u_face);
		}

		//查看收藏信息
		LinearLayout fav = (LinearLayout) view.findViewById(R.id.tr_fav);
		fav.setOnClickListener(mGoFav);

		// 查看评论信息
		LinearLayout tr_comment = (LinearLayout) view.findViewById(R.id.tr_comment);
		tr_comment.setOnClickListener(mGoComment);

		// 查看设置信息
		LinearLayout tr_setting = (LinearLayout) view.findViewById(R.id.tr_setting);
		tr_setting.setOnClickListener(mGoSetting);

		// The nickname alone decides the user row's target, so userid is not consulted here.
		if (nick != null && !"".equals(nick)) {
			TextView username = (TextView) view.findViewById(R.id.tv_name);
			username.setText(nick);
			// 用户中心
			RelativeLayout user = (RelativeLayout) view
					.findViewById(R.id.tr_user);
			user.setOnClickListener(mGoUserCenter);

		} else {
			// 登录
			RelativeLayout user = (RelativeLayout) view.findViewById(R.id.tr_user);
			user.setOnClickListener(mGoUser);
		}

		return view;

	}

	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
