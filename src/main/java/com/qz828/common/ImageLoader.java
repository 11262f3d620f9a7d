package com.qz828.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 异步加载网络图片到 ImageView。每次加载开一个线程；调用方每次都新建实例，所以内存缓存是共享的静态成员。
 * 图片总是在之后才交给主线程显示（即使命中缓存），所以调用方紧接着设置的占位图会先显示。
 */
public class ImageLoader {
	private static final MemoryCache memoryCache = new MemoryCache();
	// 每个 ImageView 最后一次请求的地址，旧请求的结果不再显示
	private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
	}

	public void disPlayImage(final String url, final ImageView imageView) {
		final Handler handler = new Handler(Looper.getMainLooper());
		views.put(imageView, url);
		new Thread() {
			public void run() {
				Bitmap bitmap = memoryCache.get(url);
				if (bitmap == null) {
					bitmap = Utils.getHttpBitmap(url);
					if (bitmap == null) {
						return;
					}
					memoryCache.put(url, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(views.get(imageView))) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		}.start();
	}
}
