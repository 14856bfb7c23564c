package cn.dravefen.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.dravefen.R;
import cn.dravefen.commen.BitmapManager;

import java.util.List;
import java.util.Map;

/**
 * Rows whose texts are bound by SimpleAdapter and whose one picture is loaded from the URL that
 * the row's data holds under imageKey, into the view imageViewId.
 */
public class ImageSimpleAdapter extends SimpleAdapter {
	private final BitmapManager bmpManager;
	private final String imageKey;
	private final int imageViewId;

	public ImageSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, String imageKey, int imageViewId) {
		super(context, data, resource, from, to);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.widget_dface_loading));
		this.imageKey = imageKey;
		this.imageViewId = imageViewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<String, Object> map = (Map<String, Object>) getItem(position);
		bmpManager.loadBitmap((String) map.get(imageKey),
				(ImageView) view.findViewById(imageViewId), false);
		return view;
	}
}
