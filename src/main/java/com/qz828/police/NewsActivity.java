/*
 * Shows one news article whose id arrives in the intent extra "newsId", together with its inline
 * images, an optional video, a collect toggle, a comment count and sharing. onCreate checks
 * connectivity, binds the views and creates the handler. It then calls bindData, whose worker
 * thread fetches the article through JsonHttp, fills the string fields and posts message 1. Every
 * background thread reports back through that handler, so it must exist before bindData starts.
 * The handler's case 1 renders the text through MyImageGetter, which caches inline images as
 * files, and loads the video thumbnail through ImgUrlLoadTask into m_caches.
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
import android.view.View.OnClickListener;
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
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示最新资讯正文的Activity
 * */

public class NewsActivity extends Activity {
	
	/**
	 * Used in onCreate, again on each play click, and in the thumbnail task, so connectivity is
	 * checked again at each of those moments.
	 */
	private NetworkDetector cd;//取得网络状况的类
	
	/**
	 * Worker threads reach this only through getHandler(), so it has to be assigned in onCreate
	 * before bindData starts the first thread.
	 */
	private Handler handler;//安卓特有的异步处理多线程形式
	
	/**
	 * Set by handler cases 4 and 5, and to true when the detail reports collect "1"; mCollect
	 * reads it to pick which message follows a successful server call.
	 */
	private boolean isCollect = false;
	
	private ScrollView scrollView;//滚动控件
	
	private LinearLayout loading;//加载中事的进度条布局
	
	/**
	 * These strings stay empty until bindData's worker fills them, and handler case 1 reads them
	 * only after that worker has sent message 1; sharing before then uses an empty title.
	 */
	String title = "";//资讯标题
	
	String source = "";//资讯来源
	
	String modtime = "";//资讯发布时间
	
	String content = "";//资讯内容
	
	/**
	 * Only "1" counts as collected; any other non-empty value shows the not-collected icon, and an
	 * empty value leaves the layout's icon unchanged.
	 */
	String collect = "";//资讯是否已加入收藏
	
	/**
	 * Only "1" shows the comment area and starts the comment-count request; other values leave it
	 * as the layout defines it.
	 */
	String iscomment = "";//资讯是否开通评论通道
	
	String videourl = "";//视频网络地址
	
	String imgurl = "";//视频缩略图地址
	
	private ImageView iv_fav;//收藏操作图标
	
	private ImageView iv_comment;//评论图标
	
	TextView news_title , news_source , news_content , tv_comment_count;//规定正文显示的几个控件
	
	/**
	 * Assigned on bindData's worker thread from the intent, defaulting to 0; the collect,
	 * comment-count and share calls use this field.
	 */
	private int newsId;//资讯Id
	
	private RelativeLayout relativeLayout; //加载中提示信息布局
	
	private RelativeLayout layout_collect;//收藏布局
	
	private RelativeLayout player_video;//视频播放的布局
	
	private RelativeLayout layout_comment;//评论布局
	
	private ImageView video_image;//视频缩略图
	
	/**
	 * Inline images and the placeholder are drawn screenWidth - 16 pixels wide.
	 */
	private int screenWidth;//手机屏幕宽度
	
	/* 判断网络状况 */
	private Boolean isConnection = false;

	//保存视频缩略图的数组
	private Bitmap[] m_caches = new Bitmap[1];

	//返回上一页
	private OnClickListener mGoBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
		
