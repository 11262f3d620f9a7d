/*
 * Shows one news item whose id comes from the launching intent. A worker thread in bindData
 * fetches and parses the item's JSON, stores the text fields, then posts message 1 or 2 to a
 * handler built on the UI thread; that handler fills the title, source line and HTML body, or
 * swaps in an error layout. Inline HTML images come from MyImageGetter: a decoded file from the
 * app's files directory, or a placeholder that ImageAsync later fills and saves. A video thumbnail
 * is loaded into a one-slot cache with a play icon merged on, and tapping it plays the video.
 * onCreate must set screenWidth and the handler before bindData starts the worker.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示新闻详情的页面。
 */
public class PoliceNewsActivity extends Activity {
	/**
	 * Checked in onCreate, again on each video tap, and again in the thumbnail task before any
	 * download.
	 */
	private NetworkDetector cd;
	/**
	 * Set by the worker thread from the intent extra; 0, the default when the extra is absent,
	 * sends the no-content message; also used to build the share text.
	 */
	private int newsId;
	private ImageView iv_fav,iv_comment;
	private RelativeLayout relativeLayout;
	/**
	 * Kept in step with the favourite icon by handler messages 4 and 5.
	 */
	private boolean isCollect = false;
	TextView news_title,news_source,news_content;
	private ScrollView scrollView;
	private LinearLayout loading;
	/**
	 * Built in onCreate on the UI thread, so messages the worker thread sends are handled there.
	 */
	private Handler handler;
	
	/**
	 * Written by the worker thread in bindData and read by handleMessage case 1, which only runs
	 * after the worker has sent message 1.
	 */
	String title = "";
	String source = "";
	String modtime = "";
	String content = "";
	String videourl = "";
	String imgurl = "";
	
	private RelativeLayout player_video;
	private ImageView video_image;
	private Boolean isConnection = false;
	/**
	 * Single-slot thumbnail cache at index 0; filled by ImgUrlLoadTask and checked first when
	 * rendering, so a later render skips the download.
	 */
	private Bitmap[] m_caches = new Bitmap[1];
	/**
	 * Display width in pixels; both image scaling paths draw at this minus 16.
	 */
	private int screenWidth;
	
