package cn.dravefen.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.dravefen.R;
import cn.dravefen.Activity.SearchActivity;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.model.AppMessage;
import cn.dravefen.web.EnumRequestAct;

import java.util.List;
import java.util.Map;

/**
 * Search result rows: name, location, followers count, face and sex icon. The apply button sends
 * a friend request when one is possible and reports the answer to SearchActivity.
 */
public class SearchSimpleAdapter extends SimpleAdapter {
	private BitmapManager bmpManager;

	public SearchSimpleAdapter(Context context,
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
		final String uid = String.valueOf(map.get("uid"));

		bmpManager.loadBitmap((String) map.get("face"),
				(ImageView) view.findViewById(R.id.imageView_search_from_face), true);
		ImageView sexImageView = (ImageView) view.findViewById(R.id.imageView_search_sex);
		if ("\u7537".equals(map.get("sex"))) {
			sexImageView.setImageResource(R.drawable.sex_male);
		} else {
			sexImageView.setImageResource(R.drawable.sex_female);
		}

		ImageButton applyImageButton = (ImageButton) view
				.findViewById(R.id.imageButton_search_aplly);
		// A request is possible only to someone who is neither a friend nor already asked.
		if ("0".equals(String.valueOf(map.get("is_followed")))) {
			applyImageButton.setImageResource(R.drawable.search_add);
			applyImageButton.setEnabled(true);
			applyImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new Thread(new Runnable() {
						public void run() {
							try {
								Message msg = new Message();
								msg.obj = AppMessage.getTObject(
										EnumRequestAct.statuses__add_friend, uid);
								SearchActivity.showMessageResultHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			});
		} else {
			applyImageButton.setImageResource(R.drawable.search_yes);
			applyImageButton.setEnabled(false);
			applyImageButton.setOnClickListener(null);
		}
		return view;
	}
}
