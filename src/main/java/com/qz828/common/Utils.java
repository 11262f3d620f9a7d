package com.qz828.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * 公共工具方法
 */
public class Utils {

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 按宽度等比缩放图片
	 */
	public static Bitmap getBitmap(Bitmap bitmap, int width) {
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 当前版本名称，取不到时为 ""
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 下载网络图片（阻塞，须在工作线程中调用），失败时返回 null
	 */
	public static Bitmap getHttpBitmap(String url) {
		return getHttpBitmap(url, true);
	}

	/**
	 * 同上，useCaches 决定连接是否使用 HTTP 缓存
	 */
	public static Bitmap getHttpBitmap(String url, boolean useCaches) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(useCaches);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 把 fg（播放图标）画在 bg（视频缩略图）的正中，返回与 bg 同样大小的新图
	 */
	public static Bitmap combineBitmap(Bitmap bg, Bitmap fg) {
		Bitmap bitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bg, 0, 0, null);
		canvas.drawBitmap(fg, (bg.getWidth() - fg.getWidth()) / 2, (bg.getHeight() - fg.getHeight()) / 2, null);
		return bitmap;
	}

	/**
	 * 是否为11位大陆手机号码
	 */
	public static boolean isMobile(String mobile) {
		return mobile.matches("1[3-9]\\d{9}");
	}

	/**
	 * 当前网络是否为 WiFi
	 */
	public static boolean isWiFi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 只有一个“确定”按钮的提示框，status 为 true 时用信息图标，否则用警告图标
	 */
	public static void showAlertDialog(Context context, String title, String message, Boolean status) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
				.setPositiveButton("确定", null)
				.show();
	}

	/**
	 * 把 map 中的每一项写入 preferences 并提交
	 */
	public static void updatePreferences(SharedPreferences preferences, Map<String, String> map) {
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * 本机第一个非回环的 IPv4 地址（只读网卡，不访问网络），没有时为 ""
	 */
	public static String getLocalHostIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * 向 Configs.GetUserIP 查询本机的外网 IP（阻塞，须在工作线程中调用），失败时为 ""
	 */
	public static String GetUserIP() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Configs.GetUserIP).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			String ip = new String(readAll(conn.getInputStream()), "UTF-8").trim();
			conn.disconnect();
			return ip;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 读完并关闭输入流
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * 把服务器时间（yyyy-MM-dd HH:mm:ss）转成“刚刚”“x分钟前”“x小时前”“x天前”，
	 * 超过30天显示日期，无法解析时原样返回
	 */
	public static String getTimeDiffString(String time) {
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (Exception e) {
			return time;
		}
		long minutes = (new Date().getTime() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 30 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 按约 w×h 的大小缩小采样读取本地图片
	 */
	public static Bitmap convertToBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = Math.min(opts.outWidth / w, opts.outHeight / h);
		opts.inSampleSize = Math.max(scale, 1);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 由 content:// 地址查出图片的文件路径，查不到时返回 uri 自身的路径
	 */
	public static String getRealPathFromURI(Uri uri, Context context) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
}
