/*
 * Binds a list of news items to rows that show a thumbnail and a title, reusing row views through
 * a view holder. getView shows the bitmap already cached for a position. If there is none, it
 * shows a placeholder and, when the item has a picture URL, starts an ImageLoadTask that downloads
 * the image on a background thread. The download happens only when the adapter was built as
 * connected. When the task finishes, it checks that the image view's tag still equals its position
 * before showing the bitmap and storing it in the per-position cache.
 */
package com.qz828.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz828.common.AsyncTaskListener;
import com.qz828.common.Utils;
import com.qz828.model.NewsThumbModel;
import com.qz828.police.R;

import java.util.List;

public class NewsTitleAdapter extends BaseAdapter {

	private Context m_context;

	private List<NewsThumbModel> m_newsItemList;

	private LayoutInflater m_layoutInflater;

	/**
	 * Per-position bitmap cache, filled by ImageLoadTask after a successful download; a null entry
	 * means the image has not been loaded yet.
	 */
	private Bitmap[] m_images = null;

	private int[] m_list = null;
	
	/**
	 * The position last bound by getView; it is boxed into the image view's tag so a finished task
	 * can tell whether the row still shows its item.
	 */
	private int m_tags;

	/**
	 * When false, ImageLoadTask skips the network and returns null, so rows keep the placeholder
	 * image.
	 */
	private boolean m_connected = true;
	
	private AsyncTaskListener callBack;

	/**
	 * cache must be at least the list size, because getView indexes m_images by position. A
	 * smaller value throws ArrayIndexOutOfBoundsException.
	 */
	public NewsTitleAdapter(Context context, boolean connected,
			List<NewsThumbModel> list, int cache) {
		m_context = context;
		m_connected = connected;
		m_newsItemList = list;
		m_layoutInflater = LayoutInflater.from(context);
		m_images = new Bitmap[cache];
		m_list = new int[cache];
	}

	public void setCallBack(AsyncTaskListener callBack) {
		this.callBack = callBack;
	}
	
	/**
	 * Runs the listener's postExec; setCallBack must be called first, because callBack starts out
	 * null.
	 */
	public void doSth() {
		callBack.postExec();
	}
	
	private Bitmap getImage(int index) {
		return m_images[index];
	}

	private void cacheImage(int index, Bitmap image) {
		m_images[index] = image;
	}

	@Override
	public int getCount() {
		return m_newsItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_newsItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ThumbViewHolder holder = null;
		if (convertView == null) {
			convertView = m_layoutInflater.inflate(R.layout.item_newstitle,
					null);
			holder = new ThumbViewHolder();
			holder.m_picurl = (ImageView) convertView
					.findViewById(R.id.thumb_pic);
			holder.m_title = (TextView) convertView
					.findViewById(R.id.thumb_title);

			convertView.setTag(holder);
		} else {
			holder = (ThumbViewHolder) convertView.getTag();
		}

		// 首先设置图片的tag，避免因动态加载图片导致出现图片错位现象
		m_tags = position;
		// Example: a row bound to position 3 is recycled for position 12 before its download ends;
		// the task for 3 then finds tag 12, so that bitmap is neither shown nor cached, and a
		// later bind of 3 downloads it again.
		holder.m_picurl.setTag(m_tags);

		Bitmap bitmap = getImage(position);
		if (bitmap != null) {
			holder.m_picurl.setImageBitmap(bitmap);
		} else {
			// 设置占位图片
			holder.m_picurl.setImageResource(R.drawable.ic_thumb);

			String pic = m_newsItemList.get(position).getPicUrl();
			// An empty URL shows the no_focus image instead of the placeholder and starts no
			// download.
			if (pic.length() == 0) {
				holder.m_picurl.setImageResource(R.drawable.no_focus);
			} else {
				ImageLoadTask myloadtask = new ImageLoadTask();
				// The arguments travel as Object varargs, and doInBackground casts them back in
				// this order: holder, URL, position.
				myloadtask.execute(holder, pic, position);
			}
		}

		holder.m_title.setText(m_newsItemList.get(position).getTitle());

		return convertView;
	}

	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		
		ThumbViewHolder mHolder;
		
		int position;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
		
			// A task cancelled before it starts returns at once without downloading.
			if(isCancelled()) return null;
			
			mHolder = (ThumbViewHolder) params[0];
			String fileurl = (String) params[1];
			// The position is kept so onPostExecute can compare it with the view tag and use it as
			// the cache index.
			position = (Integer) params[2];
			
			Bitmap bitmap = null;
			if(m_connected) {
				bitmap = Utils.getHttpBitmap(fileurl);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Only a non-null bitmap whose view tag is still this task's position is shown and
			// cached.
			if (result != null && mHolder.m_picurl.getTag() != null
					&& mHolder.m_picurl.getTag().equals(position)) {
				mHolder.m_picurl.setImageBitmap(result);
				cacheImage(position, result);
			}
		}

	}

	/**
	 * Keeps a row's child views so findViewById runs only when a row is inflated.
	 */
	private class ThumbViewHolder {

		ImageView m_picurl;

		TextView m_title;

	}

}
