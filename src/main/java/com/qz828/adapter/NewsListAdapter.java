package com.qz828.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz828.model.NewsListModel;
import com.qz828.police.R;

import java.util.List;

/**
 * Binds NewsListModel rows to item_newslist: title, brief, and a play mark for video news. The
 * list is held by reference, so changes to it appear after notifyDataSetChanged.
 */
public class NewsListAdapter extends BaseAdapter {
	private List<NewsListModel> itemList;
	private LayoutInflater layoutInflater;

	public NewsListAdapter(Context context, List<NewsListModel> data) {
		itemList = data;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_newslist, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.newsitem_title);
			viewHolder.brief = (TextView) convertView.findViewById(R.id.newsitem_brief);
			viewHolder.video = (ImageView) convertView.findViewById(R.id.newsitem_video);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		NewsListModel model = itemList.get(position);
		viewHolder.title.setText(model.getTitle());
		viewHolder.brief.setText(model.getBrief());
		viewHolder.video.setVisibility(model.getVideo() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView brief;
		ImageView video;
	}
}
