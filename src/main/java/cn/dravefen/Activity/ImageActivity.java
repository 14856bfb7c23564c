/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the launching Intent. The
 * title shows "index/count", the back icon closes the screen, and the save button writes the
 * visible image to the device's media store. onCreate reads imageCount, the 1-based imageIndex and
 * imageUrls, hands the list to the pager adapter and jumps to page imageIndex - 1. The adapter
 * inflates one page view per position, caches it in viewMap and loads bitmaps through
 * BitmapManager; on first entry only the starting page loads its image. MyPageChangeListener ends
 * that first-entry mode, loads the selected page and updates currentImageView, which the save
 * button reads.
 */
package cn.dravefen.Activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.web.AsyncImageLoader;
import cn.dravefen.web.ImageDownloader;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class ImageActivity extends BaseActivity {
	AsyncImageLoader asyncImageLoader;
	// 是否有引进图片文件
	private boolean hasImg = false;
	// 图片张数
	int imageCount;
	int imageIndex;
	MyAdapter adapter = new MyAdapter();
	/**
	 * The image on the selected page, as seen by the save button. It is set by instantiateItem for
	 * the starting page and by onPageSelected afterwards.
	 */
	ImageView currentImageView;
	PopupWindow popMsgWindow;

	public static Handler imageDownloadHander;
	private final ImageDownloader imageDownloader = new ImageDownloader(this);
	private BitmapManager bmpManager;
	/**
	 * Stays true until the first page selection. While it is true, instantiateItem loads a bitmap
	 * only for the starting page and gives every other page the loading drawable.
	 */
	boolean bFirst = true;

	@Override
	public void onResume() {
		MobileProbe.onResume(ImageActivity.this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobileProbe.onPause(ImageActivity.this);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle bundle) {
		MobileProbe.onCreate(ImageActivity.this);
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_image);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_image);
		// The decoded loading drawable is passed to the bitmap manager that every page load goes
		// through.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.widget_dface_loading));
		TextView txttile = (TextView) findViewById(R.id.textView_title_name);
		ImageButton savebutton = (ImageButton) findViewById(R.id.imageButton_tilte_save);
		ImageView backimage = (ImageView) findViewById(R.id.imageView_tilte_icon);

		backimage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageActivity.this.finish();
			}
		});
		savebutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("savebutton.OnClickListener()");
				ContentResolver cr = getContentResolver();
				// The drawing cache gives a Bitmap of what the view currently draws. A null result
				// sends the click to the "please wait" branch, and nothing is saved.
				currentImageView.setDrawingCacheEnabled(true);
				Bitmap tmpbit = currentImageView.getDrawingCache();
				if (tmpbit != null) {
					// Writes the snapshot into the system image store under a fixed title and
					// description.
					MediaStore.Images.Media.insertImage(cr,
							tmpbit, "examplePhoto", "example's Photo");
					currentImageView.setDrawingCacheEnabled(false);
					popMsgWindow = makePopMsgWindow(ImageActivity.this,
							"Saved Successfully");
					popMsgWindow.showAtLocation(
							(View) findViewById(R.id.layout_page_image),
							Gravity.CENTER, 0, 0);
					// The popup is dismissed 1200 ms later on the UI thread. Any exception from
					// that is caught and printed.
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
					popMsgWindow = makePopMsgWindow(ImageActivity.this,
							"Image is loading,please wait!");
					popMsgWindow.showAtLocation(
							(View) findViewById(R.id.layout_page_image),
							Gravity.CENTER, 0, 0);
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
		// imageIndex is 1-based. The title shows it as is and the pager is moved to imageIndex -
		// 1; for example, imageIndex 3 of 5 gives the title "3/5" and page 2.
		imageCount = getIntent().getIntExtra("imageCount", 0);
		imageIndex = getIntent().getIntExtra("imageIndex", 0);
		imageUrls = getIntent().getStringArrayListExtra("imageUrls");
		txttile.setText(imageIndex + "/" + imageCount);
		viewPager = (ViewPager) findViewById(R.id.vp);
		viewPager.setAdapter(adapter);
		adapter.change(imageUrls);
		// The jump happens before the listener is attached, so it fires no onPageSelected and
		// bFirst stays true while the first pages are built.
		viewPager.setCurrentItem(imageIndex - 1);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	/**
	 * Inflated page views keyed by their position as a decimal string, for example "0". Each view
	 * is both the cache entry and the pager item object.
	 */
	private HashMap<String, View> viewMap = new HashMap<String, View>();
	ArrayList<String> imageUrls = new ArrayList<String>();

	private class MyAdapter extends PagerAdapter {
		private List<String> mPaths = new ArrayList<String>();

		@Override
		public int getCount() {
			return mPaths.size();
		}

		/**
		 * Only swaps the list reference, without notifying the pager; onCreate calls it right
		 * after setAdapter.
		 */
		public void change(List<String> imgpaths) {
			mPaths = imgpaths;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// 在这里做一些特殊操作,如果viewMap存储的数量过多，则清除部分view，确保内存不会溢出
			if (viewMap.size() > 8) {
				// Once more than 8 views are cached, every entry outside position ± 2 is dropped.
				// For example, at position 10 only keys "8" to "12" survive.
				for (int i = 0; i < imageUrls.size(); i++) {
					if (!(i >= position - 2 && i <= position + 2)) {
						if (viewMap.get(i + "") != null) {
							viewMap.remove(i + "");
						}
					}
				}
			}
			// A cached view is reused as is, without reloading. The same object is added and
			// returned, so isViewFromObject can match by identity.
			if (viewMap.get(position + "") == null) {
				View view = getLayoutInflater().inflate(R.layout.item_image,
						null);
				ImageView imageImageView = (ImageView) view
						.findViewById(R.id.image_album_vp);
				imageImageView.setDrawingCacheEnabled(true);
				// 首次进入时只加载当前选中的图片
				if (bFirst) {
					if (position == imageIndex - 1) {
						String imageUrl = imageUrls.get(position).toString();
						bmpManager.loadBitmap(imageUrl, imageImageView, false);
						currentImageView = imageImageView;
					} else {
						imageImageView.setImageDrawable(getResources()
								.getDrawable(R.drawable.widget_dface_loading));
					}
				} else {
					String imageUrl = imageUrls.get(position).toString();
					bmpManager.loadBitmap(imageUrl, imageImageView, false);
				}
				viewMap.put(position + "", view);
			}
			((ViewPager) collection).addView(viewMap.get(position + ""), 0);
			return viewMap.get(position + "");
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewMap.get(position + ""));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page objects are the views themselves, so identity is the whole test.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so nothing reaches restoreState.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
			// ViewGroup父容器改变完成后，do nothing
		}
	}

	/**
	 * ViewPager的PageChangeListener(页面改变的监听器)
	 * 
	 */
	private class MyPageChangeListener implements OnPageChangeListener {

		private int oldPosition = 0;

		/**
		 * 当新的页面被选中时调用
		 */
		@Override
		public void onPageSelected(int position) {
			// From the first swipe on, every newly instantiated page loads its own bitmap.
			bFirst = false;
			currentItem = position;

			oldPosition = position;
			String imageUrl = imageUrls.get(position).toString();
			// Relies on the pager having already instantiated the selected page into viewMap.
			ImageView tmpview = (ImageView) viewMap.get(position + "")
					.findViewById(R.id.image_album_vp);
			bmpManager.loadBitmap(imageUrl, tmpview, false);
			currentImageView = tmpview;
			TextView txttile = (TextView) findViewById(R.id.textView_title_name);
			// position is 0-based, so the title adds 1; for example, position 2 of 5 shows "3/5".
			txttile.setText((position + 1) + "/" + imageCount);
		}

		/**
		 * 当前页面被滑动时调用
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * 当滑动状态改变时调用
		 */
		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	private ViewPager viewPager;

	private int currentItem = 0;

	private int[] imageResId;

	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Besides returning the popup, this also stores it in popMsgWindow, which the delayed
	 * Runnables dismiss.
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		popMsgWindow = new PopupWindow(cx);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popWindow = inflater.inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		msgTextView.setText(msg);
		// Drawable alpha runs from 0 to 255, so 5 leaves the default popup background almost fully
		// transparent.
		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		popMsgWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popMsgWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popMsgWindow.setContentView(popWindow);
		popMsgWindow.setOutsideTouchable(true);
		return popMsgWindow;

	}

	/**
	 * Any message posted here moves the pager to currentItem, the last selected position.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

}
