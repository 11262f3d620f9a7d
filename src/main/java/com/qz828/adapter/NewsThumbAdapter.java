/*
 * Binds news rows, each with a thumbnail, a title, and a left and right pane laid side by side;
 * the right pane's width is taken from mRightWidth. getView chooses one of three layouts: a bitmap
 * already stored in m_images, an empty picture URL that hides the thumbnail and centres a shorter
 * title, or a URL handed to the shared ImageLoader. Because views are recycled, each branch resets
 * the visibility, gravity and layout params it may have changed. Pane clicks reach listeners
 * registered through the two setters. The position-indexed m_images array must stay at least as
 * long as the list, through the cache argument and addItem.
 */
package com.qz828.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qz828.common.AsyncTaskListener;
import com.qz828.common.Utils;
import com.qz828.model.NewsThumbModel;
import com.qz828.police.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NewsThumbAdapter extends BaseAdapter {

	private List<NewsThumbModel> m_newsItemList;
	private LayoutInflater m_layoutInflater;
	private Bitmap[] m_images;
	private int[] m_list;
	private int m_tags;
	private boolean m_connected;
	private Context m_context;
	private AsyncTaskListener callBack;
	/**
	 * Right pane width in pixels for its LinearLayout params. It stays 0 unless the five-argument
	 * constructor sets it, which gives the right pane zero width.
	 */
	private int mRightWidth = 0;

	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_thumb)
			.showImageForEmptyUri(R.drawable.ic_thumb)
			.showImageOnFail(R.drawable.ic_thumb).cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer()).build();
	/**
	 * The process-wide loader; each constructor calls init on it.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * cache must be at least the item count, because getView indexes m_images by position.
	 * addItem grows it and m_list.
	 */
	public NewsThumbAdapter(Context context, boolean connected,
			List<NewsThumbModel> data, int cache) {
		this.m_context = context;
		this.m_connected = connected;
		m_newsItemList = data;
		m_layoutInflater = LayoutInflater.from(context);
		m_images = new Bitmap[cache];
		m_list = new int[cache];
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	/**
	 * Same as the four-argument constructor, plus the right pane width used on every bind.
	 */
	public NewsThumbAdapter(Context context, boolean connected,
			List<NewsThumbModel> data, int cache, int mRightWidth) {
		this.m_context = context;
		this.m_connected = connected;
		m_newsItemList = data;
		this.m_layoutInflater = LayoutInflater.from(context);
		this.m_images = new Bitmap[cache];
		this.m_list = new int[cache];
		this.mRightWidth = mRightWidth;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	public void setCallBack(AsyncTaskListener callBack) {
		this.callBack = callBack;
	}

    /**
     * Forwards to the callback's postExec. setCallBack must have been called first, since a null
     * callBack throws NullPointerException here.
     */
    public void doSth(){
        callBack.postExec();
    }

	private Bitmap getImage(int position) {
		return m_images[position];

	}

	private void cacheImage(int position, Bitmap bitmap) {
		m_images[position] = bitmap;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ThumbViewHolder viewHolder;
		if (convertView == null) {
			convertView = m_layoutInflater.inflate(R.layout.item_newsthumb,
					null);
			viewHolder = new ThumbViewHolder();
			viewHolder.m_picurl = (ImageView) convertView
					.findViewById(R.id.thumb_pic);
			viewHolder.m_title = (TextView) convertView
					.findViewById(R.id.thumb_title);
			viewHolder.item_left = (RelativeLayout) convertView
					.findViewById(R.id.item_left);
			viewHolder.item_right = (RelativeLayout) convertView
					.findViewById(R.id.item_right);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ThumbViewHolder) convertView.getTag();
		}

		// Resetting first keeps a recycled row from showing the previous item's thumbnail until
		// this one is ready.
		viewHolder.m_picurl.setImageResource(R.drawable.ic_thumb);
		m_tags = position;
		// The tag lets ImageLoadTask apply its result only while the view still shows its position.
		viewHolder.m_picurl.setTag(m_tags);

		Bitmap bitmap = getImage(position);
		if (null != bitmap) {
			// Setting VISIBLE undoes a GONE left on a recycled row by the empty-URL branch.
			viewHolder.m_picurl.setVisibility(View.VISIBLE);
			viewHolder.m_picurl.setImageBitmap(bitmap);
			// The title box gets height Utils.dip2px(m_context, 61) and left gravity, matching the
			// URL branch below.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(
							m_context, 61));
			viewHolder.m_title.setGravity(Gravity.LEFT);
			viewHolder.m_title.setLayoutParams(lp);
		} else {
			String url = m_newsItemList.get(position).getPicUrl();
			if (0 == url.length()) {
				// With no picture, the thumbnail is removed from layout and the title box shrinks
				// to Utils.dip2px(m_context, 50). The box is centred vertically in its parent, and
				// its text is centred vertically too.
				viewHolder.m_picurl.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(
								m_context, 50));
				lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

				viewHolder.m_title.setGravity(Gravity.CENTER_VERTICAL);
				viewHolder.m_title.setLayoutParams(lp);
				m_context.getResources().getString(R.drawable.no_focus);

			} else {
				viewHolder.m_picurl.setVisibility(View.VISIBLE);

				// The loader shows ic_thumb while fetching or on failure, so the title is laid out
				// for a picture before one arrives.
				ImageLoader.getInstance().displayImage(url,
						viewHolder.m_picurl, options, animateFirstListener);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(
								m_context, 61));
				viewHolder.m_title.setGravity(Gravity.LEFT);
				viewHolder.m_title.setLayoutParams(lp);
			}
		}
		viewHolder.m_title.setText(m_newsItemList.get(position).getTitle());
		// Both panes are resized on every bind: the left one matches the parent's width and
		// height, and the right one is mRightWidth wide and full height.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		viewHolder.item_left.setLayoutParams(lp1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				mRightWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		viewHolder.item_right.setLayoutParams(lp2);

		// Click listeners are attached only if set before this row is bound. Each one captures
		// position, so a click reports the row's position at bind time.
		if (mRightListener != null) {
			viewHolder.item_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field is read at click time, so a listener replaced after binding
					// receives the click, and one cleared afterwards makes the click do nothing.
					if (mRightListener != null)
						mRightListener.onRightItemClick(v, position);

				}
			});
		}
		if (mLeftListener != null) {
			viewHolder.item_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLeftListener != null)
						mLeftListener.onLeftItemClick(v, position);

				}
			});

		}
		return convertView;
	}

	/**
	 * Copies every slot into arrays one longer; call it once per item appended after construction.
	 * Example: built with cache 5, a sixth item needs one call so that getView(5) finds m_images
	 * with length 6.
	 */
	public void addItem() {
		Bitmap[] tempimage = new Bitmap[m_images.length + 1];
		int[] templist = new int[m_list.length + 1];
		for (int i = 0; i < m_list.length; i++) {
			tempimage[i] = m_images[i];
			templist[i] = m_list[i];
		}
		m_images = tempimage;
		m_list = templist;
	}

	private class ThumbViewHolder {
		ImageView m_picurl;
		TextView m_title;
		TextView m_brief;

		RelativeLayout item_left;
		RelativeLayout item_right;

	}

	/**
	 * Expects params in the order holder, URL, Integer position.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		ThumbViewHolder mHolder;
		int position;

		@Override
		protected Bitmap doInBackground(Object... params) {
			if (isCancelled()) {
				return null;
			}
			mHolder = (ThumbViewHolder) params[0];
			String url = (String) params[1];
			position = (Integer) params[2];
			Bitmap bitmap = null;

			// When the adapter was built as not connected, no request is made and null comes back.
			if (m_connected) {
				bitmap = Utils.getHttpBitmap(url);

			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// A result is applied only while the view still carries its position tag: a task for
			// position 3 whose view now shows position 8 neither sets nor caches its bitmap.
			if (bitmap != null && mHolder.m_picurl.getTag() != null
					&& mHolder.m_picurl.getTag().equals(position)) {

				mHolder.m_picurl.setImageBitmap(bitmap);
				cacheImage(position, bitmap);
			}

		}
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mRightListener = listener;
	}

	public void setOnLeftItemClickListener(onLeftItemClickListener listener) {
		mLeftListener = listener;
	}

	/**
	 * Receives the clicked pane view and the row position captured when that row was bound.
	 */
	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	public interface onLeftItemClickListener {
		void onLeftItemClick(View v, int position);
	}

	private onRightItemClickListener mRightListener = null;
	private onLeftItemClickListener mLeftListener = null;

	/**
	 * This static list is separate from the one in CommentThumbAdapter, so a URI already faded in
	 * there still fades in here once. The list only ever grows.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
