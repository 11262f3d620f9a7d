// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (not served): OnekeyShare here needs no set-up, so
// initSDK does nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