	 /**
	  * Resolves each img source for Html.fromHtml synchronously: a cached file is decoded and
	  * scaled at once; otherwise a placeholder URLDrawable is returned and ImageAsync swaps the
	  * real image in later and re-sets tv so it redraws.
	  */
	 public class MyImageGetter implements Html.ImageGetter{ 
		 private class ImageAsync extends AsyncTask<String, Integer, Drawable> {
			 private URLDrawable drawable;
			 public ImageAsync(URLDrawable drawable){
				 this.drawable = drawable;
			 }
			 /**
			  * 下载图片并保存到本地，失败时返回 null。
			  */
			 @Override
			 protected Drawable doInBackground(String... params) {
				 // Parameter order is save path, then URL, matching execute(savePath, source).
				 String savePath = params[0];
				 String url = params[1];
				 boolean failed=false;
				 InputStream in = null;
				 try{ 
					 HttpGet http= new HttpGet(url);
					 HttpClient defaultHttpClient =new DefaultHttpClient();
					 HttpResponse httpResponse = defaultHttpClient.execute(http);
					 // BufferedHttpEntity reads the whole body into memory, so the stream is still
					 // readable after the request ends.
					 BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
					 in = bufHttpEntity.getContent();
				 }catch(Exception e){ 
					 failed = true;//设置是否有读取异常true：抛出异常     false:无异常
				 }finally{
					 if(failed){
						 try{
							 in.close();
						 }catch (Exception fin){
						 }
					 }
				 }
				 // Reached after any failure in the request; null is returned, so the placeholder
				 // stays, and nothing is written to disk.
				 if(in == null)
					 return null;
				 FileOutputStream fileout = null;
				 try{
					 //循环读取文件，并保存到本地
					 File file = new File(savePath);
					 // Creates the missing parent folders before the file itself.
					 String basePath = file.getParent();
					 File basePathFile = new File(basePath);
					 if(!basePathFile.exists()){
						 basePathFile.mkdirs();
					 }
					 file.createNewFile();
					 fileout = new FileOutputStream(file);
					 byte[] buffer = new byte[4096];
					 int numread = 0;
					 while((numread = in.read(buffer)) != -1) {
						 fileout.write(buffer, 0, numread);
					 }
					 fileout.flush();
					 fileout.close();
					 in.close();
					 // The image is decoded from the saved file, so a later render of the same
					 // source finds it on disk; this returns null if the bytes don't decode.
					 return Drawable.createFromPath(savePath);
				 }catch(Exception e)
				 {
					 // A failed copy closes both streams too.
					 try{
						 if(fileout != null)
							 fileout.close();
						 in.close();
					 }catch (Exception fin){
					 }
					 return null;
				 }
			 }
			 /**
			  * 下载结束后替换图片并刷新文字。
			  */
			 @Override
			 protected void onPostExecute(Drawable result) {
				 super.onPostExecute(result);
				 // doInBackground returns null when the download, save or decode fails, and the
				 // placeholder then stays as it is.
				 if(result != null){
					 // setDrawable scales the downloaded image to the screen width and resizes the
					 // wrapper to match.
					 drawable.setDrawable(result);
					 // Setting the same text again rebuilds the layout, so the new bounds and
					 // image take effect.
					 tv.setText(tv.getText());
				 }
			 }
		 }
		 private Context context;
		 private TextView tv;
		 /**
		  * tv is the view whose text is refreshed after each download completes.
		  */
		 public MyImageGetter(Context context,TextView tv){ 
			 this.context = context;
			 this.tv = tv;
		 } 
		 @Override 
		 public Drawable getDrawable(String source) { 
			 /*将URL中的分隔符换成字母z做文件名防止混乱*/
			 String imageName = "";
			 String nurl = source;
			 imageName = nurl.replace("/", "z");
			 String exname = "";
			 String savePath = "";
			 String ss[]=null;
			 Drawable drawable = null;
			 URLDrawable urlDrawable = null;
				 ss = source.split("\\.");
				 // A source with no dot gives the whole source as the extension.
				 exname = ss[ss.length-1]; //获取扩展名
				 /*将文件保存到软件安装目录里面，不需要ＳＤ卡*/
				 savePath = this.context.getFilesDir() + "/" + imageName + "."+exname;
				 File file = new File(savePath);
				 // A partial or broken file decodes to null and falls to the download branch.
				 if(file.exists() && (drawable = Drawable.createFromPath(savePath)) != null){
					 /*判断本地文件是否存在，存在则直接读取*/
					 /*为了更好的显示，显示之前将图片放大*/
					 int nWidth = screenWidth - 16;
					 // Aspect ratio is kept: with screenWidth 720 the width is 704, and a 400x300
					 // image gets height 300/400*704 = 528.
					 int nHeight = (int)((float)drawable.getIntrinsicHeight()/(float)drawable.getIntrinsicWidth() * nWidth);
					 drawable.setBounds(0, 0, nWidth, nHeight);
				 }else{
					 /*如果本地文件不存在，说明本地没有，则下载本地*/
					 Resources res = this.context.getResources();
					 // The ic_thumb placeholder is scaled the same way and returned at once, so
					 // Html.fromHtml does not wait for the network.
					 urlDrawable = new URLDrawable(res.getDrawable(R.drawable.ic_thumb));
					 drawable = urlDrawable;
					 new ImageAsync(urlDrawable).execute(savePath,source); 
				 }
			 return drawable;
		 } 
	 
		 /**
		  * Wrapper whose inner drawable can be replaced after the text is laid out; draw delegates
		  * to the current inner drawable.
		  */
		 public class URLDrawable extends BitmapDrawable{
			 private Drawable drawable;
			 public URLDrawable(Drawable defaultDraw){
				 setDrawable(defaultDraw);
			 }
			 /**
			  * 设置大小。
			  */
			 private void setDrawable(Drawable nDrawable){
				 /*将下载到的图片放到drawable中，宽度如果不够屏幕宽度则自动放大，高度按比例缩放*/
				 drawable = nDrawable;
				 int nWidth;
				 int nHeight;
				 nWidth = screenWidth - 16;
				 nHeight = (int)((float)drawable.getIntrinsicHeight()/(float)drawable.getIntrinsicWidth() * nWidth);
				 
				 drawable.setBounds(0, 0, nWidth, nHeight);
				 // The wrapper's own bounds are set too, because the text layout sizes the image
				 // by the drawable it was given.
				 setBounds(0, 0, nWidth, nHeight);
			 }
			 
