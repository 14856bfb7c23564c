package cn.dravefen.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images over HTTP off the main thread and hands them back on the main thread.
 */
public class AsyncImageLoader {
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Fetch the image at imageUrl decoded with sample size n, then call back imageLoaded on the
	 * main thread. Nothing is called back when the image can't be had.
	 */
	public void loadBitmap(final String imageUrl,
			final ImageCallback imageCallback, final int n) {
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = loadImageFromUrl(imageUrl, n);
				if (bitmap != null) {
					handler.post(new Runnable() {
						public void run() {
							imageCallback.imageLoaded(bitmap, imageUrl);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Download and decode one image; null when it can't be had.
	 */
	public static Bitmap loadImageFromUrl(String imageUrl, int n) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl)
					.openConnection();
			InputStream in = conn.getInputStream();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = n;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
