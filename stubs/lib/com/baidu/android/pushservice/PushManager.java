// Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushManager (not served): startWork only keeps
// the API key. Pushes reach the app as the two broadcasts its receiver (com.baidu.push.MyPushMessageReceiver) is
// registered for: com.baidu.android.pushservice.action.MESSAGE and ...action.notification.CLICK.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	static String apiKey;

	public static void startWork(Context context, int loginType, String apiKey) {
		PushManager.apiKey = apiKey;
	}
}
