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
 * Inbox rows: sender's face, name, title, content and time, with the arrow that leads to the
 * conversation. The reply icon of the shared row layout belongs to the conversation screen.
 */
public class InboxMessageSimpleAdapter extends SimpleAdapter {
	private BitmapManager bmpManager;

	public InboxMessageSimpleAdapter(Context context,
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
		bmpManager.loadBitmap((String) map.get("inboxmessage_from_face"),
				(ImageView) view.findViewById(R.id.imageView_inboxmessage_from_face), true);
		view.findViewById(R.id.imageView_inboxmessage_arrow).setVisibility(View.VISIBLE);
		view.findViewById(R.id.imageView_inboxmessage_sendMessage).setVisibility(View.GONE);
		return view;
	}
}
