/*
 * Shows HTML text passed in the content extra, with inline images downloaded and scaled to the
 * screen width, or an error layout when the device is offline. A worker thread runs Html.fromHtml
 * with imgGetter. For each img source, imgGetter starts a DownLoadImg thread and blocks on a
 * TextViewInfo until the image or null is handed over. The finished text is then set on the UI
 * thread. ImgUrlLoadTask downloads one bitmap for an ImgUrlHolder, draws it through combineBitmap
 * into the holder's image and stores it in m_caches.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import java.io.InputStream;
import java.net.URL;

public class PoliceInfoActivity extends Activity {
	TextView tv_content;
	String content = "";
	private NetworkDetector cd;
	/**
	 * Written again from ImgUrlLoadTask's background thread before each download.
	 */
	private Boolean isConnection = false;
	private int screenWidth;
	/**
	 * One slot, so only position 0 can be cached or read by getImage.
	 */
	private Bitmap[] m_caches = new Bitmap[1];
	private ScrollView scrollView;
	private int newsId;
	private Handler handler;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cd = new NetworkDetector(this);
		// Checked once here; the choice of layout and all loading depend on it.
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			setContentView(R.layout.layout_policeinfo);
			tv_content = (TextView)findViewById(R.id.tv_policeinfo);
			getScreenWidth();
			Button btn_back = (Button) findViewById(R.id.btn_back);
			content = getIntent().getStringExtra("content");
			// Html.fromHtml calls imgGetter for each img tag, and each call blocks until that image
			// has downloaded, so the text is built on a worker thread and set on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					final Spanned text = Html.fromHtml(content, imgGetter, null);
					runOnUiThread(new Runnable() {
						public void run() {
							tv_content.setText(text);
						}
					});
				}
			}).start();
			btn_back.setOnClickListener(mGoBack);
		} else {
			setContentView(R.layout.layout_error);
			((TextView) findViewById(R.id.errMsg))
					.setText(R.string.not_connect);
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	private Bitmap getImage(int position){
		return m_caches[position];
	}
	
	/**
	 * Decodes the ic_player drawable on every call and passes it with the downloaded bitmap to
	 * Utils.combineBitmap.
	 */
	private Drawable combineBitmap(Bitmap bitmap){
    	Resources res = getResources();
        InputStream is = res.openRawResource(R.drawable.ic_player);
        BitmapDrawable bmpDraw = new BitmapDrawable(res, is);
        Bitmap ic_player = bmpDraw.getBitmap();
        return new BitmapDrawable(res,Utils.combineBitmap(bitmap, ic_player));
    }
	
	private static String outHtml(String str){
		// Turns only &lt; and &gt; back into angle brackets. An empty string is returned
		// unchanged.
		if(str.length()>0){
			str = str.replace("&lt;", "<");
			str = str.replace("&gt;", ">");
		}
		return str;
	}
	
	private void getScreenWidth() {
		// Screen width
		Point size = new Point();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;
	}


	
	private View.OnClickListener mGoBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private class ImgUrlHolder{
		ImageView m_videoimage;
	}
	
	class ImgUrlLoadTask extends AsyncTask<Object, Void, Bitmap>
    {
        ImgUrlHolder mHolder;
        int position;

        @Override 
        protected Bitmap doInBackground(Object... params)
        {   	
        	if(isCancelled()){
        		return null;
        	}else{
	        	// params must be the holder, the URL string and the boxed position, in that order;
	        	// the casts throw otherwise.
	        	mHolder = (ImgUrlHolder) params[0];
				String url = (String)params[1];
	        	position = (Integer)params[2];
		    	Bitmap bitmap = null;
		    	isConnection = cd.isConnectingToInternet();
				if(isConnection){
					// An offline device gets a null result, which onPostExecute ignores.
					bitmap = Utils.getHttpBitmap(url,false);
				}
		    	return bitmap;
        	}
        }
        private void cacheImage(int position, Bitmap bitmap){
        	m_caches[position] = bitmap;
	    }
        protected void onPostExecute(Bitmap bitmap) 
        {
            // A failed download leaves the holder's image and the cache unchanged.
            if (bitmap!=null){ 
            	mHolder.m_videoimage.setImageDrawable(PoliceInfoActivity.this.combineBitmap(bitmap));
            	cacheImage(position, bitmap);
            }
        }   
    } 
	
	class DownLoadImg implements Runnable {
		private URL url;
		private TextViewInfo textViewInfo;

		public DownLoadImg(URL url, TextViewInfo textViewInfo) {
			this.url = url;
			this.textViewInfo = textViewInfo;

		}

		@Override
		public void run() {
			try {
				InputStream inputStream = url.openStream();
				// Handing the drawable over wakes the imgGetter call waiting in getDrawable.
				textViewInfo.setDrawable(Drawable.createFromStream(inputStream,
						null));
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				// release the waiting reader even when the download fails
				textViewInfo.setDrawable(null);
			}
		}

	}
	
	
	Html.ImageGetter imgGetter = new Html.ImageGetter() {
	    TextViewInfo textViewInfo = null;
	    
	    @Override
		public Drawable getDrawable(String source) {
	    	
	    	Drawable drawable = null;
	    	try{
				URL url = new URL(source);
				// A fresh handoff object for each image; calls arrive one at a time from the
				// fromHtml thread.
				textViewInfo = new TextViewInfo();
				DownLoadImg threadImg = new DownLoadImg(url,textViewInfo);
				new Thread(threadImg).start();
		    	// Blocks until DownLoadImg delivers. A null drawable makes the next lines throw,
		    	// and the catch returns null, so that image is left out.
		    	drawable = textViewInfo.getDrawable();
				int width = screenWidth-16;
				// Keeps the aspect ratio at screenWidth-16 wide; a 400×300 image on a 1080 px
				// screen becomes 1064×798.
				int height = (int)(((float)drawable.getIntrinsicHeight()/(float)drawable.getIntrinsicWidth())*width);
				drawable.setBounds(0, 0, width, height);
	    	}catch(Exception e){
	    		drawable = null;
	    	}
	    	return drawable;
		}
	};
	
	// Hands the downloaded drawable from the download thread to the waiting reader
	class TextViewInfo{
		/**
		 * true means the slot is empty: getDrawable waits while it is true and setDrawable waits
		 * while it is false.
		 */
		private boolean flag = true;
		private Drawable drawable = null;
		
		public synchronized void setDrawable(Drawable drawable){
			if(flag == false){
				try{
					super.wait();
				}catch(Exception ex){}
			}
			this.drawable = drawable;
			flag = false;
			// Wakes the reader blocked in getDrawable.
			super.notify();
		}
		
		public synchronized Drawable getDrawable(){
			if(flag == true){
				try{
					super.wait();
				}catch(Exception ex){}
			}
			// Marks the slot empty again and wakes a writer waiting to store the next drawable.
			flag = true;
			super.notify();
			return drawable;
		}
		
		public boolean getFlag(){
			return flag;
		}
		
		public void setFlag(boolean flag){
			this.flag = flag;
		}
	}
}
