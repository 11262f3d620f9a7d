package com.baidu.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

/**
 * 百度推送用到的工具方法
 */
public class Utils {

	/**
	 * 读取清单中 application 下名为 metaKey 的 meta-data 值（如 api_key），没有时为 null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
