/*
 * Shows the user's home screen: a header with avatar and nickname read from the "User" shared
 * preferences, followed by a menu list. The arrays stringIds, imageIds, needLogin, activities and
 * tips are indexed together by menu row, so they must keep the same order and length. Tapping the
 * header opens the user center when a non-empty userid is stored, and the login screen otherwise.
 * Menu rows that need login show their tip instead of opening when no userid is stored. onResume
 * reloads the avatar and name from the preferences each time the fragment returns.
 */
package com.qz828.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.ImageLoader;
import com.qz828.control.CircleImageView;
import com.qz828.police.MyCollectActivity;
import com.qz828.police.MyCommentActivity;
import com.qz828.police.R;
import com.qz828.police.SettingActivity;
import com.qz828.police.UserCenterActivity;
import com.qz828.police.UserLoginActivity;

import java.util.Map;

public class UserHomeFragment extends Fragment {

	/**
	 * Reassigned from the "User" file at each use instead of being read once.
	 */
	SharedPreferences preference;// 用户信息存储机制
	View rootView;
	View headView;
	TextView name;
	CircleImageView civ;
	private LayoutInflater inflater;
	/**
	 * Row i of the menu uses entry i of every parallel array below.
	 */
	private int[] stringIds = { R.string.userhome_collect,
			R.string.userhome_comment, R.string.userhome_setting };
	private int[] imageIds = { R.drawable.icon_collect, R.drawable.icon_comment,
			R.drawable.icon_setting };
	private boolean[] needLogin = { true, true, false };
	private Class[] activities = { MyCollectActivity.class,
			MyCommentActivity.class, SettingActivity.class };
	/**
	 * Shown as a toast when a row needs login and no userid is stored, or when that row's
	 * activities entry is null.
	 */
	private String[] tips = { "登陆后才能查看收藏", "登陆后才能查看评论", "登录后才能查看订单" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_userhome, null);

		headView = inflater.inflate(R.layout.layout_userhomeheadview, null);
		civ = (CircleImageView) headView.findViewById(R.id.user_face);
		// The default face shows first and is replaced below when a face URL is stored.
		civ.setImageResource(R.drawable.u_face);

		ListView lv = (ListView) rootView.findViewById(R.id.lv_userhome);
		name = (TextView) headView.findViewById(R.id.tv_name);

		preference = getActivity().getSharedPreferences("User",
				Context.MODE_PRIVATE);
		Map<String, ?> userMap = preference.getAll();
		// The casts expect string values; a missing key yields null.
		String faceUrl = (String) userMap.get("faceurl");
		String nick = (String) userMap.get("nick");

		CircleImageView mImageView = (CircleImageView) headView
				.findViewById(R.id.user_face);
		// Only a non-empty URL is loaded, using the application context; null or empty falls back
		// to the default drawable.
		if (faceUrl != null && !"".equals(faceUrl)) {
			ImageLoader im = new ImageLoader(getActivity()
					.getApplicationContext());
			im.disPlayImage(faceUrl, mImageView);
		} else {
			mImageView.setImageResource(R.drawable.u_face);
		}
		TextView username = (TextView) headView.findViewById(R.id.tv_name);
		username.setText(nick);

		RelativeLayout user = (RelativeLayout) headView
				.findViewById(R.id.tr_user);
		user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferences are read again at click time, so a login completed after the view
				// was built is seen.
				preference = getActivity().getSharedPreferences("User",
						Context.MODE_PRIVATE);
				Map<String, ?> userMap = preference.getAll();
				String userid = (String) userMap.get("userid");
				if (userid != null && !"".equals(userid)) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), UserCenterActivity.class);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), UserLoginActivity.class);
					getActivity().startActivity(intent);
				}
			}
		});

		// The header takes list position 0, shifting the menu rows by one. It is added before the
		// adapter, which platform versions before 4.4 require.
		lv.addHeaderView(headView);
		lv.setAdapter(new UserHomeAdapter(getActivity()));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// 第0项为头部视图
				if (position!= 0) {
					// The header shifts rows by one: position 1 maps to index 0, the first menu
					// entry.
					int index=position-1;
					// Example: position 3 gives index 2, whose needLogin is false, so it opens
					// without checking userid.
					if (needLogin[index]) {
						preference = getActivity().getSharedPreferences(
								"User", Context.MODE_PRIVATE);
						Map<String, ?> userMap = preference.getAll();
						String userid = (String) userMap.get("userid");
						if (userid != null && !"".equals(userid)) {
							if (activities[index] == null) {
								Toast.makeText(getActivity(), tips[index],
										Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent();
								intent.setClass(getActivity(),activities[index]);
								getActivity().startActivity(intent);
							}
						} else {
							Toast.makeText(getActivity(), tips[index],
									Toast.LENGTH_SHORT).show();
						}
					} else {
						if (activities[index] == null) {
							Toast.makeText(getActivity(), tips[index],
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									activities[index]);
							getActivity().startActivity(intent);
						}
					}

				}
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		preference = getActivity().getSharedPreferences("User",
				Context.MODE_PRIVATE);
		Map<String, ?> userMap = preference.getAll();
		String faceUrl = (String) userMap.get("faceurl");
		String nick = (String) userMap.get("nick");
		String userid = (String) userMap.get("userid");
		if (faceUrl != null && !"".equals(faceUrl)) {
			ImageLoader im = new ImageLoader(getActivity()
					.getApplicationContext());
			im.disPlayImage(faceUrl, civ);
		} else {
			civ.setImageResource(R.drawable.u_face);
		}

		// A null or empty nick leaves the current text in place.
		if (nick != null && !"".equals(nick)) {
			name.setText(nick);
		}
		
		// Without a userid, the login prompt replaces any nickname shown.
		if (userid == null || "".equals(userid)) {
			name.setText(getString(R.string.user_login));
			RelativeLayout layout=(RelativeLayout) headView.findViewById(R.id.tr_user);
					
		}

	}

	private class UserHomeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count comes from activities, while getView also indexes stringIds and
			// imageIds, so those arrays must be at least as long.
			return activities.length;
		}

		@Override
		public Object getItem(int position) {
			// Click handling works from the position, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		LayoutInflater m_layoutInflater;

		public UserHomeAdapter(Context context) {
			m_layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserHomeHolder viewHolder;
			// A new row is inflated only when there is nothing to recycle; its holder is stored in
			// the tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = m_layoutInflater.inflate(R.layout.item_userhome,
						null);
				viewHolder = new UserHomeHolder();
				viewHolder.userhome_image = (ImageView) convertView
						.findViewById(R.id.image_item);
				viewHolder.userhome_text = (TextView) convertView
						.findViewById(R.id.text_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (UserHomeHolder) convertView.getTag();
			}
			// Adapter positions start at 0 and do not count the header, so no offset is applied
			// here.
			viewHolder.userhome_text.setText(stringIds[position]);
			viewHolder.userhome_image.setImageResource(imageIds[position]);
			return convertView;
		}

		private class UserHomeHolder {
			ImageView userhome_image;
			TextView userhome_text;
		}

	}

}
