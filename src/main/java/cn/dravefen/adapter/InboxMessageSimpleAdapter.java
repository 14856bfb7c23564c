package cn.dravefen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.dravefen.R;

import java.util.List;
import java.util.Map;

/**
 * Inbox rows: sender's face, name, title, content and time, with the arrow that leads to the
 * conversation. The reply icon of the shared row layout belongs to the conversation screen.
 */
public class InboxMessageSimpleAdapter extends ImageSimpleAdapter {
	public InboxMessageSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to,
				"inboxmessage_from_face", R.id.imageView_inboxmessage_from_face);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.findViewById(R.id.imageView_inboxmessage_arrow).setVisibility(View.VISIBLE);
		view.findViewById(R.id.imageView_inboxmessage_sendMessage).setVisibility(View.GONE);
		return view;
	}
}
