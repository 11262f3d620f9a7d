/*
 * Lets the user pick photos from the device's image store and returns their paths to the calling
 * screen. A background thread queries MediaStore, decodes a thumbnail for each row and posts items
 * to a main-thread Handler, which appends them to imgItemList and refreshes a GridView. Paths
 * passed in by the caller come back preselected. Tapping a cell toggles its selection, which is
 * tracked in selectImageView by grid position together with a small copy in the horizontal strip.
 * The finish button turns the selected positions back into paths and writes them into the
 * launching Intent under a key chosen by the type extra.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qz828.common.Utils;
import com.qz828.model.PicSelectModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;

public class PicSelectActivity extends Activity {

	private GridView mGridView;
	private GridAdapter mGridAdapter;
	private LinearLayout selectLayout;
	private Button btn_finish;
	/**
	 * Main-thread handler created in onCreate; both the loader thread and the grid click listener
	 * post to it.
	 */
	private Handler handler;
	/**
	 * Set by getScreenWidth before anything else in onCreate; column width, thumbnail size and
	 * placeholder size are all derived from it.
	 */
	private int screenWidth;
	/**
	 * Row count of the MediaStore query, written by the loader thread; the grid shows this many
	 * cells before their items arrive, with a placeholder for each one not yet in imgItemList.
	 */
	private int picsize;
	private HorizontalScrollView pic_scroll;
	private Button btn_back;
	/**
	 * Intent extra choosing the mode: "1" and "4" allow up to ten picks and return a JSON array of
	 * paths, "2" and "3" allow one pick and return a single path, and any other value allows one
	 * pick and returns no path.
	 */
	private String type;
	/**
	 * Grid items in cursor order, added on the main thread as the loader thread's messages arrive.
	 * A grid position equals the index in this list.
	 */
	private ArrayList<SelectImgItem> imgItemList = new ArrayList<SelectImgItem>();
	/**
	 * Grid thumbnails by path, held up to an eighth of the heap; one dropped from here is decoded
	 * again when its cell is shown.
	 */
	private LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String path, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	/**
	 * Selected grid positions mapped to their thumbnail in the strip; its size is the count shown
	 * on the finish button, and its keys are what the finish button turns back into paths.
	 */
	private Map<Integer,ImageView> selectImageView = new HashMap<Integer,ImageView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getScreenWidth();
		setContentView(R.layout.layout_picselect);
		
		handler = createHandler();
		selectLayout = (LinearLayout)findViewById(R.id.pic_layout);
		pic_scroll = (HorizontalScrollView)findViewById(R.id.pic_scroll);
		type = getIntent().getStringExtra("type");
		btn_finish = (Button) findViewById(R.id.finish);
		btn_finish.setText(" 完成(0) ");
		btn_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The launching Intent is reused as the result, so extras it came with stay in it
				// unless they are overwritten below.
				Intent intent = PicSelectActivity.this.getIntent();
				JSONArray jsonArray = new JSONArray();
				// Paths are collected in the HashMap's iteration order, which need not match the
				// order of the taps.
				for(Iterator<Entry<Integer, ImageView>> iterator = selectImageView.entrySet().iterator(); iterator.hasNext();){
					Entry<Integer, ImageView> entry  = iterator.next();
					jsonArray.put(imgItemList.get(entry.getKey()).getPath());
				}
				if("1".equals(type)){
					intent.putExtra("imgpaths", jsonArray.toString());
				}else if("2".equals(type)){
					// With nothing selected, getString(0) throws, the exception is only printed,
					// and the key keeps whatever value the caller sent.
					try {
						intent.putExtra("idcardurl", jsonArray.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if("3".equals(type)){
					try {
						intent.putExtra("idcard2url", jsonArray.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if("4".equals(type)){
					intent.putExtra("provelist", jsonArray.toString());
				}
				
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		// Three columns; on a 1080 px wide screen each is 360 px, while thumbnails are decoded at
		// 324 px (1080*9/30).
		mGridView.setColumnWidth(screenWidth * 1 / 3);
		mGridAdapter = new GridAdapter(this);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ImageView image = (ImageView) view.findViewById(R.id.select);
				// Cells beyond imgItemList are placeholders for rows the loader has not posted
				// yet, so taps on them are ignored.
				if(position<imgItemList.size()){
					if(!imgItemList.get(position).isSelect()){
					if("1".equals(type)||"4".equals(type)){
						// The size>9 check blocks the eleventh pick, so these modes allow ten; the
						// other modes stop at one because any existing pick blocks a new one.
						if(selectImageView.size()>9){
							return;
						}
					}else{
						if(selectImageView.size()>0){
							return;
						}
					}
						imgItemList.get(position).setSelect(true);
						image.setVisibility(View.VISIBLE);
						
						ImageView iv = new ImageView(PicSelectActivity.this);
						// 46 dp square with 3 dp side margins and 2 dp vertical margins, the same
						// as the strip views made for message 1.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dip2px(PicSelectActivity.this, 46), Utils.dip2px(PicSelectActivity.this, 46));
						lp.setMargins(Utils.dip2px(PicSelectActivity.this, 3), Utils.dip2px(PicSelectActivity.this, 2), Utils.dip2px(PicSelectActivity.this, 3), Utils.dip2px(PicSelectActivity.this, 2));
						iv.setLayoutParams(lp);
						iv.setImageBitmap(imgItemList.get(position).getBitmap());
						// Keyed by grid position so the deselect branch can find and remove this
						// exact view.
						selectImageView.put(position, iv);
						
							selectLayout.addView(iv);
						btn_finish.setText(" 完成(" +Integer.toString(selectImageView.size())+") ");
					}else{
						imgItemList.get(position).setSelect(false);
						selectLayout.removeView(selectImageView.get(position));
						selectImageView.remove(position);
						image.setVisibility(View.GONE);
						
						btn_finish.setText(" 完成(" +Integer.toString(selectImageView.size())+") ");
					}

					// Message 0 scrolls the strip to its right end after the layout change, for
					// both selecting and deselecting.
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		});
		
		//加载图片
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONArray imgArray;
				Intent intent = getIntent();
				try {
					// Builds the list of paths to preselect from the extra that matches the mode.
					// Types 1 and 4 carry a JSON array and types 2 and 3 a single path; a missing
					// or empty value gives an empty list.
					if(intent.getExtras()==null){
						imgArray = new JSONArray();
					}else{
						if(intent.getExtras().containsKey("type")){
							if("1".equals(type)){
								String imgresult = intent.getExtras().getString("imgpaths");
								if(imgresult==null||"".equals(imgresult)){
									imgArray = new JSONArray();
								}else{
									imgArray = new JSONArray(imgresult);
								}
							}else if("2".equals(type)){
								String imgresult = intent.getExtras().getString("idcardurl");
								if(imgresult==null||"".equals(imgresult)){
									imgArray = new JSONArray();
								}else{
									imgArray = new JSONArray();
									imgArray.put(imgresult);
								}
							}else if("3".equals(type)){
								String imgresult = intent.getExtras().getString("idcard2url");
								if(imgresult==null||"".equals(imgresult)){
									imgArray = new JSONArray();
								}else{
									imgArray = new JSONArray();
									imgArray.put(imgresult);
								}
							}else if("4".equals(type)){
								String imgresult = intent.getExtras().getString("provelist");
								if(imgresult==null||"".equals(imgresult)){
									imgArray = new JSONArray();
								}else{
									imgArray = new JSONArray(imgresult);
								}
							}else{
								imgArray = new JSONArray();
							}
						}else{
							imgArray = new JSONArray();
						}	
					}			
					
					// No projection, selection or sort order is given, so every image row is read
					// in the provider's default order.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null,
							null,null,null);
					int index=0;
					// Written on this thread while the grid may already be calling getCount on the
					// main thread.
					picsize = cursor.getCount();
					while (cursor.moveToNext()) {
						String pathString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						// Square target of 9/30 of the screen width, e.g. 324 px on a 1080 px
						// screen; setBitmap below stores the result in thumbs.
						Bitmap bitmap = Utils.convertToBitmap(pathString, screenWidth*9/30, screenWidth*9/30);
						
						SelectImgItem imgItem = new SelectImgItem();
						imgItem.setSelect(false);
						imgItem.setPath(pathString);
						imgItem.setBitmap(bitmap);
						for(int i = 0;i<imgArray.length();i++){
							// A preselected path gets its strip thumbnail through the handler.
							// index is the position this item takes in imgItemList when message 2
							// adds it.
							if(pathString.equals(imgArray.get(i))){
								imgItem.setSelect(true);
								Message msg = new Message();
								msg.what = 1;
								msg.obj = bitmap;
								msg.arg1 = index;
								handler.sendMessage(msg);
							}
						}
						// Message 2 adds the item to imgItemList on the main thread, which reads the
						// list.
						index ++;
						Message msg = new Message();
						msg.what = 2;
						msg.obj = imgItem;
						handler.sendMessage(msg);
					}
					cursor.close();
				} catch (JSONException e) {
					// A malformed imgpaths or provelist string throws before the query runs, so
					// picsize stays 0 and the grid stays empty.
					e.printStackTrace();
				}
			}
		}).start();


		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Must run before the adapter and the loader thread are created, since both size bitmaps from
	 * screenWidth.
	 */
	void getScreenWidth() {
		// Screen width
		Point size = new Point();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		// Runs on the main thread. Here views are changed for the loader thread's messages: 0
		// scrolls the strip, 1 adds a preselected thumbnail, 2 adds a loaded item and refreshes the
		// grid.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					pic_scroll.fullScroll(View.FOCUS_RIGHT);
					break;
				case 1:
					// arg1 is the position the item will take in the grid. Message 2 for the same
					// item is queued after this one, so the strip view exists by the time the item
					// reaches the list. No selection limit is checked here.
					int record = msg.arg1;
					ImageView iv = new ImageView(PicSelectActivity.this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dip2px(PicSelectActivity.this, 46), Utils.dip2px(PicSelectActivity.this, 46));
					lp.setMargins(Utils.dip2px(PicSelectActivity.this, 3), Utils.dip2px(PicSelectActivity.this, 2), Utils.dip2px(PicSelectActivity.this, 3), Utils.dip2px(PicSelectActivity.this, 2));
					iv.setLayoutParams(lp);
					iv.setImageBitmap((Bitmap)msg.obj);
					selectImageView.put(record, iv);
					selectLayout.addView(iv);
					btn_finish.setText(" 完成(" +Integer.toString(selectImageView.size())+") ");
					break;
				case 2:
					imgItemList.add((SelectImgItem) msg.obj);
					// getCount returns picsize, not the list size, so this redraw replaces the
					// placeholder cell with the real thumbnail once its row arrives.
					mGridAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}
	
	/**
	 * Reports picsize cells and draws them from imgItemList, falling back to a scaled placeholder
	 * for positions that are not loaded yet.
	 */
	private class GridAdapter extends BaseAdapter {

		private Context mContext;
		private Bitmap bitmap;

		public GridAdapter(Context ctx) {
			mContext = ctx;
			Bitmap bmp = BitmapFactory
					.decodeResource(mContext.getResources(), R.drawable.ic_thumb);
			Matrix matrix = new Matrix();

			// The factors make the placeholder 3/10 of the screen width on each side. The integer
			// division comes first, so a 1081 px screen gives 324 px, not 324.3.
			matrix.postScale((float) (screenWidth * 3 / 10 * 1.0 / bmp.getWidth()),
					(float) (screenWidth * 3 / 10 * 1.0 / bmp.getHeight()));
			bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);

		}

		public int getCount() {
			return picsize;
		}

		public Bitmap getItem(int position) {
			// Goes through SelectImgItem.getBitmap, which decodes from disk on the main thread if
			// the cache has dropped this thumbnail.
			return imgItemList.get(position).getBitmap();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			PicSelectModel item = null;
			// A reused cell is cast back to PicSelectModel, since every cell this adapter returns
			// is one.
			if (convertView == null) {
				item = new PicSelectModel(mContext);
				item.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				item = (PicSelectModel) convertView;
			}
			if(imgItemList.size()<=position){
				item.setImg(bitmap);
				item.setChecked(false);
			}else{
				item.setImg(getItem(position));
				item.setChecked(imgItemList.get(position).isSelect());
			}
			return item;
		}

	}
	
	/**
	 * A grid entry whose bitmap is not held in the item but looked up in thumbs by path.
	 */
	private class SelectImgItem{
		boolean isSelect;
		String path;
		
		public String getPath() {
			return path;
		}
		public boolean isSelect() {
			return isSelect;
		}
		public void setSelect(boolean isSelect) {
			this.isSelect = isSelect;
		}
		public void setPath(String path) {
			this.path = path;
		}
		/**
		 * A cache miss decodes the file again at grid size; a failed decode is not cached, so it
		 * is retried on every call.
		 */
		public Bitmap getBitmap() {
			Bitmap bitmap = thumbs.get(path);
			if (bitmap == null) {
				bitmap = Utils.convertToBitmap(path, screenWidth*9/30, screenWidth*9/30);
				setBitmap(bitmap);
			}
			return bitmap;
		}
		public void setBitmap(Bitmap bitmap) {
			// Null bitmaps are skipped because LruCache rejects null values.
			if (bitmap != null) {
				thumbs.put(path, bitmap);
			}
		}
		
	}
}