			finish();
		}
	};
	
	//分享操作
	private OnClickListener mGoShareSDK = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showShare();
		}
	};
	
	//收藏/取消收藏操作
	private OnClickListener mCollect = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The user id comes from the "User" preferences; when it is absent or empty the click
			// does nothing at all.
			SharedPreferences preference = getSharedPreferences("User" , MODE_PRIVATE);
			Map<String, Object> map = (Map<String, Object>) preference.getAll();
			final String userid = (String) map.get("userid");//取得当前用户的Id，在执行收藏操作时要使用
			
			if ( userid != null && !"".equals(userid) )
			{
				final JsonHttp jsonHttp = new JsonHttp();
				// The network call runs off the main thread, and its outcome reaches the UI only
				// as handler message 4 or 5.
				new Thread(){
					public void run() {
						// The same request serves both collecting and uncollecting; the message
						// chosen below depends on isCollect at the moment the reply is parsed.
						String result = jsonHttp.SetCollect("SetCollect", newsId, Integer.parseInt(userid));//执行收藏操作
						try {
							JSONObject jResult = new JSONObject(result);
							int ret = jResult.getInt("ret");
							Message msg = new Message();
							// Any ret other than 1 sends no message, so the icon and isCollect
							// stay as they were.
							if ( ret == 1 )
							{
								if ( isCollect )//之前已经收藏，现在要执行取消收藏操作
								{
									msg.what = 4;//取消收藏
									handler.sendMessage(msg);
								}
								else
								{
									msg.what = 5;//已收藏
									handler.sendMessage(msg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}	
				}.start();
			}
		}
	};
	
	//进入评论页面
	private OnClickListener mComment = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The id is read again from the intent, and the title and count are taken from what
			// the views currently display.
			intent.putExtra("newsId", getIntent().getIntExtra("newsId", 0));
			intent.putExtra("newsTitle", news_title.getText());
			intent.putExtra("comment_record", tv_comment_count.getText());
			intent.setClass(NewsActivity.this, NewsCommentActivity.class);
			startActivity(intent);
		}
	};

	//开始播放视频
	private OnClickListener mGoPlay = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Context context = getApplicationContext();
			// Connectivity is checked at click time, not reused from onCreate.
			isConnection = cd.isConnectingToInternet();
			/* 判断网络状态 */
			if (isConnection){
				// On mobile data the user must confirm in playAlert first; on WiFi the video opens
				// at once.
				if ( !Utils.isWiFi(context) )//当前网络以移动数据方式连接，提示网络告警
				{
					playAlert();
				}
				else
				{
					popPlay();//当前网络以WiFi方式连接，直接播放视频
					return;
				}
			}else{
				Toast.makeText(context, "当前网络已断开，请先连接到网络！", Toast.LENGTH_LONG).show();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		// Connectivity is checked only once; when offline, the error layout replaces the page and
		// no data load is started.
		if ( isConnection )
		{
			setContentView(R.layout.layout_news);
			
			//初始化各个控件
			news_title = (TextView) findViewById(R.id.news_title);
			news_source = (TextView) findViewById(R.id.news_source);
			news_content = (TextView) findViewById(R.id.news_content);
			scrollView = (ScrollView) findViewById(R.id.scrollView);
			loading = (LinearLayout) findViewById(R.id.list_loading);
			iv_fav = (ImageView) findViewById(R.id.iv_fav);
			relativeLayout = (RelativeLayout)findViewById(R.id.layoutRelative);
			layout_comment = (RelativeLayout) findViewById(R.id.layout_comment);
			layout_collect = (RelativeLayout) findViewById(R.id.layout_collect);
			layout_collect.setOnClickListener(mCollect);
			tv_comment_count = (TextView) findViewById(R.id.tv_comment_count);
			player_video = (RelativeLayout) findViewById(R.id.player_video);
			iv_comment = (ImageView) findViewById(R.id.iv_comment);
			video_image = (ImageView) findViewById(R.id.video_image);
			
			Button btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener( mGoBack );
			
			Button btn_comment = (Button) findViewById(R.id.btn_comment);
			btn_comment.setOnClickListener( mGoShareSDK );

			layout_comment.setOnClickListener(mComment);
			
			getScreenWidth();//取得手机屏幕宽度
			
			// Must run before bindData, because its worker thread sends to getHandler() as soon as
			// the reply is parsed.
			handler = createHandler();//创建多线程控制器
			
			bindData();//绑定正文数据
		}
		else
		{
			setContentView(R.layout.layout_error);
			TextView info = (TextView)findViewById(R.id.errMsg);
			info.setText(R.string.not_connect);
		}
	}// END onCreate(Bundle)
	
	public Handler getHandler()
	{
		return this.handler;
	}//END getHandler()
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		// 行为处理
		Handler handler = new Handler() {
			// Runs on the main thread. Codes: 1 article loaded, 2 no content, 4 uncollected, 5
			// collected, 6 comment count carried in arg1.
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1://获取资讯正文信息
						news_title.setText(title);
						//资讯信息模块显示的是资讯发布时间和资讯发布源
						news_source.setText(modtime +"　　" + source);
						news_content.setMovementMethod(LinkMovementMethod.getInstance()); 
						// For each img tag, Html.fromHtml calls MyImageGetter.getDrawable, which
						// returns a cached image or a placeholder that is filled in later.
						news_content.setText(Html.fromHtml(content,new MyImageGetter(NewsActivity.this,news_content), null)); 
						
						//隐藏加载进度条
						scrollView.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);
						if ( videourl == null || "".equals(videourl) )//资讯不含视频
						{
							player_video.setVisibility(View.GONE);
						}
						else//资讯含有视频
						{
							player_video.setVisibility(View.VISIBLE);

							if (imgurl != null && !"".equals(imgurl) ) {
								ImgUrlHolder viewHolder = new ImgUrlHolder();
								viewHolder.m_videoimage = video_image;

								// Slot 0 holds a thumbnail only after an earlier download in this
								// activity instance; otherwise the task fetches it.
								Bitmap bitmap = getImage(0);
								if (bitmap != null) {
									viewHolder.m_videoimage.setImageDrawable(combineBitmap(bitmap));
								} else {
									ImgUrlLoadTask imgUrlLoadTask = new ImgUrlLoadTask();
									// The argument order (holder, url, position) must match the
									// casts in ImgUrlLoadTask.doInBackground.
									imgUrlLoadTask.execute(viewHolder, imgurl, 0);
								}
							}

							player_video.setOnClickListener(mGoPlay);
						}
						if ( collect == null || "".equals(collect))
						{
						}
						else if ( "1".equals(collect) )//资讯已被收藏
						{
							iv_fav.setImageResource(R.drawable.icon_collect_already);
							isCollect = true;
						}
						else//资讯尚未被收藏
						{
							iv_fav.setImageResource(R.drawable.icon_collect_active);
						}
						layout_collect.setVisibility(View.VISIBLE);
						if ( iscomment == null || "".equals(iscomment))
						{
						}
						else if ( "1".equals(iscomment) )//资讯已开通评论通道，评论数据随后获取
						{
							iv_comment.setBackgroundResource(R.drawable.icon_comment_active);
							layout_comment.setVisibility(View.VISIBLE);
							// A second thread fetches the comment count and returns it through
							// message 6 so that the TextView is updated on the main thread.
							new Thread(){
								public void run() {
									JsonHttp jsonHttp = new JsonHttp();
									String result = jsonHttp.GetCommentCount("GetCommentCount", newsId);
									String record = "";
									if ( result != null && !"".equals(result) ) 
									{
										try {
											JSONObject jResult = new JSONObject(result);
											int ret = jResult.getInt("ret");
											if ( 1 == ret ){
												JSONObject data = new JSONObject(jResult.getString("data"));
												record = data.getString("record");
												Message msg = new Message();
												msg.what = 6;
												// The server's "record" string is parsed to an int
												// and carried in arg1; case 6 turns it back into
												// text.
												msg.arg1 = Integer.parseInt(record);
												getHandler().sendMessage(msg);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}										
								}	
							}.start();
						}
						break;
					case 2://没有获得资讯正文数据
						// The whole content view is then replaced by the error layout, so the
						// article views are no longer shown.
						scrollView.setVisibility(View.GONE);
						loading.setVisibility(View.GONE);
						setContentView(R.layout.layout_error);
						TextView info = (TextView)findViewById(R.id.errMsg);
						info.setText(R.string.no_content);
						break;
					case 4://取消收藏成功
						iv_fav.setImageResource(R.drawable.icon_collect_active);
						isCollect = false;
						break;
					case 5://收藏成功
						iv_fav.setImageResource(R.drawable.icon_collect_already);
						isCollect = true;
						break;
					case 6:
						tv_comment_count.setText(Integer.toString(msg.arg1));
						break;
					default:
						break;
				}
			}
		};
		return handler;
	}//END createHandler()

	/**
	 * Only index 0 exists, because the array has one slot for the single video thumbnail.
	 */
	private Bitmap getImage(int position)
	{
		return m_caches[position];
	}

	/**
	 * Overlays the ic_player image on the thumbnail through Utils.combineBitmap and wraps the
	 * result for the ImageView.
	 */
	private Drawable combineBitmap(Bitmap bitmap) {
		Resources res = getResources();
		InputStream is = res.openRawResource(R.drawable.ic_player);
		BitmapDrawable bmpDraw = new BitmapDrawable(res,is);
		Bitmap ic_player = bmpDraw.getBitmap();

		return new BitmapDrawable(res, Utils.combineBitmap(bitmap, ic_player));
	}

	private class ImgUrlHolder {
		ImageView m_videoimage;
	}

	/**
	 * The download runs in doInBackground; the view is updated and the bitmap cached in
	 * onPostExecute on the main thread.
	 */
	class ImgUrlLoadTask extends AsyncTask<Object, Void, Bitmap> {
		ImgUrlHolder mHolder;

		int position;

		@Override
		protected Bitmap doInBackground(Object... params) {
			if (isCancelled()) {
				return null;
			}
			mHolder = (ImgUrlHolder) params[0];
			String url = (String) params[1];
			// Keeps the slot index for onPostExecute, which stores the bitmap under that same
			// position.
			position = (Integer) params[2];
			Bitmap bitmap = null;

			/* 判断网络状况 */
			isConnection = cd.isConnectingToInternet();

			if (isConnection) {
				// When offline the bitmap stays null, so onPostExecute changes nothing and nothing
				// is cached.
				bitmap = Utils.getHttpBitmap(url,false);
			}

			return bitmap;
		}

		private void cacheImage(int position, Bitmap bitmap)
		{
			m_caches[position] = bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed download leaves the image view and m_caches untouched, so a later case-1
			// render tries again.
			if (bitmap != null) {
				mHolder.m_videoimage.setImageDrawable(combineBitmap(bitmap));
				cacheImage(position, bitmap);
			}
		}
	}

	/**
	 * 开始获取页面显示数据
	 */
	private void bindData()
	{
		new Thread(new Runnable(){
			@Override
			public void run() {
				Intent intent = getIntent();
				newsId = intent.getIntExtra("newsId", 0);
				// A missing or non-positive id skips the request and shows the no-content error
				// through message 2.
				if ( newsId > 0 )
				{
					SharedPreferences preference = getSharedPreferences("User" , MODE_PRIVATE);
					Map<String, Object> map = (Map<String, Object>) preference.getAll();
					String userid = (String) map.get("userid");
					
					JsonHttp jsonHttp = new JsonHttp();
					String result;
					//如果已经登录，则采用含有收藏信息的接口
					if ( userid != null && !"".equals(userid) )
					{
						result = jsonHttp.GetNewsDetailWithCollect("GetNewsDetailWithCollect" , newsId , Integer.parseInt(userid));
					}
					else
					{
						result = jsonHttp.GetNewsDetail("GetNewsDetail" , newsId);
					}
					JSONObject jResult;
					try {
						jResult = new JSONObject(result);
						int ret = jResult.getInt("ret");
						if ( ret == 1 )//成功获取正文信息
						{
							JSONObject data = jResult.getJSONObject("data");

							// Each getString throws JSONException if its key is missing; the catch
							// below then shows the no-content error through message 2.
							title = data.getString("title");
							source = data.getString("source");
							modtime = data.getString("modtime");
							content = data.getString("content");

							content = outHtml(content);
							collect = data.getString("collect");
							videourl = data.getString("videourl");
							iscomment = data.getString("iscomment");
							imgurl = data.getString("imgurl");
							
						
							//休息1秒
							try
							{
								// Delays message 1 by one second after a successful parse, so the
								// loading layout stays visible at least that long.
								Thread.sleep(1000);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
							Message msg = new Message();
							msg.what = 1;
							getHandler().sendMessage(msg);
						}
						else//没有正文数据，或返回值无法识别
						{
							Message msg = new Message();
							msg.what = 2;
							getHandler().sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						getHandler().sendEmptyMessage(2);//返回数据无法解析，显示为没有正文数据
					}
				}
				else
				{
					Message msg = new Message();
					msg.what = 2;
					getHandler().sendMessage(msg);
				}
			}
		}).start();
	}
	
	private static String outHtml(String str) {
		// Only the two escapes &lt; and &gt; are turned back into angle brackets, so the result
		// can be parsed by Html.fromHtml; other entities pass through unchanged.
		if (str.length() > 0) {
			// For example "&lt;p&gt;hi&lt;/p&gt;" becomes "<p>hi</p>".
			str = str.replace("&lt;", "<"); // html代码输出处理
			str = str.replace("&gt;", ">");
		}
		return str;
	}

	private void showShare()
	{
		// The SDK is initialised on each share, before the OnekeyShare is configured and shown.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// The share text and links embed newsId and title as they are when the button is pressed.
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(title);
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl("http://portal.example");
		// text是分享文本，所有平台都需要这个字段
		oks.setText("//" + title +"http://portal.example/appnews.aspx?newsid=" + newsId);
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath(getString(R.drawable.ic_launcher));
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://portal.example/appnews.aspx?newsid=" + newsId);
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
	 * 开始播放视频
	 */
	private void popPlay()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse( videourl );
		// The video URL is passed as-is with the video/mp4 MIME type, so an external player app
		// handles playback.
		intent.setDataAndType(uri , "video/mp4");
		this.startActivity(intent);
	}
	
	/**
	 * 提示网络告警
	 */
	public void playAlert()
	{
		// Only the positive button plays the video; the negative button just closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle("提示信息")
		.setMessage("由于视频文件较大，建议在WiFi网络环境下播放；是否继续播放？")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("继续播放",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						popPlay();
					}
				})
		.setNegativeButton("取消播放",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).show();
	}//END playAlert()

	/**
	 * A one-slot handoff: flag true means empty. setDrawable waits while the slot is full, then
	 * fills it; getDrawable waits while it is empty, then empties it. Each side calls notify to
	 * wake the other.
	 */
	class TextViewInfo {
		private boolean	flag = true;
		private Drawable drawable = null;
		public synchronized void setDrawable(Drawable drawable){
			// A waiting setter resumes after a getter has taken the previous drawable and called
			// notify.
			if(!flag) {
				try{
					super.wait();
				}catch(Exception e){}
			}
			this.drawable = drawable;
			flag = false;
			super.notify();
		}
		public synchronized Drawable getDrawable() {
			if(flag) {
				try{
					super.wait();
				}catch(Exception e){}
			}
			// The slot is marked empty before returning, so the next setDrawable can proceed.
			flag = true;
			super.notify();
			return drawable;
		}
		public boolean getFlag() {
			return flag;
		}
		public void setFlag(boolean flag) {
			this.flag = flag;
		}
	}
	
	/**
	 * Opens the URL stream and passes the decoded drawable to the given TextViewInfo; on any
	 * exception it only prints the stack trace.
	 */
	class DownLoadImg implements Runnable {
		private URL url = null;
		private TextViewInfo textViewInfo;
		public DownLoadImg(URL url, TextViewInfo textViewInfo){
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
	 * Resolves img sources for Html.fromHtml, first from a file cache in the app's files directory
	 * and otherwise through a placeholder that is filled after download.
	 */
	public class MyImageGetter implements Html.ImageGetter {
	      
	    private Context context;
	    private TextView tv;
	  
	    public MyImageGetter(Context context,TextView tv) {
	        this.context = context;
	        this.tv = tv;
	    }
	  
	    public Drawable getDrawable(String source) {
	        Drawable drawable;  
	        String outFile = source.replace("/", "z");//生成的文件值  
                  
            String[] s = source.split("\\.");//扩展名  
            String extName = s[s.length-1];  
              
            String outSource = context.getFilesDir() + "/" + outFile + "." + extName;  
            File f = new File(outSource);  
              
            //根据描述创建Drawable对象  
            // A kept file that does not decode (e.g. cut short by an interrupted download) is
            // fetched again below.
            if(f.exists() && (drawable = Drawable.createFromPath(outSource)) != null)  
            {  
                //根据实际要显示的宽高设置图片边框  
                int w = screenWidth - 16;
                // Keeps the aspect ratio. For example, on a 1080-pixel screen w is 1064, so a
                // 400x300 image gets h = 300/400*1064 = 798.
                int h = (int)((float)drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth() * w);
                drawable.setBounds(0, 0,w , h);  
            }  
            else  
            {  
                // The placeholder is returned at once; ImageAsync writes the file to outSource and
                // then swaps the real image into the same placeholder.
                Resources res = context.getResources();  
  
                //链接网络时默认显示的地图  
                URLDrawable urlDrawable = new URLDrawable(res.getDrawable(R.drawable.ic_thumb));  
                //获取网络图片  
                new ImageAsync(urlDrawable).execute(outSource, source);  
                  
                //暂时的显示默认的小地图  
                drawable = urlDrawable;  
  
            }  
          
	        return drawable;
	    }  
	  
	    /** 
	     *  
	     * 功能描述 ：由网上获取图片 
	     * 
	     */  
	    private class ImageAsync extends AsyncTask<String, Integer, Drawable> {  
	  
	        /**
	         * The placeholder already handed to the TextView; onPostExecute replaces its inner
	         * image.
	         */
	        private URLDrawable drawable;  
	  
	        public ImageAsync(URLDrawable drawable)  
	        {  
	            this.drawable = drawable;  
	        }  
	  
	        /**
	         * params[0] is the cache file path and params[1] is the image URL; the whole response
	         * is buffered in memory before it is written to the file.
	         */
	        protected Drawable doInBackground(String... params)  
	        {   
	            //参数  
	            String outSource = params[0];  
	            String param = params[1];  
	  
	            //容错次数  
	            int times = 0;  
	            //网络输入流  
	            InputStream is = null;  
	              
	            try  
	            {  
	                //网络链接地址  
	                HttpGet get = new HttpGet(param);  
	                HttpClient client = new DefaultHttpClient();  
	                HttpResponse response = client.execute(get);  
	  
	                BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(response.getEntity());  
	                is = bufferedHttpEntity.getContent();  
	            }  
	            catch (Exception e)  
	            {   
	                if(times != 0){  
	                    try  
	                    {  
	                        is.close();  
	                    }  
	                    catch (Exception e2)  
	                    {  
	                    }  
	                }  
	            }  
	  
	            if (is == null)  
	            {  
	                // On a failed download null comes back, and onPostExecute keeps the placeholder.
	                return null;  
	            }   
	            else  
	            {  
	                try  
	                {  
	                    File f = new File(outSource);  
                          
                        // Creates the parent directories if needed before the file is created.
                        String outAll = f.getParent();//目录值  
  
                        File fAll = new File(outAll);  
                        if(!fAll.exists())  
                            fAll.mkdirs();  
                          
                        f.createNewFile();//创建文件  
                        FileOutputStream fileout = new FileOutputStream(f);//输出流  
                        // Copies the buffered response into the file in chunks of up to 4096
                        // bytes.
                        byte[] buffer=new byte[4096];//  步长  
                        int len;
                        while((len = is.read(buffer))!=-1){  
                            fileout.write(buffer, 0, len);  
                        }  
                          
                        fileout.flush();  
                        fileout.close();
                        // Decodes the file just written; a file that does not decode yields null
                        // and the placeholder stays.
                        return Drawable.createFromPath(outSource);  
	                }  
	                catch (Exception e)  
	                {  
	                    return null;//文件写入失败，保留默认图片  
	                }  
	            }  
	        }  
	  
	        protected void onPostExecute(Drawable result)  
	        {  
	            super.onPostExecute(result);  
	  
	            //设置图片显示  
	            if(result != null)  
	            {  
	                // Setting the same text again makes the TextView lay out once more, so the new
	                // image and its bounds are shown.
	                drawable.setDrawable(result);  
	                tv.setText(tv.getText());  
	            }  
	        }  
	    }  
	  
	    /** 
	     *  
	     * 功能描述 ：自定义下载网络图片时默认显示的图片 
	     * 
	     */  
	    public class URLDrawable extends BitmapDrawable   
	    {  
	        /**
	         * The image actually drawn; it starts as the ic_thumb placeholder and is replaced once
	         * the download finishes.
	         */
	        private Drawable drawable;   
	        
	        @SuppressWarnings("deprecation")  
	        public URLDrawable(Drawable defaultDraw)  
	        {  
	            setDrawable(defaultDraw);  
	        }  
	  
	        private void setDrawable(Drawable nDrawable)  
	        {  
	            this.drawable = nDrawable;  
	  
	            //设置显示的边框  
	            int w = screenWidth - 16;
                int h = (int)((float)drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth() * w);
                drawable.setBounds(0, 0,w , h);
	            // The outer bounds are set as well because the TextView reserves space by this
	            // wrapper's bounds, not the inner drawable's.
	            this.setBounds(0, 0, w, h);  
	        }  
	  
	        @Override  
	        public void draw(Canvas canvas)  
	        {  
	            // Drawing is delegated, so swapping the inner drawable changes what appears
	            // without replacing the span.
	            drawable.draw(canvas);  
	        }  
	    }  
	}
	
	/**
	 * 取得手机屏幕宽度
	 */
	private void getScreenWidth()
	{
		Point size = new Point();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(size);
		// Width in pixels of the default display, read once in onCreate before any image is sized.
		this.screenWidth = size.x;
	}

}//END Class
