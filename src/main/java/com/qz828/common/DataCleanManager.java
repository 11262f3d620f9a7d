package com.qz828.common;

import android.content.Context;

import java.io.File;

/**
 * 清除本应用的缓存
 */
public class DataCleanManager {

	/**
	 * 清除内部和外部缓存目录，保留 SharedPreferences（登录信息、我的派出所、草稿）
	 */
	public static void cleanDataWithoutPreference(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static void deleteContents(File dir) {
		if (dir == null || dir.listFiles() == null) {
			return;
		}
		for (File file : dir.listFiles()) {
			deleteContents(file);
			file.delete();
		}
	}
}
