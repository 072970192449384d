package com.norsalix.showcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images by URL. A bitmap already in the memory cache (shared by all loaders) is set at
 * once; otherwise the view shows a plain grey placeholder at once, and the bitmap is downloaded on a
 * worker thread and set on the UI thread when it arrives, unless the view has been given another
 * URL meanwhile (rows are recycled).
 */
public class ImageLoader {

	static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<ImageView, String> urls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void displayImage(Context context, final String url, final ImageView imageView) {
		urls.put(imageView, url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream input = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					if (bitmap == null) return;
					cache.put(url, bitmap);
					handler.post(new Runnable() {
						public void run() {
							if (url.equals(urls.get(imageView))) imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					Log.d("ImageLoader", "error: " + e);
				}
			}
		}).start();
	}
}
