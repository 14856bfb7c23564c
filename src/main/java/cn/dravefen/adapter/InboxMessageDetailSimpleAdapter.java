package cn.dravefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.dravefen.R;
import cn.dravefen.Activity.SendMessageActivity;
import cn.dravefen.commen.BitmapManager;

import java.util.List;
import java.util.Map;

/**
 * The messages of one conversation: sender's face, name, title, content and time, and a reply
 * icon that opens SendMessageActivity to answer that message.
 */
public class InboxMessageDetailSimpleAdapter extends SimpleAdapter {
	private Context context;
	private BitmapManager bmpManager;

	public InboxMessageDetailSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.widget_dface_loading));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final Map<String, Object> map = (Map<String, Object>) getItem(position);
		bmpManager.loadBitmap((String) map.get("inboxmessage_from_face"),
				(ImageView) view.findViewById(R.id.imageView_inboxmessage_from_face), true);
		view.findViewById(R.id.imageView_inboxmessage_arrow).setVisibility(View.GONE);

		View sendMessageView = view.findViewById(R.id.imageView_inboxmessage_sendMessage);
		sendMessageView.setVisibility(View.VISIBLE);
		sendMessageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendMessageIntent = new Intent();
				sendMessageIntent.putExtra("flag", "reply");
				sendMessageIntent.putExtra("message_id", String.valueOf(map.get("inboxmessage_id")));
				sendMessageIntent.putExtra("message_title", (String) map.get("inboxmessage_title"));
				sendMessageIntent.putExtra("from_uid", String.valueOf(map.get("inboxmessage_uid")));
				sendMessageIntent.putExtra("from_uname", (String) map.get("inboxmessage_from_uname"));
				sendMessageIntent.setClass(context, SendMessageActivity.class);
				context.startActivity(sendMessageIntent);
			}
		});
		return view;
	}
}
