/*
 * Shows answer entries as rows of title, time and a reply marker. A row is inflated only when
 * there is none to recycle, and its three TextViews are kept in a ViewHolder stored as the row's
 * tag.
 */
package com.qz828.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qz828.model.AnswerListModel;
import com.qz828.police.R;

import java.util.List;

public class AnswerListAdapter extends BaseAdapter{
    private List<AnswerListModel> itemList;
    private LayoutInflater layoutInflater;
	public AnswerListAdapter(Context context, List<AnswerListModel> data) {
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
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Starting empty matters on recycled rows: any item whose reply value is not 1 writes the
        // empty string, which clears a marker left by the row's previous item.
        String reply="";

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_answerlist, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.askitem_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.askitem_time);
            viewHolder.reply = (TextView) convertView.findViewById(R.id.askitem_reply);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        viewHolder.title.setText(itemList.get(position).getTitle());
        viewHolder.time.setText(itemList.get(position).getTime());
        if(itemList.get(position).getReply()==1)
        	reply="已答复";
        viewHolder.reply.setText(reply);
       
		return convertView;
	}
	
    /**
     * Holds the row's views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView title;
        TextView time;
        TextView reply;
    }

}
