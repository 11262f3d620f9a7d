/*
 * Lets the user write a clue, attach pictures and upload both to a server, keeping an unsent draft
 * between visits. onCreate checks connectivity, binds the views and restores any saved draft; the
 * picture picker returns a JSON array of file paths in imgresult. Message 2 on the main-thread
 * handler turns those paths into thumbnail cells. Submitting reads each file into memory and hands
 * the bytes, file names, form fields and handler to the upload helper on a worker thread; handler
 * cases 0 and 1 then report failure or success. onDestroy writes the text and paths back to
 * preferences unless the upload succeeded.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.common.Configs;
import com.qz828.common.NetworkDetector;
import com.qz828.common.UploadUtil;
import com.qz828.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class XstgActivity extends Activity {
	private LinearLayout activity_baoliao;
	private Bitmap picBitmap;
	private EditText et_xstg_content;
	private HorizontalScrollView pic_scroll;
	private ImageView add_pic;
	private LinearLayout pic_layout;
	private LayoutInflater inflater;
	private View view;
	private TextView tv_submit;
	private Button btn_pic;
	private ProgressDialog MyDialog;
	private int screenHeight;
	private Handler handler;
	private NetworkDetector cd;
	private Boolean isConnection = false;
	
	// 图片数据集
	private ArrayList<byte[]> byteContentList = new ArrayList<byte[]>();
	// 文件名称数据集
	private ArrayList<String> fileNameList = new ArrayList<String>();
	// 图片路径
	private String imgresult;
	// 后退按钮
	private Button btn_back;
	// shareperence
	private SharedPreferences preference;
	// 上传成功判断标记
	private boolean isSuccess = false;
	
	/**
	 * Keyed by each thumbnail's close icon, so a close click can find its cell and path; cleared
	 * and refilled whenever message 2 rebuilds the strip.
	 */
	private Map<ImageView, BaoliaoImage> imageMap = new HashMap<ImageView, BaoliaoImage>();
	
	/**
	 * Views are bound only when a connection is found; otherwise et_xstg_content stays null, which
	 * onDestroy uses to skip saving.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.layout_xstg, null);
		setContentView(view);
		
		cd = new NetworkDetector(this);
		isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			getScreenHeight();
			et_xstg_content = (EditText) findViewById(R.id.et_xstg_content);
			btn_pic = (Button) findViewById(R.id.btn_pic);
			// The handler must exist before the draft restore below sends it message 2.
			handler = createHandler();
			MyDialog = new ProgressDialog(this);
			MyDialog.setMessage("正在上传线索信息，请稍候...");
			MyDialog.setIndeterminate(true);
			MyDialog.setCancelable(false);
			btn_pic.setOnClickListener(mUploadPic);
			
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setOnClickListener(mGoBack);
			tv_submit = (TextView) findViewById(R.id.tv_submit);
			add_pic = (ImageView) findViewById(R.id.add_pic);
			add_pic.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (imgresult != null && !"".equals(imgresult)) {
						intent.putExtra("imgpaths", imgresult);
					}
					intent.putExtra("type", "1");
					intent.setClass(XstgActivity.this, PicSelectActivity.class);
					startActivityForResult(intent, 0);
				}
			});
			pic_layout = (LinearLayout) findViewById(R.id.pic_layout);
			et_xstg_content.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						pic_scroll.setVisibility(View.GONE);
					}
				}
			});
			et_xstg_content.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pic_scroll.setVisibility(View.GONE);
				}
			});
			// The listeners above read pic_scroll only when fired, so assigning it here is early
			// enough; init needs it and screenHeight.
			pic_scroll = (HorizontalScrollView) findViewById(R.id.pic_scroll);
			init();
			tv_submit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String url = Configs.CLUE_URL;
					// Disabled against double submits; re-enabled by handler case 0 or when the
					// text is empty.
					v.setEnabled(false);
					Map<String, ?> userMap = preference.getAll();
					String userid = (String) userMap.get("userid");
					String nick = (String) userMap.get("nick");
					String mobile = (String) userMap.get("Phone");
					final String policeId = getIntent().getStringExtra("policeId");
					final Map<String, String> map = new HashMap<String, String>();
					if (et_xstg_content.getText().toString() != null && !"".equals(et_xstg_content.getText().toString())) {
						map.put("Content", et_xstg_content.getText().toString());
						// Without a stored userid only the content is sent, with no user, police,
						// nick or mobile fields.
						if (userid != null && !"".equals(userid)) {
							map.put("UserId", userid);
							map.put("PoliceId", policeId);
							map.put("Nick", nick);
							map.put("Mobile", mobile);
						}
						// 重新提交时不重复上传上次读取的图片
						byteContentList.clear();
						fileNameList.clear();
						// Each path's file is read whole into a byte array and its name added at
						// the same index, keeping both lists aligned. A bad JSON string or
						// unreadable file ends the loop quietly; files read before it are still
						// sent.
						if (imgresult != null && !"".equals(imgresult)) {
							try {
								JSONArray jsonArray = new JSONArray(imgresult);
								for(int i=0;i<jsonArray.length();i++){
									File file =new File(jsonArray.getString(i));
							        FileInputStream fin = new FileInputStream(file);
							        int length = fin.available();
							         byte [] buffer = new byte[length];
							         fin.read(buffer);   
							         byteContentList.add(buffer);
							        fileNameList.add(file.getName());
							        fin.close(); 
								}
							} catch (JSONException e) {
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
							}
						}
						// The same handler as the field, passed to the upload helper so results
						// come back on the main thread.
						final Handler tmpHandler = getHandler();
						MyDialog.show();
						// The upload runs off the main thread; the dialog is non-cancelable, so
						// the screen waits for a handler message.
						new Thread() {
							@Override
							public void run() {
								try {
									UploadUtil.getInstance().toUploadManyFile(
											byteContentList, "image",
											fileNameList, url, map, tmpHandler);
								} catch (ParserConfigurationException e) {
									e.printStackTrace();
									// Parser errors are reported through case 0, like a network
									// failure.
									tmpHandler.sendEmptyMessage(0);
								} catch (SAXException e) {
									e.printStackTrace();
									tmpHandler.sendEmptyMessage(0);
								}
							}
						}.start();
						
					} else {
						Toast.makeText(getApplicationContext(), 
								"请输入内容。", Toast.LENGTH_SHORT).show();
						v.setEnabled(true);
					}
				}
			});
			preference = getSharedPreferences("User", MODE_PRIVATE);
			JSONObject baoliaoContent = null;
			Map<String, ?> userMap = preference.getAll();
			// Draft JSON with optional "content" and "imgpaths" keys, written by onDestroy.
			String baoliaoContentStr = (String) userMap.get("xstgcontent");
			if (baoliaoContentStr != null && !"".equals(baoliaoContentStr)) {
				try {
					baoliaoContent = new JSONObject(baoliaoContentStr);
					if (baoliaoContent.has("content")) {
						String content = baoliaoContent.getString("content");
						et_xstg_content.setText(content);
					}
					// 图片路径
					if (baoliaoContent.has("imgpaths")) {
						imgresult = baoliaoContent.getString("imgpaths");
						// Thumbnails are built by posting message 2, so they are made on the main
						// loop after onCreate returns.
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
					preference.edit().remove("xstgcontent");
				} catch (JSONException e) {
				}
				
			}
		} else {
			Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Message codes: 0 upload failed, 1 upload succeeded, 2 rebuild the thumbnail strip from
	 * imgresult, 3 scroll the strip to its right end.
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				case 0:
					Toast.makeText(getApplicationContext(), "上传线索失败，请检查您的网络状况。", Toast.LENGTH_SHORT).show();
					// hide rather than dismiss keeps the dialog for the next submit.
					MyDialog.hide();
					tv_submit.setEnabled(true);
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "上传线索成功", Toast.LENGTH_SHORT).show();
					MyDialog.dismiss();
					// Set before finish so onDestroy removes the draft instead of saving it.
					isSuccess = true;
					finish();
					break;
				// The strip is rebuilt from scratch each time, so a new picker result replaces the
				// old cells and map entries.
				case 2:
					if (imgresult != null && !"".equals(imgresult)) {
						try {
							JSONArray jsonArray = new JSONArray(imgresult);
							pic_layout.removeAllViews();
							imageMap.clear();
							for(int i=0;i<jsonArray.length();i++){
								final View baoliaoimage = inflater.inflate(R.layout.picselect_image, null);
								// Sizes scale with screen height; at 1000 px a cell is 160×150,
								// the image 120×150, side padding 20 and the close icon 37×37.
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenHeight*4/25, screenHeight*3/20);
								baoliaoimage.setLayoutParams(lp);
								RelativeLayout rl = (RelativeLayout) baoliaoimage.findViewById(R.id.baoliao_image);
								RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenHeight*4/25, screenHeight*3/20);
								rl.setLayoutParams(rlp);
								rl.setPadding(screenHeight*1/50, 0, screenHeight*1/50, 0);
								String path = jsonArray.getString(i);
								// The bitmap is decoded at the image view's size rather than full
								// resolution.
								Bitmap bitmap = Utils.convertToBitmap(path, screenHeight*3/25, screenHeight*3/20);
								ImageView imageView = (ImageView) baoliaoimage.findViewById(R.id.iv_image);
								imageView.setImageBitmap(bitmap);
								RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(screenHeight*3/25, screenHeight*3/20);
								imageView.setLayoutParams(rlp1);
								ImageView closeView = (ImageView) baoliaoimage.findViewById(R.id.iv_close);
								RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(screenHeight*1/27, screenHeight*1/27);
								// Pins the close icon to the right edge of the cell.
								rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								closeView.setLayoutParams(rlp2);
								closeView.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// The clicked close icon is the map key, giving the whole
										// cell to remove.
										pic_layout.removeView(imageMap.get(v).getImage());
										JSONArray jsonArray = new JSONArray();
										imageMap.remove(v);
										// imgresult is rebuilt from the remaining entries in
										// HashMap order, which need not match the on-screen order.
										for(Entry<ImageView,BaoliaoImage> entry:imageMap.entrySet()) {
											jsonArray.put(imageMap.get(entry.getKey()).getPath());
										}
										imgresult = jsonArray.toString();
									}
								});
								pic_layout.addView(baoliaoimage);
								BaoliaoImage baoliaoImage = new BaoliaoImage();
								baoliaoImage.setImage(baoliaoimage);
								baoliaoImage.setPath(jsonArray.getString(i));
								imageMap.put(closeView, baoliaoImage);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Message 3 is posted rather than scrolling here, so the scroll runs after
						// this message, once the new cells are queued for layout.
						pic_scroll.setVisibility(View.VISIBLE);
						Message message = new Message();
						message.what = 3;
						XstgActivity.this.handler.sendMessage(message);
					}
					break;
					case 3:
						pic_scroll.fullScroll(View.FOCUS_RIGHT);
					
				}
			};
		};
		return handler;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * requestCode is not checked; every OK result with data is taken as a picker result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, and results without data, keep the current selection.
		if (resultCode == RESULT_OK && data != null) {
			// The returned array replaces the whole selection, then message 2 redraws the strip.
			imgresult = data.getExtras().getString("imgpaths");
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}
	private OnClickListener mGoBack = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * With no pictures yet the picker opens; otherwise the keyboard is hidden and the existing
	 * strip is shown.
	 */
	private OnClickListener mUploadPic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (imgresult == null || "".equals(imgresult)) {
					Intent intent = new Intent();
					intent.putExtra("imgpaths", imgresult);
					intent.putExtra("type", "1");
					intent.setClass(XstgActivity.this, PicSelectActivity.class);
					startActivityForResult(intent, 0);
				} else {
					// peekDecorView returns null if the window has no decor yet; hiding the
					// keyboard is then skipped.
					View decorView = getWindow().peekDecorView();
					if(null != decorView){
			            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			            inputmanger.hideSoftInputFromWindow(decorView.getWindowToken(),0);
			        }
					pic_scroll.setVisibility(View.VISIBLE);
				}
			} catch (ActivityNotFoundException ex){
				
			}
		}
		
	};
	
	
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1 and returns all bytes; both
	 * streams are closed only when no exception occurs, and exceptions pass to the caller.
	 */
	public static byte [] readStream(InputStream inStream) throws Exception{  
        byte[] buffer = new byte[1024];  
        int len = -1;  
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
        while( (len=inStream.read(buffer)) != -1){  
            outStream.write(buffer, 0, len);  
        }  
        byte[] data = outStream.toByteArray();  
        outStream.close();  
        inStream.close();  
        return data;  
    }
	/**
	 * Stores the display height in pixels; every size in init and the thumbnail strip scales from
	 * it.
	 */
	private void getScreenHeight() {
		Point size = new Point();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// 获取屏幕的高度
		display.getSize(size);
		screenHeight = size.y;
	}
	private void init() {
		// At 1000 px height the strip is 250 tall and the add button 120×150 with side margins of
		// 28 (9000/320, truncated).
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (screenHeight*1/4));
		pic_scroll.setLayoutParams(lp);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((screenHeight*3/25), (screenHeight*3/20));
		lp1.setMargins(screenHeight*9/320, 0, screenHeight*9/320, 0);
		add_pic.setLayoutParams(lp1);
		
	}
	
	/**
	 * Pairs a thumbnail cell with the file path it shows, so close clicks can drop both.
	 */
	private class BaoliaoImage{
		
		private View image;
		private String path;
		
		public View getImage() {
			return image;
		}
		public void setImage(View image) {
			this.image = image;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		
	}
	
	/**
	 * Runs on every exit; saves the draft unless the upload succeeded.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 无网络时界面未初始化，无需保存
		if (et_xstg_content == null) {
			return;
		}
		JSONObject baoliaoContent = new JSONObject();
		try {
			SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
			Editor editor = preference.edit();
			if (isSuccess) {
				editor.remove("xstgcontent");
				editor.commit();
			} else {
				if (et_xstg_content.getText().toString() != null && !"".equals(et_xstg_content.getText().toString())) {
					baoliaoContent.put("content", et_xstg_content.getText().toString());
				}
				if (imgresult != null && !"".equals(imgresult)) {
					baoliaoContent.put("imgpaths", imgresult);
				}
				// With empty text and no pictures this stores "{}", which onCreate parses but
				// finds no keys in.
				editor.putString("xstgcontent", baoliaoContent.toString());
				editor.commit();
				finish();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
