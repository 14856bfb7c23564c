package cn.dravefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.Activity.FeedImageActivity;
import cn.dravefen.Activity.NewsFeedActivity;
import cn.dravefen.Activity.OtherProfileActivity;
import cn.dravefen.Activity.ProfileActivity;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.model.AppMessage;
import cn.dravefen.web.EnumRequestAct;

import java.util.List;
import java.util.Map;

/**
 * News feed rows for NewsFeedActivity, ProfileActivity and OtherProfileActivity. The ding and
 * comment buttons talk to the handlers of the screen the adapter was built with.
 */
public class NewsFeedSimpleAdapter extends SimpleAdapter {
	/**
	 * Set after an avatar change, so the next binding fetches the faces again rather than taking
	 * them from the cache.
	 */
	public boolean bReload = false;
	private Context context;
	private BitmapManager bmpManager;
	private Handler refreshDataHandler;
	private Handler showBottomBarHandler;

	public NewsFeedSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.widget_dface_loading));
		// The handlers are taken now, so the rows keep talking to the screen that built them
		// even when a newer instance of that screen has replaced the static fields.
		if (context instanceof NewsFeedActivity) {
			refreshDataHandler = NewsFeedActivity.refreshDataHandler;
			showBottomBarHandler = NewsFeedActivity.showBottomBarHandler;
		} else if (context instanceof ProfileActivity) {
			refreshDataHandler = ProfileActivity.refreshDataHandler;
			showBottomBarHandler = ProfileActivity.showBottomBarHandler;
		} else {
			refreshDataHandler = OtherProfileActivity.refreshDataHandler;
			showBottomBarHandler = OtherProfileActivity.showBottomBarHandler;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<String, Object> map = (Map<String, Object>) getItem(position);
		final String newsfeed_id = String.valueOf(map.get("newsfeed_id"));

		// The "qiang" row (icon and name) shows only when there is a name for it.
		String comment_uname = (String) map.get("newsfeed_comment_uname");
		int qiangVisibility = (comment_uname != null && !comment_uname.equals("")) ? View.VISIBLE
				: View.GONE;
		view.findViewById(R.id.imageView_qiang_icon).setVisibility(qiangVisibility);
		view.findViewById(R.id.textView_newsfeed_uname_qiang).setVisibility(qiangVisibility);

		// Both ding keys are bound to the ding text, the count is what it shows.
		((TextView) view.findViewById(R.id.textView_newsfeed_ding)).setText(String
				.valueOf(map.get("newsfeed_ding_count")));

		ImageView faceImageView = (ImageView) view.findViewById(R.id.imageView_userface);
		String face = (String) map.get("newsfeed_face");
		if (bReload) {
			bmpManager.reLoadBitmap(face, faceImageView, true);
			// Only the binding pass under way fetches again; the rows bound later use the cache,
			// which the fetches refill.
			parent.post(new Runnable() {
				public void run() {
					bReload = false;
				}
			});
		} else {
			bmpManager.loadBitmap(face, faceImageView, true);
		}

		ImageView smallImageView = (ImageView) view
				.findViewById(R.id.imageView_newsfeed_middleImage);
		final String smallImageUri = (String) map.get("newsfeed_smallImage_uri");
		if (smallImageUri == null || smallImageUri.equals("")) {
			smallImageView.setVisibility(View.GONE);
			smallImageView.setOnClickListener(null);
		} else {
			smallImageView.setVisibility(View.VISIBLE);
			bmpManager.loadBitmap(smallImageUri, smallImageView, false);
			smallImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The thumbnail is thumb.php?...&url=<full picture>, the viewer gets the full one.
					Intent feedImageIntent = new Intent();
					feedImageIntent.putExtra("newsfeedImageUri", Uri.parse(smallImageUri)
							.getQueryParameter("url"));
					feedImageIntent.setClass(context, FeedImageActivity.class);
					context.startActivity(feedImageIntent);
				}
			});
		}

		ImageButton dingImageButton = (ImageButton) view
				.findViewById(R.id.imageButton_newsfeed_ding);
		dingImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						try {
							AppMessage appMessage = AppMessage.getTObject(
									EnumRequestAct.statuses__like_ip, newsfeed_id);
							if ("00016".equals(appMessage.getCode())) {
								refreshDataHandler.sendEmptyMessage(0);
							} else if ("00034".equals(appMessage.getCode())
									&& context instanceof NewsFeedActivity) {
								NewsFeedActivity.showMessageHandler.sendEmptyMessage(0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		ImageButton commentImageButton = (ImageButton) view
				.findViewById(R.id.imageButton_newsfeed_comment);
		commentImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("newsfeed_id", newsfeed_id);
				msg.setData(bundle);
				showBottomBarHandler.sendMessage(msg);
			}
		});
		return view;
	}
}
