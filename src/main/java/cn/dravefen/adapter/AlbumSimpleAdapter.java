package cn.dravefen.adapter;

import android.content.Context;

import cn.dravefen.R;

import java.util.List;
import java.util.Map;

/**
 * Album rows: name and "(n)" count are bound by SimpleAdapter, the cover is loaded from its URL.
 */
public class AlbumSimpleAdapter extends ImageSimpleAdapter {
	public AlbumSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to,
				"album_coverImage", R.id.imageView_album_coverImage);
	}
}
