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
 * Notice rows: the texts are bound by SimpleAdapter, the face of the user behind the notice is
 * loaded from its URL.
 */
public class SystemNoticeSimpleAdapter extends SimpleAdapter {
	private BitmapManager bmpManager;

	public SystemNoticeSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.widget_dface_loading));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<String, Object> map = (Map<String, Object>) getItem(position);
		bmpManager.loadBitmap((String) map.get("notice_user_face"),
				(ImageView) view.findViewById(R.id.imageView_notice_user_face), true);
		return view;
	}
}
