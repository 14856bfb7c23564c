package cn.dravefen.adapter;

import android.content.Context;

import cn.dravefen.R;

import java.util.List;
import java.util.Map;

/**
 * The photo grid of an album: each cell shows the thumbnail at its "photo_url".
 */
public class AlbumContentSimpleAdapter extends ImageSimpleAdapter {
	public AlbumContentSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to,
				"photo_url", R.id.imageView_albumContent);
	}
}
