package cn.dravefen.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.dravefen.R;
import cn.dravefen.Activity.SystemNoticeActivity;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.model.AppMessage;
import cn.dravefen.web.EnumRequestAct;

import java.util.List;
import java.util.Map;

/**
 * Friend request rows: requester's name, country, sex icon and face, with buttons to accept or
 * ignore the request. Either answer reloads the requests of SystemNoticeActivity.
 */
public class FriendRequestsSimpleAdapter extends SimpleAdapter {
	private BitmapManager bmpManager;

	public FriendRequestsSimpleAdapter(Context context,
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
		final String uid = String.valueOf(map.get("notice_user_id"));

		ImageView sexImageView = (ImageView) view.findViewById(R.id.imageView_notice_user_sex);
		if ("\u7537".equals(map.get("notice_user_sex"))) {
			sexImageView.setImageResource(R.drawable.sex_male);
		} else {
			sexImageView.setImageResource(R.drawable.sex_female);
		}
		bmpManager.loadBitmap((String) map.get("notice_user_face"),
				(ImageView) view.findViewById(R.id.imageView_notice_user_face), true);

		view.findViewById(R.id.button_notice_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answerRequest(EnumRequestAct.statuses__agree, uid);
			}
		});
		view.findViewById(R.id.button_notice_ignore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answerRequest(EnumRequestAct.statuses__refuse, uid);
			}
		});
		return view;
	}

	/**
	 * Sends the answer off the main thread, then has the notice screen reload its requests.
	 */
	private void answerRequest(final EnumRequestAct era, final String uid) {
		new Thread(new Runnable() {
			public void run() {
				try {
					AppMessage.getTObject(era, uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				SystemNoticeActivity.refreshDataHandler.sendEmptyMessage(0);
			}
		}).start();
	}
}
