/*
 * Reads a remote XML update description and offers to open the download of a newer build.
 * checkUpdate runs readUpdate on a new thread, which fills the version, name and url fields. It
 * then posts the outcome to the main looper, where the toasts and the dialog are shown. The dialog
 * reads name and url from this same instance, so it only makes sense after a successful read.
 */
package com.qz828.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.qz828.common.Configs;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本升级：读取 Configs.UPGRADEE_URL 的升级文件
 * &lt;update&gt;&lt;version&gt;N&lt;/version&gt;&lt;name&gt;police.apk&lt;/name&gt;&lt;url&gt;...&lt;/url&gt;&lt;/update&gt;，
 * 版本号 N 大于已安装的 versionCode 时提示下载。
 */
public class UpgradeManager {
	private Context mContext;
	private int version;
	private String name;
	private String url;

	public UpgradeManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 在工作线程中检查，结果在主线程中提示。isAuto 为 true 时是自动检查，已是最新版本时不提示
	 */
	public void checkUpdate(final Context context, final boolean isAuto) {
		// Bound to the main looper so that the Runnable posted from the worker thread runs its UI
		// work on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final boolean ok = readUpdate();
				handler.post(new Runnable() {
					public void run() {
						if (!ok) {
							if (!isAuto) {
								Toast.makeText(context, "检测升级失败，请检查您的网络状况", Toast.LENGTH_SHORT).show();
							}
						} else if (version > getVersionCode()) {
							showUpdateDialog(context);
						} else if (!isAuto) {
							Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private boolean readUpdate() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Configs.UPGRADEE_URL).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			// Only element names are matched, not their nesting. A repeated tag overwrites the
			// earlier value, so the last one wins.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if ("version".equals(parser.getName())) {
						// A non-numeric version throws NumberFormatException. Like any network or
						// parse error, the catch below turns it into a false result.
						version = Integer.parseInt(parser.nextText().trim());
					} else if ("name".equals(parser.getName())) {
						name = parser.nextText().trim();
					} else if ("url".equals(parser.getName())) {
						url = parser.nextText().trim();
					}
				}
			}
			is.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// If the package info can't be read, 0 is used, so any published version above 0
			// counts as newer.
			return 0;
		}
	}

	private void showUpdateDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("软件更新")
				.setMessage("发现新版本（" + name + "），是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hands the url to whichever app handles ACTION_VIEW for it.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
