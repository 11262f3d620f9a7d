/*
 * Binds comment items to rows showing title, content, time and a review-status label. Each row is
 * split into a left area that fills the row and a right area whose pixel width is mRightWidth.
 * Clicks on either area are passed, with the row's position, to the listeners set through
 * setOnLeftItemClickListener and setOnRightItemClickListener. Both constructors initialise the
 * shared Universal Image Loader singleton with a default configuration. The image display options
 * and the fade-in listener are prepared as fields, and addItem grows the per-position arrays by
 * one slot.
 */
package com.qz828.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.qz828.model.CommentThumbModel;
import com.qz828.police.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UserCommenListAdapter extends BaseAdapter
{
	private Context m_context;

	private boolean m_connected;

	private List<CommentThumbModel> m_commentItemList;

	private LayoutInflater m_layoutInflater;

	private Bitmap[] m_images = null;

	private int[] m_list = null;

	private int m_tags;

	private AsyncTaskListener callBack;

	/**
	 * This constructor leaves mRightWidth at its default of 0, so the right area is laid out with
	 * zero width.
	 */
	public UserCommenListAdapter(Context context, boolean connected, List<CommentThumbModel> list, int cache)
	{
		this.m_context = context;
		this.m_connected = connected;
		this.m_commentItemList = list;
		this.m_layoutInflater = LayoutInflater.from(context);
		this.m_images = new Bitmap[cache];
		this.m_list = new int[cache];
		// imageLoader is set by a field initializer, which Java runs before the constructor body,
		// so it already holds the singleton here.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	public UserCommenListAdapter(Context context, boolean connected, List<CommentThumbModel> list, int cache, int width)
	{
		this.m_context = context;
		this.m_connected = connected;
		this.m_commentItemList = list;
		this.m_layoutInflater = LayoutInflater.from(context);
		this.m_images = new Bitmap[cache];
		this.m_list = new int[cache];
		this.mRightWidth = width; 
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	public void setCallBack(AsyncTaskListener callBack)
	{
		this.callBack = callBack;
	}

	public void doSth()
	{
		callBack.postExec();
	}

	/**
	 * While loading, for an empty URI and on failure, ic_thumb is shown; loaded images are cached
	 * in memory and on disc and set without animation.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_thumb).showImageForEmptyUri(R.drawable.ic_thumb).showImageOnFail(R.drawable.ic_thumb).cacheInMemory(true).cacheOnDisc(true).displayer(new SimpleBitmapDisplayer()).build();
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Fades an image in the first time its URI finishes loading.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private Bitmap getImage(int index)
	{
		return m_images[index];
	}

	private void cacheImage(int index, Bitmap image)
	{
		m_images[index] = image;
	}

	@Override
	public int getCount()
	{
		return m_commentItemList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_commentItemList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ThumbViewHolder holder = null;
		// A final copy of the position, so the anonymous click listeners below can capture it.
		final int pos = position;
		if (convertView == null)
		{
			convertView = m_layoutInflater.inflate(R.layout.item_mycomment, null);
			holder = new ThumbViewHolder();
			holder.m_title = (TextView) convertView.findViewById(R.id.item_title);
			holder.m_ispost = (TextView) convertView.findViewById(R.id.item_ispost);
			holder.m_content = (TextView) convertView.findViewById(R.id.item_content);
			holder.m_addtime = (TextView) convertView.findViewById(R.id.item_addtime);
			holder.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
			holder.item_right = (RelativeLayout)convertView.findViewById(R.id.item_right);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ThumbViewHolder) convertView.getTag();
		}

		holder.m_title.setText(m_commentItemList.get(position).getTitle());
		holder.m_content.setText(m_commentItemList.get(position).getContent());		
		holder.m_addtime.setText(m_commentItemList.get(position).getAddtime());
		String ispost = m_commentItemList.get(position).getIspost();
		// Only the exact string "1" counts as reviewed and is shown in green; any other value,
		// null included, shows the pending label in red. Calling equals on the literal keeps a
		// null status from throwing.
		if("1".equals(ispost)){
			holder.m_ispost.setTextColor(Color.rgb(70, 173, 19));
			holder.m_ispost.setText("已审核");
		}else{
			holder.m_ispost.setTextColor(Color.rgb(204, 51, 0));
			holder.m_ispost.setText("待审核");
		}
		
		// Layout params are rebuilt on every bind, so a recycled row always takes the current
		// mRightWidth.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_left.setLayoutParams(lp1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_right.setLayoutParams(lp2);
		
		// A fresh listener is attached on each bind, so a recycled row reports its new position
		// rather than the one it was first created for.
		if (mRightListener != null)
		{
			holder.item_right.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Checked again at click time, because the listener can be replaced with null
					// through the setter after the row was bound.
					if (mRightListener != null)
					{
						mRightListener.onRightItemClick(v, pos);
					}
				}

			});
		}
		
		if (mLeftListener != null)
		{
			holder.item_left.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mLeftListener != null)
					{
						mLeftListener.onLeftItemClick(v, pos);
					}
				}

			});
		}
		
		return convertView;
	}

	/**
	 * Grows both arrays by one and copies the old entries, so the new last slot holds null and 0.
	 * Example: length 5 becomes 6, and index 5 is empty. Both arrays are created with the same
	 * size and grow together, so bounding the loop by m_list.length covers m_images too.
	 */
	public void addItem()
	{
		Bitmap[] tempimage = new Bitmap[m_images.length + 1];
		int[] templist = new int[m_list.length + 1];

		for (int i = 0; i < m_list.length; i++)
		{
			tempimage[i] = m_images[i];
			templist[i] = m_list[i];
		}

		m_images = tempimage;
		m_list = templist;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
	{
		/**
		 * Static, so the record of URIs that have already faded in is shared by every adapter
		 * instance. It is wrapped in a synchronized list so concurrent calls are serialised.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			if (loadedImage != null)
			{
				ImageView imageView = (ImageView) view;
				// Example: the first completion of a URI fades it in over 500 ms and records the
				// URI; later completions of the same URI skip the animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay)
				{
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	private class ThumbViewHolder
	{

		RelativeLayout item_left;
		
		RelativeLayout item_right;

		TextView m_title;

		TextView m_ispost;

		TextView m_content;

		TextView m_addtime;

	}

	/**
	 * Receives clicks on a row's right area, together with the clicked view and the row position.
	 */
	public interface onRightItemClickListener
	{
		void onRightItemClick(View v, int position);
	}

	private onRightItemClickListener mRightListener = null;

	public void setOnRightItemClickListener(onRightItemClickListener listener)
	{
		mRightListener = listener;
	}
	
	public interface onLeftItemClickListener
	{
		void onLeftItemClick(View v, int position);
	}

	private onLeftItemClickListener mLeftListener = null;

	public void setOnLeftItemClickListener(onLeftItemClickListener listener)
	{
		mLeftListener = listener;
	}

	/**
	 * Pixel width of each row's right area; only the five-argument constructor sets it.
	 */
	int mRightWidth;
}
