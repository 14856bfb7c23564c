package cn.dravefen.adapter;

import android.content.Context;

import cn.dravefen.R;

import java.util.List;
import java.util.Map;

/**
 * Notice rows: the texts are bound by SimpleAdapter, the face of the user behind the notice is
 * loaded from its URL.
 */
public class SystemNoticeSimpleAdapter extends ImageSimpleAdapter {
	public SystemNoticeSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to,
				"notice_user_face", R.id.imageView_notice_user_face);
	}
}
