package com.qz828.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qz828.police.R;

/**
 * MainActivity 的首页：首页、警务报道、公告公示、在线咨询四个标签。标签页第一次选中时加入 activity 的
 * FragmentManager（放进本页的 tab_content），之后只显示和隐藏。
 */
public class TabIndexFragment extends Fragment {

	private ViewGroup tabBar;
	private final Fragment[] tabs = new Fragment[4];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tabindex, container, false);
		tabBar = (ViewGroup) rootView.findViewById(R.id.tab_bar);
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			final int index = i;
			tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
		}
		selectTab(0);
		return rootView;
	}

	private void selectTab(int index) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			tabBar.getChildAt(i).setSelected(i == index);
			if (i != index) {
				if (tabs[i] != null) {
					transaction.hide(tabs[i]);
				}
			} else if (tabs[i] != null) {
				transaction.show(tabs[i]);
			} else {
				tabs[i] = i == 0 ? new HomeFragment() : i == 1 ? new TabIndexInfoFragment()
						: i == 2 ? new TabIndexAnnounceFragment() : new TabIndexAskFragment();
				transaction.add(R.id.tab_content, tabs[i]);
			}
		}
		transaction.commitAllowingStateLoss();
	}
}
