package cn.dravefen.web;

import android.content.Context;

/**
 * Image download helper of a screen; the screens only create it.
 */
public class ImageDownloader {
	public ImageDownloader(Context context) {
	}
}
