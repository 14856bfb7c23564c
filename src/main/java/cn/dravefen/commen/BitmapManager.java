package cn.dravefen.commen;

import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.dravefen.web.AsyncImageLoader;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in ImageViews: the default bitmap first, then the image fetched off
 * the main thread. Fetched images are kept in a memory cache by URL.
 */
public class BitmapManager {
	private static final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	// the URL each view should show last, so a late image doesn't land in a reused row
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private Bitmap defaultBmp;

	public BitmapManager(Bitmap defaultBmp) {
		this.defaultBmp = defaultBmp;
	}

	/**
	 * Show the image at url in imageView, from the cache when it holds it. The flag is taken
	 * as the callers pass it; faces and pictures load alike.
	 */
	public void loadBitmap(String url, ImageView imageView, boolean flag) {
		imageViews.put(imageView, url);
		SoftReference<Bitmap> ref = cache.get(url);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(defaultBmp);
			queueJob(url, imageView);
		}
	}

	/**
	 * Fetch the image at url again, past the cache, and show it in imageView.
	 */
	public void reLoadBitmap(String url, ImageView imageView, boolean flag) {
		imageViews.put(imageView, url);
		queueJob(url, imageView);
	}

	private void queueJob(String url, final ImageView imageView) {
		asyncImageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				cache.put(imageUrl, new SoftReference<Bitmap>(imageBitmap));
				if (imageUrl.equals(imageViews.get(imageView))) {
					imageView.setImageBitmap(imageBitmap);
				}
			}
		}, 1);
	}
}
