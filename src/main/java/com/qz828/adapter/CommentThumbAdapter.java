/*
 * Fills comment rows from CommentThumbModel items: a round avatar, nickname, content and time.
 * getView resets the avatar to a placeholder, then shows a bitmap already stored in m_images for
 * that position, or hands the face URL to the shared ImageLoader, whose listener fades each URL in
 * only on its first display. ImageLoadTask, when executed with a holder, URL and position,
 * downloads directly and stores the result in m_images. Because that array is indexed by position,
 * its length must keep up with the list, which the constructor's cache argument and addItem
 * provide.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qz828.common.AsyncTaskListener;
import com.qz828.common.Utils;
import com.qz828.control.CircleImageView;
import com.qz828.model.CommentThumbModel;
import com.qz828.police.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Binds comment rows with a round avatar, nickname, content and time. m_images caches bitmaps by
 * position; each avatar view is tagged with its position.
 */
public class CommentThumbAdapter extends BaseAdapter {

	private List<CommentThumbModel> m_commentItemList;
	private LayoutInflater m_layoutInflater;
	private Bitmap[] m_images;
	private int[] m_list;
	private int m_tags;
	/**
	 * When false, ImageLoadTask skips the download and yields null.
	 */
	private boolean m_connected;
	private Context m_context;
	private AsyncTaskListener callBack;

	/**
	 * The ic_thumb drawable shows while loading, for an empty URI and on failure; loaded images
	 * are cached in memory and on disk.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_thumb)
			.showImageForEmptyUri(R.drawable.ic_thumb)
			.showImageOnFail(R.drawable.ic_thumb).cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer()).build();
	ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * cache must be at least the item count, because getView indexes m_images by position.
	 * addItem grows it and m_list.
	 */
	public CommentThumbAdapter(Context context, boolean connected,
			List<CommentThumbModel> data, int cache) {
		m_context = context;
		m_connected = connected;
		m_commentItemList = data;
		m_layoutInflater = LayoutInflater.from(context);
		m_images = new Bitmap[cache];
		m_list = new int[cache];
		// init runs on each construction, against the process-wide ImageLoader singleton that
		// every adapter shares.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	/**
	 * Does the same setup as the four-argument constructor.
	 */
	public CommentThumbAdapter(Context context, boolean connected,
			List<CommentThumbModel> data, int cache, int mRightWidth) {
		m_context = context;
		m_connected = connected;
		m_commentItemList = data;
		m_layoutInflater = LayoutInflater.from(context);
		m_images = new Bitmap[cache];
		m_list = new int[cache];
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
		return m_commentItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_commentItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbViewHolder viewHolder;

		if (convertView == null) {
			convertView = m_layoutInflater.inflate(R.layout.item_commentlist,
					null);
			viewHolder = new ThumbViewHolder();
			viewHolder.m_picurl = (CircleImageView) convertView
					.findViewById(R.id.thumb_pic);
			viewHolder.m_nicker = (TextView) convertView
					.findViewById(R.id.thumb_nicker);
			viewHolder.m_content = (TextView) convertView
					.findViewById(R.id.thumb_content);
			viewHolder.m_addtime = (TextView) convertView
					.findViewById(R.id.thumb_addtime);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ThumbViewHolder) convertView.getTag();
		}

		// Resetting first keeps a recycled row from showing the previous item's avatar until this
		// one is ready.
		viewHolder.m_picurl.setImageResource(R.drawable.ic_thumb);
		m_tags = position;
		// The tag records which position's request owns this view. ImageLoadTask applies its
		// result only while the tag is still that position.
		viewHolder.m_picurl.setTag(m_tags);

		// Only ImageLoadTask fills m_images; without a stored bitmap the avatar comes from the
		// image loader or stays the placeholder.
		Bitmap bitmap = getImage(position);
		if (null != bitmap) {
			viewHolder.m_picurl.setImageBitmap(bitmap);
		} else {
			String url = m_commentItemList.get(position).getFaceurl();
			// An empty face URL starts no load, so the placeholder set above remains.
			if (0 == url.length()) {
				m_context.getResources().getString(R.drawable.no_focus);

			} else {
				ImageLoader.getInstance().displayImage(url,
						viewHolder.m_picurl, options, animateFirstListener);
			}

		}
		viewHolder.m_nicker.setText(m_commentItemList.get(position)
				.getNickname());
		viewHolder.m_content
				.setText(m_commentItemList.get(position).getContent());
		viewHolder.m_addtime
				.setText(m_commentItemList.get(position).getAddtime());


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
		CircleImageView m_picurl;
		TextView m_nicker;
		TextView m_content;
		TextView m_addtime;
	}

	/**
	 * Expects params in the order holder, URL, Integer position.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		ThumbViewHolder mHolder;
		int position;

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Cancellation is checked only before the download begins.
			if (isCancelled()) {
				return null;
			}
			mHolder = (ThumbViewHolder) params[0];
			String url = (String) params[1];
			position = (Integer) params[2];

			Bitmap bitmap = null;
			if (m_connected) {
				bitmap = Utils.getHttpBitmap(url);

			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// The tag check drops a result whose view has been rebound: a task for position 3
			// whose view now carries tag 8 neither shows nor caches its bitmap. equals matches
			// here because position is autoboxed to Integer.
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

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	public interface onLeftItemClickListener {
		void onLeftItemClick(View v, int position);
	}

	private onRightItemClickListener mRightListener = null;
	private onLeftItemClickListener mLeftListener = null;

	/**
	 * The static list is shared by all instances of this adapter and grows by one entry per
	 * distinct URI, since nothing removes entries. The synchronized wrapper guards each contains
	 * and add call individually.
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
					// A 500 ms fade runs only on first display; later loads of the same URI, such
					// as on scrolling back, appear at once.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
