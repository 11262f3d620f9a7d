/*
 * Shows the signed-in user's face, nick and phone from the "User" preferences and opens one change
 * screen per row; logout removes the login keys and closes the screen. onCreate wires the back
 * button, the four rows and logout once. onResume rereads the preferences each time the screen
 * returns, so edits made on the change screens appear without recreating this one.
 */
package com.qz828.police;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qz828.common.ImageLoader;
import com.qz828.control.CircleImageView;

import java.util.Map;

/**
 * 用户中心：头像、昵称、手机号，修改资料、密码、手机、头像，退出登录
 */
public class UserCenterActivity extends Activity {

	/**
	 * Login keys written by UserLoginActivity; logging out removes them all.
	 */
	private static final String[] LOGIN_KEYS = { "userid", "Phone", "nick", "name", "faceurl", "gender", "favpolice" };
	/**
	 * Parallel to cls: the row at index i opens cls[i], so both arrays must keep the same length
	 * and order.
	 */
	private int[] rows = { R.id.tr_info, R.id.tr_pwd, R.id.tr_phone, R.id.tr_face };
	@SuppressWarnings("rawtypes")
	private Class[] cls = { UserChangeInfoActivity.class, UserChangePwdActivity.class, UserChangePhoneActivity.class, UserChangeFaceActivity.class };

	private SharedPreferences preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_usercenter);
		preference = getSharedPreferences("User", Context.MODE_PRIVATE);

		((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		for (int i = 0; i < rows.length; i++) {
			// Copied into a final local so that each anonymous listener captures its own index,
			// not the loop variable.
			final int index = i;
			findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(UserCenterActivity.this, cls[index]));
				}
			});
		}
		// 退出登录
		((Button) findViewById(R.id.btn_logout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = preference.edit();
				for (String key : LOGIN_KEYS) {
					editor.remove(key);
				}
				// commit writes synchronously before finish, so whatever screen shows next already
				// finds the login keys gone.
				editor.commit();
				finish();
			}
		});
	}

	/**
	 * The change screens write the preferences, so the user is shown again on every return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Map<String, ?> userMap = preference.getAll();
		String faceUrl = (String) userMap.get("faceurl");
		CircleImageView civ = (CircleImageView) findViewById(R.id.user_face);
		// An absent or empty faceurl falls back to the bundled default face instead of calling the
		// loader.
		if (faceUrl != null && !"".equals(faceUrl)) {
			new ImageLoader(getApplicationContext()).disPlayImage(faceUrl, civ);
		} else {
			civ.setImageResource(R.drawable.u_face);
		}
		((TextView) findViewById(R.id.tv_name)).setText((String) userMap.get("nick"));
		((TextView) findViewById(R.id.tv_phone)).setText((String) userMap.get("Phone"));
	}
}
