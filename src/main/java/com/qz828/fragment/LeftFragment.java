package com.qz828.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qz828.police.R;

/**
 * 左侧菜单：各栏目和民意调查，点一项由所在的 activity 的 selectItem 切换
 */
public class LeftFragment extends Fragment {

	public interface SLMenuListOnItemClickListener {
		void selectItem(int position);
	}

	private SLMenuListOnItemClickListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (SLMenuListOnItemClickListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView menu = (ListView) inflater.inflate(R.layout.fragment_left, container, false);
		menu.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_left,
				getResources().getStringArray(R.array.left_menu)));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.selectItem(position);
			}
		});
		return menu;
	}
}
