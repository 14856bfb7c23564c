package cn.dravefen.adapter;

import android.content.Context;

import cn.dravefen.R;

import java.util.List;
import java.util.Map;

/**
 * Comment rows of a post: the texts are bound by SimpleAdapter, the commenter's face is loaded
 * from its URL.
 */
public class CommentSimpleAdapter extends ImageSimpleAdapter {
	public CommentSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to,
				"comment_face", R.id.imageView_comment_face);
	}
}
