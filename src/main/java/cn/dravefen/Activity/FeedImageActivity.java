/*
 * Shows the single image named by the "newsfeedImageUri" extra and lets the user save it to the
 * device's media store. onCreate loads the image into imageImageView through BitmapManager and
 * wires the back icon and the save button. A tap on save snapshots the view through its drawing
 * cache and inserts that bitmap with MediaStore.Images.Media.insertImage. It then reports the
 * outcome in a short popup that a Handler closes 1200 ms later. What gets saved is what the view
 * currently draws, not the source file.
 */
package cn.dravefen.Activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.commen.BitmapManager;

import com.cnzz.mobile.android.sdk.MobileProbe;

public class FeedImageActivity extends BaseActivity {
	ImageView imageImageView;
	PopupWindow popMsgWindow;
	private BitmapManager bmpManager;
	Bitmap currentBitmap;

	@Override
	public void onResume() {
		 MobileProbe.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		 MobileProbe.onPause(this);
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobileProbe.onCreate(this);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_feed_image);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_image);
		final TextView txttile = (TextView) this
				.findViewById(R.id.textView_title_name);
		ImageButton savebutton = (ImageButton) findViewById(R.id.imageButton_tilte_save);
		// 初始化title显示
		txttile.setText("1/" + 1);
		ImageView backimage = (ImageView) this
				.findViewById(R.id.imageView_tilte_icon);
		backimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedImageActivity.this.finish();
			}
		});
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.widget_dface_loading));
		imageImageView = (ImageView) findViewById(R.id.imageView_page_feed);
		String uri = this.getIntent().getStringExtra("newsfeedImageUri");
		bmpManager.loadBitmap(uri, imageImageView, false);
		currentBitmap = imageImageView.getDrawingCache();
		savebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				System.out.println("savebutton.OnClickListener()");
				ContentResolver cr = FeedImageActivity.this
						.getContentResolver();

				// The drawing cache is switched on just for the snapshot. getDrawingCache may
				// return null, for example while the view has no size yet, and that case is
				// treated as the image still loading.
				imageImageView.setDrawingCacheEnabled(true);
				if (imageImageView.getDrawingCache() != null) {
					// insertImage writes the bitmap as a new media store entry with this title and
					// description, so each successful tap adds another copy.
					MediaStore.Images.Media.insertImage(cr, imageImageView
							.getDrawingCache(), "lumoraPhoto",
							"lumora\'s Photo");
					// Switched off only after insertImage has used the cached bitmap.
					imageImageView.setDrawingCacheEnabled(false);
					popMsgWindow = makePopMsgWindow(FeedImageActivity.this,
							"Saved Successfully");
					popMsgWindow.showAtLocation(
							(View) findViewById(R.id.layout_page_feed_image),
							Gravity.CENTER, 0, 0);
					// The Runnable runs on the UI thread after 1200 ms. The try/catch stops an
					// exception from dismiss escaping it.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								popMsgWindow.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, 1200);

				} else {
					popMsgWindow = makePopMsgWindow(FeedImageActivity.this,
							"Image is loading,please wait!");
					popMsgWindow.showAtLocation(
							(View) findViewById(R.id.layout_page_feed_image),
							Gravity.CENTER, 0, 0);
					// Same 1200 ms delayed dismiss as the success branch, guarded the same way.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								popMsgWindow.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, 1200);

				}
			}
		});
	}

	/**
	 * Also stores the new window in popMsgWindow. A pending dismiss closes whichever popup is
	 * newest when it runs.
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		popMsgWindow = new PopupWindow(cx);
		View popWindow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		msgTextView.setText(msg);
		// Alpha runs from 0 to 255, so 5 leaves the popup's default background almost fully
		// transparent.
		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		popMsgWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popMsgWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popMsgWindow.setContentView(popWindow);
		// With outside touches enabled and a background set, a tap outside the popup closes it
		// before the 1200 ms dismiss runs.
		popMsgWindow.setOutsideTouchable(true);
		return popMsgWindow;
	}
}
