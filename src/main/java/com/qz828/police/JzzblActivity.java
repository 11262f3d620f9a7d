/*
 * Shows a form with name, phone, address and memo fields plus three photo slots (ID front, ID back
 * and a list of proof images), and uploads it all to Configs.RESIDENCY_URL with the stored user's
 * id and nick. Image paths come back from PicSelectActivity through onActivityResult into
 * idcardurl, idcard2url and provelist (a JSON array string). Each change posts a message to the
 * main-thread handler, which rebuilds that slot's thumbnails. Submit reads the chosen files into
 * UploadModel entries and runs UploadUtil on a background thread, and the handler's codes 0 and 1
 * report failure and success back on the UI thread. Unless the upload succeeded, onDestroy saves
 * the form as a JSON draft under "jzzblcontent" in the "User" preferences, and onCreate restores
 * it by posting the same handler messages so the thumbnails reappear.
 */
package com.qz828.police;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.WindowManager;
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
import com.qz828.model.BufferModel;
import com.qz828.model.UploadModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * The activity is only wired up when a network connection exists at creation. Otherwise it
 * finishes at once and most fields stay null, which onDestroy detects through et_jzzbl_name.
 */
public class JzzblActivity extends Activity{
	private View view;
	private LayoutInflater inflater;
	private NetworkDetector cd;
	/**
	 * Assigned only once, in onCreate, so a connection lost later is not noticed here.
	 */
	private Boolean isConnection = false;
	private EditText et_jzzbl_name;				//姓名
	private EditText et_phone;						//手机
	private EditText et_address;					//地址
	private EditText et_memo;					//备注
	private ImageView add_idcard;				//身份证正面
	private ImageView add_idcard2;			//身份证反面
	private ImageView add_prove;				//证明文件
	private ArrayList<byte[]> byteContentList = new ArrayList<byte[]>();
	private ArrayList<String> fileNameList = new ArrayList<String>();		
	private Handler handler;
	private ProgressDialog MyDialog;
	private int screenHeight;
	private LinearLayout idcard_layout;
	private LinearLayout prove_layout;
	private LinearLayout idcard2_layout;
	private Button btn_back;
	private TextView tv_submit;
	/**
	 * Absolute path of the chosen front ID image. A close click sets it to "" rather than null,
	 * and every check in this class treats null and "" alike as no image.
	 */
	private String idcardurl;
	private String idcard2url;
	/**
	 * JSON array string of proof image paths, for example ["/a.jpg","/b.jpg"]. It is parsed again
	 * on every redraw and on submit, and rewritten by each proof close button.
	 */
	private String provelist;
	/**
	 * Set only by handler code 1. It tells onDestroy to delete the draft instead of saving it.
	 */
	private boolean isSuccess = false;
	private SharedPreferences preference;
	/**
	 * Filled on the UI thread during submit, before the upload thread starts, and then read by
	 * that thread.
	 */
	private ArrayList<UploadModel> uploadList = new ArrayList<UploadModel>();			//上传list
	private HorizontalScrollView prove_scroll;					//证件滚动条
	private HorizontalScrollView idcard_scroll;					//身份证正面滚动条
	private HorizontalScrollView idcard2_scroll;				//身份证反面滚动条
	//设置返回
	private OnClickListener mGoBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private Bitmap picBitmap;
	/**
	 * Maps each proof thumbnail's close button to its view and path. A close click uses it to find
	 * the view to remove and to rebuild provelist from the remaining entries. It is cleared and
	 * refilled on every code-2 redraw.
	 */
	private Map<ImageView,BaoliaoImage> imageMap = new HashMap<ImageView,BaoliaoImage>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = this.getLayoutInflater();
		view = inflater.inflate(R.layout.layout_jzzbl, null);  
		this.setContentView(view);
		this.cd = new NetworkDetector(this);
		this.isConnection = cd.isConnectingToInternet();
		if (isConnection) {
			// Must run before any sizing and before the handler can redraw thumbnails, because
			// both scale from screenHeight.
			this.getScreenHeight();
			this.et_jzzbl_name = (EditText) this.findViewById(R.id.et_jzzbl_name);
			this.et_phone = (EditText) this.findViewById(R.id.et_phone);
			this.et_address = (EditText) this.findViewById(R.id.et_address);
			this.et_memo = (EditText) this.findViewById(R.id.et_memo);
			// The add buttons are sized from screen height. On a 1920 px screen this gives
			// 1920*3/25 = 230 wide and 1920*3/20 = 288 tall; multiplying before dividing keeps
			// integer division from rounding the fraction to zero. One params object is shared by
			// all three buttons.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(screenHeight * 3/25, screenHeight * 3/20);
			this.add_idcard = (ImageView) this.findViewById(R.id.add_idcard);
			this.add_idcard.setLayoutParams(llp);
			this.add_idcard2 = (ImageView) this.findViewById(R.id.add_idcard2);
			this.add_idcard2.setLayoutParams(llp);
			this.add_prove = (ImageView) this.findViewById(R.id.add_prove);
			this.add_prove.setLayoutParams(llp);
			// Created on the UI thread, so its messages run on the main looper. It must exist
			// before the draft restore below posts messages to it.
			this.handler = this.createHandler();
			MyDialog = new ProgressDialog(this);
			MyDialog.setMessage("正在上传申请信息，请稍候...");
			MyDialog.setIndeterminate(true);
			MyDialog.setCancelable(false);
			this.btn_back = (Button) this.findViewById(R.id.btn_back);
			this.btn_back.setOnClickListener(this.mGoBack);
			this.tv_submit = (TextView) this.findViewById(R.id.tv_submit);
			add_idcard.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// All three slots use request code 0 and differ only in the "type" extra.
					// onActivityResult therefore tells the results apart by which extra key comes
					// back.
					if (idcardurl != null && !"".equals(idcardurl)) {
						intent.putExtra("idcardurl", idcardurl);
					}
					intent.putExtra("type", "2");
					intent.setClass(JzzblActivity.this, PicSelectActivity.class);     
			        //使用startActivityForResult去调用另一个Activity    
					JzzblActivity.this.startActivityForResult(intent, 0);
				}
			});
			add_idcard2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (idcard2url != null && !"".equals(idcard2url)) {
						intent.putExtra("idcard2url", idcard2url);
					}
					intent.putExtra("type", "3");
					intent.setClass(JzzblActivity.this, PicSelectActivity.class);     
			        //使用startActivityForResult去调用另一个Activity    
					JzzblActivity.this.startActivityForResult(intent, 0);
				}
			});
			add_prove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (provelist != null && !"".equals(provelist)) {
						intent.putExtra("provelist", provelist);
					}
					intent.putExtra("type", "4");
					intent.setClass(JzzblActivity.this, PicSelectActivity.class);     
			        //使用startActivityForResult去调用另一个Activity    
					JzzblActivity.this.startActivityForResult(intent, 0);
				}
			});
			this.idcard_layout = (LinearLayout) this.findViewById(R.id.idcard_layout);
			this.idcard2_layout = (LinearLayout) this.findViewById(R.id.idcard2_layout);
			this.prove_layout = (LinearLayout) this.findViewById(R.id.prove_layout);
			this.prove_scroll = (HorizontalScrollView) this.findViewById(R.id.prove_scroll);
			this.idcard_scroll = (HorizontalScrollView) this.findViewById(R.id.idcard_scroll);
			this.idcard2_scroll = (HorizontalScrollView) this.findViewById(R.id.idcard2_scroll);
			this.tv_submit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the button blocks a second submit while one is running. It is
					// re-enabled on every validation failure and by handler code 0, and on success
					// the activity finishes.
					v.setEnabled(false);
					// preference is assigned further down in onCreate, but this listener only runs
					// on a click, after onCreate has finished.
					Map<String,?> userMap = preference.getAll();
					final String userid = (String) userMap.get("userid");
					final String nick = (String) userMap.get("nick");
					Intent intent = JzzblActivity.this.getIntent();
					final String policeId = intent.getStringExtra("policeId");
					final Map<String,String> map = new HashMap<String,String>();
					// Name, phone and address are required and are checked in that order. The
					// first empty one shows a toast and stops the submit; for example, a blank
					// phone stops the submit before address is checked.
					if (et_jzzbl_name.getText().toString() != null && !"".equals(et_jzzbl_name.getText().toString())) {
						map.put("Name", et_jzzbl_name.getText().toString());
					}else {
						Toast.makeText(getApplicationContext(), "请输入姓名。", Toast.LENGTH_SHORT).show();
						v.setEnabled(true);
						return;
					}
					if (et_phone.getText().toString() != null && !"".equals(et_phone.getText().toString())) {
						map.put("Phone", et_phone.getText().toString());
					}else {
						Toast.makeText(getApplicationContext(), "请输入手机号码。", Toast.LENGTH_SHORT).show();
						v.setEnabled(true);
						return;
					}
					if (et_address.getText().toString() != null && !"".equals(et_address.getText().toString())) {
						map.put("Address", et_address.getText().toString());
					}else {
						Toast.makeText(getApplicationContext(), "请输入暂住地址。", Toast.LENGTH_SHORT).show();
						v.setEnabled(true);
						return;
					}
					// Memo is always sent, even when empty.
					map.put("Memo", et_memo.getText().toString());
					// UserId, PoliceId and Nick are added only when a user id is stored; otherwise
					// the request carries just the form fields. PoliceId comes from the launching
					// intent and may be null.
					if (userid != null && !"".equals(userid)) {
						map.put("UserId", userid);
						map.put("PoliceId", policeId);
						map.put("Nick", nick);
					}
					// 重新提交时不重复上传上次读取的文件
					uploadList.clear();
					// Reads the front ID file into a single BufferModel under the part name
					// "IdCardUrl". If the file can't be opened or read, the exception is caught,
					// the part is left out and the upload still goes ahead.
					if (idcardurl != null && !"".equals(idcardurl)) {
						File file = new File(idcardurl);
						FileInputStream fin;
						try {
							fin = new FileInputStream(file);
							int length = fin.available();
				            byte [] buffer = new byte[length];
				            fin.read(buffer);
				            ArrayList<BufferModel> bufferList = new ArrayList<BufferModel>();
				            BufferModel bufferModel = new BufferModel();
				            bufferModel.setFilename(file.getName());
				            bufferModel.setContent(buffer);
				            bufferList.add(bufferModel);
				            UploadModel uploadModel = new UploadModel();
				    		uploadModel.setName("IdCardUrl");
				    		uploadModel.setBufferList(bufferList);
				    		uploadList.add(uploadModel);
				            fin.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} 
					}
					// Same as the front image but under "IdCardUrl2". Here failures are swallowed
					// without even a stack trace.
					if (idcard2url != null && !"".equals(idcard2url)) {
						try {
							File file = new File(idcard2url);
							FileInputStream fin;
							fin = new FileInputStream(file);
							int length = fin.available();
				            byte [] buffer = new byte[length];
				            fin.read(buffer);
				            ArrayList<BufferModel> bufferList = new ArrayList<BufferModel>();
				            BufferModel bufferModel = new BufferModel();
				            bufferModel.setFilename(file.getName());
				            bufferModel.setContent(buffer);
				            bufferList.add(bufferModel);
				            UploadModel uploadModel = new UploadModel();
				    		uploadModel.setName("IdCardUrl2");
				    		uploadModel.setBufferList(bufferList);
				    		uploadList.add(uploadModel);
				            fin.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}
					// All proof files go into one "ProveUrl" UploadModel, with one BufferModel per
					// path. Bad JSON or any unreadable file jumps past uploadList.add, so the
					// whole "ProveUrl" part is dropped rather than only that file.
					if (provelist != null && !"".equals(provelist)) {
						try {
							JSONArray jsonArray = new JSONArray(provelist);
							UploadModel uploadModel = new UploadModel();
							uploadModel.setName("ProveUrl");
							ArrayList<BufferModel> bufferList = new ArrayList<BufferModel>();
							for (int i = 0; i < jsonArray.length(); i++) {
								File file = new File(jsonArray.getString(i));
								FileInputStream fin;
								fin = new FileInputStream(file);
								byte [] buffer = new byte[fin.available()];
								fin.read(buffer);
								BufferModel bufferModel = new BufferModel();
								bufferModel.setContent(buffer);
								bufferModel.setFilename(file.getName());
								bufferList.add(bufferModel);
								fin.close();
							}
							uploadModel.setBufferList(bufferList);
							uploadList.add(uploadModel);
						} catch (JSONException e) {
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}
					// The handler is copied into a final local so the background thread can post
					// to it. The dialog is shown before the thread starts and is closed by handler
					// code 0 or 1.
					final Handler tmpHandler = JzzblActivity.this.getHandler();
					MyDialog.show(); 
		    		new Thread(){
		    			public void run() {
						    		try {
										// Runs off the UI thread because it does network I/O, with
										// tmpHandler passed in for reporting back. Parser errors
										// are turned into code 0 here so the dialog closes and the
										// button comes back.
										UploadUtil.getInstance().toUploadFiles(uploadList,Configs.RESIDENCY_URL,map,tmpHandler);
									} catch (ParserConfigurationException e) {
										e.printStackTrace();
										tmpHandler.sendEmptyMessage(0);
									} catch (SAXException e) {
										e.printStackTrace();
										tmpHandler.sendEmptyMessage(0);
									}
					    	}
		    		}.start();
				}
			});
			// Draft restore: the JSON written by onDestroy refills the text fields and the three
			// path fields. Each path posts its redraw code (4, 5 or 2), and those run only after
			// onCreate returns, because the handler uses the main looper.
			preference = getSharedPreferences("User",Activity.MODE_PRIVATE);
	    	Map<String,?> preMap = preference.getAll();
	    	String baoliaoContent = (String) preMap.get("jzzblcontent");
	    	if (baoliaoContent != null && !"".equals(baoliaoContent)) {
	    		JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(baoliaoContent);
					if(jsonObject.has("name")){
						String name = jsonObject.getString("name");
						et_jzzbl_name.setText(name);
					}
					if(jsonObject.has("mobile")){
						String mobile = jsonObject.getString("mobile");
						et_phone.setText(mobile);
					}
					if(jsonObject.has("address")){
						String address = jsonObject.getString("address");
						et_address.setText(address);
					}
					if(jsonObject.has("memo")){
						String memo = jsonObject.getString("memo");
						et_memo.setText(memo);
					}
					if(jsonObject.has("idcardurl")){
						idcardurl = jsonObject.getString("idcardurl");
						Message msg = new Message();
						msg.what = 4;
						handler.sendMessage(msg);
					}
					if(jsonObject.has("idcard2url")){
						idcard2url = jsonObject.getString("idcard2url");
						Message msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);
					}
					if(jsonObject.has("provelist")){
						provelist = jsonObject.getString("provelist");
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
					preference.edit().remove("jzzblcontent");
				} catch (JSONException e) {
				}
	    	}
		}else {
			// With no connection, no fields or listeners are set up and the activity closes
			// immediately. Any earlier draft is kept, because onDestroy returns early.
			Toast.makeText(this, this.getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	/**
	 * Builds the UI-thread handler that every state change goes through: 0 is upload failure, 1
	 * success, 2 redraw the proof row, 3 scroll that row to its end, and 4 and 5 redraw the front
	 * and back ID thumbnails. Any other code, including the 6 posted after 4 and 5, falls to
	 * default and does nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Toast.makeText(getApplicationContext(), "上传信息失败，请检查您的网络状况。", Toast.LENGTH_SHORT).show();  
					// hide() rather than dismiss() keeps the same dialog object for reuse on the
					// next submit.
					MyDialog.hide();
					tv_submit.setEnabled(true);
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "上传信息成功", Toast.LENGTH_SHORT).show();
					MyDialog.dismiss();
					// isSuccess is set before finish() so that onDestroy removes the draft instead
					// of saving it.
					isSuccess = true;
					finish();
					break;
				case 2:
					// Rebuilds the whole proof row from provelist instead of appending, so
					// repeated results never duplicate thumbnails. imageMap is cleared along with
					// it, which drops the old close buttons.
					if (provelist != null && !"".equals(provelist)) {
						try {
							JSONArray jsonArray = new JSONArray(provelist);
							prove_layout.removeAllViews();
							imageMap.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								final View proveimage = inflater.inflate(R.layout.picselect_image, null);
								// On a 1920 px screen each cell is 307 by 288 with 38 px side
								// padding, the picture inside it is 230 by 288, and the close icon
								// is 71 by 71, pinned to the right edge.
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenHeight * 4/25, screenHeight * 3/20);
								proveimage.setLayoutParams(lp);
								RelativeLayout rl = (RelativeLayout) proveimage.findViewById(R.id.baoliao_image);
								RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenHeight * 4/25, screenHeight * 3/20);
								rl.setLayoutParams(rlp);
								rl.setPadding(screenHeight * 1/50, 0, screenHeight * 1/50, 0);
								String path = jsonArray.getString(i);
								Bitmap bitmap = Utils.convertToBitmap(path, screenHeight * 3/25, screenHeight * 3/20);
								ImageView imageView = (ImageView) proveimage.findViewById(R.id.iv_image);
								imageView.setImageBitmap(bitmap);
								RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(screenHeight * 3/25, screenHeight * 3/20);
								imageView.setLayoutParams(rlp1);
								ImageView closeView = (ImageView) proveimage.findViewById(R.id.iv_close);
								RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(screenHeight * 1/27, screenHeight * 1/27);
								rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
								closeView.setLayoutParams(rlp2);
								closeView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Removes the tapped thumbnail, then rewrites provelist
										// from the paths still in imageMap. Submit and the saved
										// draft therefore only see the images left on screen.
										prove_layout.removeView(imageMap.get(v).getImage());
										JSONArray jsonArray = new JSONArray();
										imageMap.remove(v);
										for (Map.Entry<ImageView, BaoliaoImage> entry : imageMap.entrySet()) {
											jsonArray.put(imageMap.get(entry.getKey()).getPath());
										}
										provelist = jsonArray.toString();
									}
								});
								prove_layout.addView(proveimage);
								BaoliaoImage baoliaoImage = new BaoliaoImage();
								baoliaoImage.setImage(proveimage);
								baoliaoImage.setPath(jsonArray.getString(i));
								imageMap.put(closeView, baoliaoImage);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Code 3 is posted after the row is rebuilt, so the scroll runs in a later
						// message than the one that added the children. It is sent even when
						// parsing provelist failed.
						Message message = new Message();
						message.what = 3;
						JzzblActivity.this.handler.sendMessage(message);
					}
					break;
				case 3:
					prove_scroll.fullScroll(View.FOCUS_RIGHT);
					break;
				case 4:
					// The front ID slot holds one image, so the old thumbnail is removed before
					// the new one is added. Its close button clears idcardurl to "", which drops
					// the image from the next submit and from the draft.
					if (idcardurl != null && !"".equals(idcardurl)) {
						idcard_layout.removeAllViews();
						final View idcardimage = inflater.inflate(R.layout.picselect_image, null);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenHeight * 4/25, screenHeight * 3/20);
						idcardimage.setLayoutParams(lp);
						RelativeLayout rl = (RelativeLayout) idcardimage.findViewById(R.id.baoliao_image);
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenHeight * 4/25, screenHeight * 3/20);
						rl.setLayoutParams(rlp);
						rl.setPadding(screenHeight * 1/50, 0, screenHeight * 1/50, 0);
						String path = idcardurl;
						Bitmap bitmap = Utils.convertToBitmap(path, screenHeight * 3/25, screenHeight * 3/20);
						ImageView imageView = (ImageView) idcardimage.findViewById(R.id.iv_image);
						imageView.setImageBitmap(bitmap);
						RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(screenHeight * 3/25, screenHeight * 3/20);
						imageView.setLayoutParams(rlp1);
						ImageView closeView = (ImageView) idcardimage.findViewById(R.id.iv_close);
						RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(screenHeight * 1/27, screenHeight * 1/27);
						rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
						closeView.setLayoutParams(rlp2);
						closeView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								idcard_layout.removeView(idcardimage);
								idcardurl = "";
							}
						});
						idcard_layout.addView(idcardimage);
						Message message = new Message();
						message.what = 6;
						JzzblActivity.this.handler.sendMessage(message);
					}
					break;
				case 5:
					// Mirrors case 4 for the back ID slot, using idcard2_layout and idcard2url.
					if (idcard2url != null && !"".equals(idcard2url)) {
						idcard2_layout.removeAllViews();
						final View idcard2image = inflater.inflate(R.layout.picselect_image, null);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenHeight * 4/25, screenHeight * 3/20);
						idcard2image.setLayoutParams(lp);
						RelativeLayout rl = (RelativeLayout) idcard2image.findViewById(R.id.baoliao_image);
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenHeight * 4/25, screenHeight * 3/20);
						rl.setLayoutParams(rlp);
						rl.setPadding(screenHeight * 1/50, 0, screenHeight * 1/50, 0);
						String path = idcard2url;
						Bitmap bitmap = Utils.convertToBitmap(path, screenHeight * 3/25, screenHeight * 3/20);
						ImageView imageView = (ImageView) idcard2image.findViewById(R.id.iv_image);
						imageView.setImageBitmap(bitmap);
						RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(screenHeight * 3/25, screenHeight * 3/20);
						imageView.setLayoutParams(rlp1);
						ImageView closeView = (ImageView) idcard2image.findViewById(R.id.iv_close);
						RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(screenHeight * 1/27, screenHeight * 1/27);
						rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
						closeView.setLayoutParams(rlp2);
						closeView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								idcard2_layout.removeView(idcard2image);
								idcard2url = "";
							}
						});
						idcard2_layout.addView(idcard2image);
						Message message = new Message();
						message.what = 6;
						JzzblActivity.this.handler.sendMessage(message);
					}
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}
 
	/**
	 * Returns the handler built in onCreate; it stays null when there was no connection at
	 * creation.
	 */
	public Handler getHandler(){
		return this.handler;
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				if (data.getExtras().containsKey("idcardurl")) {
					idcardurl = data.getExtras().getString("idcardurl");
					Message msg = new Message();
					msg.what = 4;
					handler.sendMessage(msg);
				}
				if (data.getExtras().containsKey("idcard2url")) {
					idcard2url = data.getExtras().getString("idcard2url");
					Message msg = new Message();
					msg.what = 5;
					handler.sendMessage(msg);
				}
				if (data.getExtras().containsKey("provelist")) {
					provelist = data.getExtras().getString("provelist");
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
        }
	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. For
	 * example, a 2500-byte stream takes reads of 1024, 1024 and 452 bytes, giving a 2500-byte
	 * array.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception{  
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
	    byte[] buffer = new byte[1024];  
	    int len = -1;  
	    while( (len=inStream.read(buffer)) != -1){  
	        outStream.write(buffer, 0, len);  
	    }  
	    byte[] data = outStream.toByteArray();  
	    outStream.close();  
	    inStream.close();  
	    return data;  
	} 
	/**
	 * Stores the display height in pixels, taken as Point.y from Display.getSize. Every button and
	 * thumbnail size in this class is scaled from this one value.
	 */
	private void getScreenHeight(){
		Point size = new Point(); 
		WindowManager wm = this.getWindowManager(); 
		Display display = wm.getDefaultDisplay();
		display.getSize(size); 
		this.screenHeight = size.y; 
	}
	
	/**
	 * The draft is saved on every destroy that isn't a success, so reopening the form restores it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 无网络时界面未初始化，无需保存（保留已存的草稿）
		if (et_jzzbl_name == null) {
			return;
		}
		// Only non-empty values are written, so a field that was empty restores as blank. The new
		// draft replaces the earlier one as a whole, and commit() writes it synchronously before
		// the activity goes away.
		JSONObject jzzblContent = new JSONObject();
		try {
			SharedPreferences preference = getSharedPreferences("User",Activity.MODE_PRIVATE);
			Editor editor = preference.edit();
			if (isSuccess) {
				editor.remove("jzzblcontent");
				editor.commit();
			}else {
				if (et_jzzbl_name != null && !"".equals(et_jzzbl_name.getText().toString())) {
					jzzblContent.put("name", et_jzzbl_name.getText().toString());
				}
				if (et_phone != null && !"".equals(et_phone.getText().toString())) {
					jzzblContent.put("mobile", et_phone.getText().toString());
				}
				if (et_address != null && !"".equals(et_address.getText().toString())) {
					jzzblContent.put("address", et_address.getText().toString());
				}
				if (et_memo != null && !"".equals(et_memo.getText().toString())) {
					jzzblContent.put("memo", et_memo.getText().toString());
				}
				if (idcardurl != null && !"".equals(idcardurl)) {
					jzzblContent.put("idcardurl",idcardurl);
				}
				if (idcard2url != null && !"".equals(idcard2url)) {
					jzzblContent.put("idcard2url",idcard2url);
				}
				if (provelist != null && !"".equals(provelist)) {
					jzzblContent.put("provelist",provelist);
				}
				editor.putString("jzzblcontent", jzzblContent.toString());
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Pairs a proof thumbnail view with its file path. imageMap stores these as values so a close
	 * click can remove the view and still list the paths that remain.
	 */
	private class BaoliaoImage {
		View image;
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
		String path;
	}
}
