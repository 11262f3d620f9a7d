package com.qz828.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接检测。只保存 Context，所以可在 super.onCreate 之前构造，也可在工作线程中调用。
 */
public class NetworkDetector {
	private Context context;

	public NetworkDetector(Context context) {
		this.context = context;
	}

	/**
	 * 当前是否有已连接的网络
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