			 public void draw (Canvas canvas){
				 drawable.draw(canvas);
			 }
		 }
	 }; 
	 
	 /**
	  * One-slot handoff between threads guarded by this object's monitor: flag true means empty.
	  * setDrawable waits once if full, stores, marks full and notifies; getDrawable waits once if
	  * empty, marks empty, notifies and returns the stored drawable.
	  */
	 class TextViewInfo{
	     private Drawable drawable = null;
	     private boolean flag = true;

	     public synchronized void setDrawable(Drawable drawable) {
	         if (!flag) {
	             try {
	                 super.wait();
	             } catch (Exception e) {
	             }
	         }
	         this.drawable = drawable;
	         flag = false;
	         super.notify();
	    }

	    public synchronized Drawable getDrawable() {
	         if (flag) {
	             try {
	                 super.wait();
	             } catch (Exception e) {
	             }
	         }
	         flag = true;
	         super.notify();
	         return this.drawable;
	    }

	    public boolean getFlag(){
	         return this.flag;
	    }

	    public void setFlag(boolean flag){
	         this.flag = flag;
	    }
	}
	/**
	 * Opens the URL, decodes the stream into a Drawable and hands it to TextViewInfo, which may
	 * block until the previous drawable has been taken; failures are only printed.
	 */
	class DownLoadImg implements Runnable
    {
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
                textViewInfo.setDrawable(Drawable.createFromStream(inputStream, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	/**
	 * Connectivity is checked once here; when offline only the error layout is shown and no fetch
	 * starts.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cd=new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if(isConnection){
			setContentView(R.layout.layout_news);
			news_title = (TextView) findViewById(R.id.news_title);
			news_source = (TextView) findViewById(R.id.news_source);
			news_content = (TextView) findViewById(R.id.news_content);
			scrollView = (ScrollView) findViewById(R.id.scrollView);
			loading = (LinearLayout) findViewById(R.id.list_loading);
			iv_fav = (ImageView) findViewById(R.id.iv_fav);
			relativeLayout=(RelativeLayout) findViewById(R.id.layoutRelative);
			relativeLayout.setVisibility(View.GONE);
			player_video=(RelativeLayout) findViewById(R.id.player_video);
			iv_comment=(ImageView) findViewById(R.id.iv_comment);
			video_image=(ImageView) findViewById(R.id.video_image);
			Button btn_back = (Button) findViewById(R.id.btn_back);
	        btn_back.setOnClickListener(mGoBack);
	        Button btn_comment = (Button) findViewById(R.id.btn_comment);
	        btn_comment.setOnClickListener(mGoShareSDK);
			// Runs synchronously before bindData, so screenWidth is set before any image is
			// scaled.
			getScreenWidth();
			handler = createHandler();
			bindData();
		} else{
			setContentView(R.layout.layout_error);
			TextView errMsg = (TextView) findViewById(R.id.errMsg);
			errMsg.setText(R.string.not_connect);
		}
	}
	
	/**
	 * 返回用于更新界面的Handler。
	 */
	public Handler getHandler(){
		return handler;
	}
	
	/**
	 * 设置Handler对象，处理线程发送过来的Mssage.
	 * @return
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		// Message codes: 1 renders the loaded item, 2 replaces the screen with the no-content
		// error, and 4 and 5 set the favourite icon and isCollect.
		Handler handler = new Handler(){
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch(msg.what){
					case 1:
						news_title.setText(title);
						news_source.setText(modtime + "　　" + source);
						news_content.setMovementMethod(LinkMovementMethod.getInstance());
						// LinkMovementMethod makes links in the HTML tappable; images go through a
						// new MyImageGetter tied to news_content.
						news_content.setText(Html.fromHtml(content, new MyImageGetter(PoliceNewsActivity.this,news_content), null));
						scrollView.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);
						// The video area shows only for a non-empty videourl; its thumbnail loads
						// only for a non-empty imgurl, from cache slot 0 or else through
						// ImgUrlLoadTask.
						if(videourl!=null&&!"".equals(videourl)){
							player_video.setVisibility(View.VISIBLE);
							
							if(imgurl!=null&&!"".equals(imgurl)){
								
								Bitmap bmp;
								ImgUrlHolder viewHolder = new ImgUrlHolder();
								viewHolder.m_videoimage = video_image;
								
								bmp = getImage(0);
								if(bmp != null){
									viewHolder.m_videoimage.setImageDrawable(combineBitmap(bmp));
								}else{
									ImgUrlLoadTask imgUrlLoadTask = new ImgUrlLoadTask();
									
									imgUrlLoadTask.execute(viewHolder,imgurl,0);
								}
								
							}
							player_video.setOnClickListener(mGoPlay);
						} else {
							player_video.setVisibility(View.GONE);
						}
						break;
					case 2:
						scrollView.setVisibility(View.GONE);
						loading.setVisibility(View.GONE);
						// Replaces the whole content view, so the earlier views are no longer on
						// screen.
						setContentView(R.layout.layout_error);
						TextView errMsg = (TextView) findViewById(R.id.errMsg);
						errMsg.setText(R.string.no_content);
						break;
					case 4:
						iv_fav.setImageResource(R.drawable.icon_collect_active);
						isCollect = false;
						break;
					case 5:
						iv_fav.setImageResource(R.drawable.icon_collect_already);
						isCollect = true;
						break;
					default:
						break;
				}
			}
		};
		return handler;
	}
	/**
	 * m_caches has length one, so 0 is the only valid position.
	 */
	private Bitmap getImage(int position){
		return m_caches[position];
	}
	/**
	 * The ic_player resource is decoded and passed with the thumbnail to Utils.combineBitmap; the
	 * merged bitmap is wrapped for the ImageView.
	 */
	private Drawable combineBitmap(Bitmap orisrc){
		Resources res = getResources();
		InputStream is = res.openRawResource(R.drawable.ic_player);
		BitmapDrawable bmpDraw = new BitmapDrawable(res,is);
		Bitmap ic_player = bmpDraw.getBitmap();
		return new BitmapDrawable(res,Utils.combineBitmap(orisrc, ic_player));
	}
	
	private void getScreenWidth(){
		Point size = new Point();
		WindowManager wm = getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    // getSize gives the display size in pixels; only the width is kept.
	    display.getSize(size);
	    screenWidth = size.x;
	}
	/**
	 * Runs on a worker thread: a positive newsId triggers the detail request. ret 1 copies the
	 * fields and sends message 1; other ret values, a missing id and any JSONException, including
	 * a missing key, send message 2.
	 */
	private void bindData() {
		new Thread(new Runnable() {
			public void run() {
				
				Intent intent = getIntent();
				newsId = intent.getIntExtra("newsId", 0);
				if(newsId > 0){
					SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
					String userId = (String) preference.getAll().get("userid");
					JsonHttp jHttp = new JsonHttp();
					String ret = jHttp.GetPoliceNewsDetail("GetPoliceNewsDetail", newsId);
					try {
						JSONObject jb = new JSONObject(ret);
						int retCode = jb.getInt("ret");
						if(retCode == 1){
							JSONObject data = jb.getJSONObject("data");
							
							title = data.getString("title");
							source = data.getString("source");
							modtime = data.getString("modtime");
							// Escaped tags are turned back into markup so Html.fromHtml parses
							// them.
							content = outHtml(data.getString("content"));
							videourl = data.getString("videourl");
							imgurl = data.getString("imgurl");						
							
							try {
								// Message 1 is sent one second after parsing; an interrupt is only
								// printed and the message is still sent.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	
							Message m = new Message();
							m.what = 1;
							getHandler().sendMessage(m);
						}else{
							Message m = new Message();
							m.what = 2;
							// Any retCode other than 1, and a reply that does not parse, show the
							// no-content screen too.
							getHandler().sendMessage(m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						getHandler().sendEmptyMessage(2);
					}
				}else{
					Message m = new Message();
					m.what = 2;
					getHandler().sendMessage(m);
				}
			}
		}).start();
	}
    /**
     * Only &lt; and &gt; are unescaped; other entities stay, and an empty string passes through.
     * E.g. "&lt;p&gt;Hi&lt;/p&gt;" becomes "<p>Hi</p>".
     */
    private static String outHtml(String str)
	{
		if(str.length() > 0)
		{
			str = str.replace("&lt;", "<");
			str = str.replace("&gt;", ">");
		}
		return str;
	}
	private View.OnClickListener mGoBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener mGoShareSDK = new View.OnClickListener() {
		public void onClick(View v) {
			showShare();
		}
	};
	/**
	 * Initialises the share library on each call, then fills a share dialog with the title and an
	 * article address built from newsId before showing it.
	 */
	private void showShare() {
		 ShareSDK.initSDK(this);
		 OnekeyShare oks = new OnekeyShare();
		 //关闭sso授权
		 oks.disableSSOWhenAuthorize(); 
		 oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		 // title标题，印象笔记、邮箱、信息、微信、人人网、QQ空间和开心网使用
		 oks.setTitle(title);
		 // titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		 oks.setTitleUrl("http://portal.example");
		 // text是分享文本，所有平台都需要这个字段
		 oks.setText("//"+title+"http://portal.example/appnews.aspx?newsid=" + newsId);
		 // imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		 oks.setImagePath(getString(R.drawable.ic_launcher));
		 // url仅在微信（包括好友和朋友圈）中使用
		 String shareNewsUrl = "http://portal.example/appnews.aspx?newsid=" + newsId;
		 oks.setUrl(shareNewsUrl);
		 // comment是我对这条分享的评论，仅在人人网和QQ空间使用
		 oks.setComment(title);
		 // site是分享此内容的网站名称，仅在QQ空间使用
		 oks.setSite(getString(R.string.app_name));
		 // siteUrl是分享此内容的网站地址，仅在QQ空间使用
		 oks.setSiteUrl("http://portal.example/appnews.aspx?newsid=" + newsId);
		 // 启动分享GUI
		 oks.show(this);
	}
	
	
	
	/**
	 * Hands videourl to an app that handles video/mp4 through ACTION_VIEW.
	 */
	private void popPlay() {
		 Intent intent = new Intent(Intent.ACTION_VIEW);
	     Uri data = Uri.parse(videourl);
	     intent.setDataAndType(data, "video/mp4");
	     startActivity(intent);
	}
	/**
	 * Asks before playing off Wi-Fi: the positive button plays, the negative button only closes.
	 */
	public void playAlert(){
		new AlertDialog.Builder(PoliceNewsActivity.this).setTitle("提示信息")
	    .setMessage("由于视频文件较大，建议在WiFi网络环境下播放；是否继续播放？")
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setPositiveButton("继续播放",
	     new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	       // 点击“确认”后的操作
	    	  popPlay();
	      }
	     })
	    .setNegativeButton("取消播放",
	    		      new DialogInterface.OnClickListener() {
	    		       @Override
	    		       public void onClick(DialogInterface dialog, int which) {
	    		        // 点击“返回”后的操作,这里不设置没有任何操作
	    		       }
	    		      }).show();
	}
	/**
	 * Connectivity is checked at tap time: offline shows a toast, Wi-Fi plays at once, and any
	 * other connection asks first.
	 */
	private View.OnClickListener mGoPlay = new View.OnClickListener() {
		public void onClick(View v) {
			
			Context context = getApplicationContext();
			isConnection = cd.isConnectingToInternet();
			if(isConnection){
				if(!Utils.isWiFi(context)){
					playAlert();
				}else{
					popPlay();
				}
			}
			else{
				Toast toast = null;
				final CharSequence str = "当前网络已断开，请先连接到网络！";
				toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
                toast.show();
			}
		}
	};
	
	
	/**
	 * Carries the target ImageView into the thumbnail task.
	 */
	private class ImgUrlHolder{
    	ImageView m_videoimage;
    	
    }
	
    /**
     * Params must be the holder, the URL string and an Integer position, in that order, or the
     * casts fail.
     */
    class ImgUrlLoadTask extends AsyncTask<Object,Void,Bitmap>{
		ImgUrlHolder mHolder;
		int position;
		@Override
		protected Bitmap doInBackground(Object... params) {
			if(isCancelled()){
				return null;
			}
			Bitmap bmp = null;
			
			mHolder = (ImgUrlHolder) params[0];
			String string_url = (String) params[1];
			position = (Integer) params[2];
			
				// Connectivity is checked again off the UI thread; offline yields null, and
				// onPostExecute then changes nothing.
				isConnection = cd.isConnectingToInternet();
				if(isConnection){
					bmp = Utils.getHttpBitmap(string_url,false);
				}
			return bmp;
			
		}
		private void cacheImage(int position,Bitmap bmp){
			m_caches[position] = bmp;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null){
			mHolder.m_videoimage.setImageDrawable(combineBitmap(result));
			// The raw thumbnail is cached, not the merged one, so a later render merges the play
			// icon again.
			cacheImage(position,result);
			}
			
			
		}
	}
}
