/*
 * Shows a user's profile: header fields, avatar, up to five album thumbnails and a pull-to-refresh
 * news feed with load-more paging and an inline comment bar. onCreate binds the views and starts
 * ProfileInitAsyncTask, which fetches the user, feed and album off the UI thread and then fills
 * the header, photo slots and list adapter. The adapter is bound to mylist, which getList rebuilds
 * from myNewsfeedList and getMoreList extends, so those two lists must grow in step for click
 * positions to match. lastWeiboID and isLoding carry the paging state between the scroll listener
 * and LoadMoreNewsFeedAsyncTask. The public static handlers start a feed reload or open the
 * comment bar, and SendCommentAsyncTask reloads the feed after a comment is accepted.
 */
package cn.dravefen.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.UI.PullToRefreshListView;
import cn.dravefen.adapter.NewsFeedSimpleAdapter;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.NewsFeed;
import cn.dravefen.model.NewsFeedImage;
import cn.dravefen.model.Photo;
import cn.dravefen.model.User;
import cn.dravefen.web.AsyncImageLoader;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileActivity extends Activity {
	TextView unameTextView;
	TextView countryTextView;
	TextView locationTextView;
	TextView birthTextView;
	ImageView sexImaegView;
	ImageView faceImaegView;
	ImageView photo_1, photo_2, photo_3, photo_4, photo_5;

	/**
	 * The five photo slots in screen order; slot i shows photoList item i, so the add order in
	 * onCreate fixes which view gets which photo.
	 */
	ArrayList<ImageView> photoImageViewList = new ArrayList<ImageView>();
	/**
	 * Row maps the adapter is bound to; the adapter keeps this same list object, so getList and
	 * getMoreList change it in place and notifyDataSetChanged shows the result.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	/**
	 * Receives getList's return value, which is mylist itself rather than a separate list.
	 */
	ArrayList<HashMap<String, Object>> newsFeedDatalist = new ArrayList<HashMap<String, Object>>();
	NewsFeedSimpleAdapter newsFeedSimpleAdapter;
	PullToRefreshListView newsFeedListView;
	User user;
	/**
	 * Feed items behind the rows; list position p shows item p - 1.
	 */
	ArrayList<NewsFeed> myNewsfeedList = new ArrayList<NewsFeed>();
	/**
	 * The page from the latest load-more request, or null after that request threw.
	 */
	ArrayList<NewsFeed> myNewsfeedListMore;
	/**
	 * Id of the last row built, sent as the paging cursor; getList and getMoreList overwrite it,
	 * and an empty list leaves the old value.
	 */
	String lastWeiboID = "";
	/**
	 * Set by the scroll listener before a load-more starts so that scrolling cannot start a second
	 * one while it runs.
	 */
	boolean isLoding = false;
	private RelativeLayout mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	private LayoutInflater mInflater;
	TableRow row;
	ArrayList<Photo> photoList = new ArrayList<Photo>();
	/**
	 * Replaced on each makePopMsgWindow call; GetImageDataTask dismisses whichever popup this
	 * field holds when it finishes.
	 */
	PopupWindow popMsgWindow;
	private BitmapManager bmpManager;
	AsyncImageLoader asyncImageLoader;

	ImageButton okImageButton;
	EditText commentEditText;
	RelativeLayout bottomBarRelativeLayout;
	RelativeLayout newsfeedRelativeLayout;

	InputMethodManager imm;
	String sendCommentContent;
	/**
	 * Set by ShowBottomBarHandler from the message bundle and read by SendCommentAsyncTask as the
	 * target of the comment.
	 */
	String clickedNewsFeed_id;
	public static ShowBottomBarHandler showBottomBarHandler;
	LayoutInflater inflater;

	public static RefreshDataHandler refreshDataHandler;

	EditText commentContentEditText;

	/**
	 * Get Image Data Task
	 */

	private class GetImageDataTask extends AsyncTask<String, Integer, String> {
		/**
		 * Starts empty so onPostExecute finds an empty list, not a stale one, when the request
		 * throws before assigning it.
		 */
		ArrayList<Photo> albumPhotoList = new ArrayList<Photo>();

		/**
		 * The first parameter is the user id and the second is the album id, matching the
		 * photo click's execute call.
		 */
		protected String doInBackground(String... params) {
			try { 
				albumPhotoList = Photo.getTObject(EnumRequestAct.statuses__photo_content, params[0].toString(), params[1].toString());
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} 

		@Override
		protected void onPostExecute(String result) {
			// The loading popup shown by the photo click is closed first, whether or not any
			// photos came back.
			popMsgWindow.dismiss();
			// No photos came (the request failed): no image page opens.
			if (albumPhotoList == null || albumPhotoList.isEmpty()) {
				super.onPostExecute(result);
				return;
			}
			Intent imageIntent = new Intent();
			// For example, 3 album photos give imageUrls with 3 save paths, imageCount 3, and
			// imageUrl set to the first path.
			ArrayList<String> imgpaths = new ArrayList<String>();
			for (int i = 0; i < albumPhotoList.size(); i++) {
				imgpaths.add(albumPhotoList.get(i).getSavepath());
			}
			imageIntent.putStringArrayListExtra("imageUrls", imgpaths);
			imageIntent.putExtra("imageCount", albumPhotoList.size());
			imageIntent.putExtra("imageIndex", 1);
			imageIntent.putExtra("imageUrl", albumPhotoList.get(0).getSavepath());
			imageIntent.setClass(ProfileActivity.this, ImageActivity.class);
			ProfileActivity.this.startActivity(imageIntent);
			super.onPostExecute(result);
		}
	}

	/**
	 * Refresh image call
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 2 comes from the avatar click, so only the header is reloaded; the feed detail page
		// (1) and the send-feed page (0) reload the feed. resultCode and data are not read, so any
		// return from those pages triggers a reload.
		if (requestCode == 2) {
			// update icon
			new RefreshHeadDataTask().execute((Void[]) null);
		} else {
			new RefreshDataTask().execute((Void[]) null);
		}

	}

	/*
	 * MobileProbe
	 */
	public void onResume() {
		// The probe is told of each lifecycle step before the framework's own handling runs.
		MobileProbe.onResume(this);
		super.onResume();
	}

	public void onPause() {
		MobileProbe.onPause(this);
		super.onPause();
	}

	/**
	 * Refresh profile call
	 */
	class ProfileInitAsyncTask extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... params) {
			// The "user" extra picks the data source: "me" loads the signed-in profile, its
			// timeline and its album; "other" loads a friend's profile and feed by the "user_id"
			// extra and leaves photoList as it was. Any other value fetches nothing, and
			// onPostExecute returns with user still null.
			String flag = ProfileActivity.this.getIntent().getStringExtra("user");
			try {
				if ("me".equals(flag)) {
				
					user = User.getTObject(EnumRequestAct.user__show);
					myNewsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__user_timeline);
					// Uses the uid of the user fetched just above, so this call must follow it.
					photoList = Photo.getTObject(EnumRequestAct.statuses__space_album, user.getUid());
				} else if ("other".equals(flag)) {
					String user_id = getIntent().getStringExtra("user_id");
					user = User.getTObject(EnumRequestAct.statuses__friend_id, user_id);
					myNewsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__friend_feed, user_id);
				}
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// With no user nothing is filled and no adapter is created; the later refresh tasks
			// check newsFeedSimpleAdapter for null for this reason.
			if (user != null) { 
				unameTextView.setText(user.getUname());
				// A country value of "0" is shown as an empty field.
				if (user.getCountry().equals("0"))
					countryTextView.setText("");
				else
					countryTextView.setText(user.getCountry());
				locationTextView.setText(user.getLocation());
				birthTextView.setText(user.getBrith());
				// Only an exact match with this fixed string shows the male icon; every other
				// value, including an empty one, shows the female icon.
				if (user.getSex().equals("\u7537")) {
					sexImaegView.setImageResource(R.drawable.sex_male);
				} else {
					sexImaegView.setImageResource(R.drawable.sex_female);
				}
				bmpManager.loadBitmap(user.getFace(), faceImaegView, false);
				// Opens SignupStepFourActivity with the current face URL under request code 2,
				// whose return makes onActivityResult run RefreshHeadDataTask.
				faceImaegView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent faceIntent = new Intent();
						faceIntent.putExtra("userface", user.getFace());
						faceIntent.setClass(ProfileActivity.this, SignupStepFourActivity.class);
						ProfileActivity.this.startActivityForResult(faceIntent, 2);
					}
				});

				// Set Image View
				for (int i = 0; i < 5 && i < photoList.size(); i++) {
					// Final locals give each listener and image callback its own photo and view
					// rather than the loop's last ones.
					final Photo photo = photoList.get(i);
					final ImageView imageView = photoImageViewList.get(i);
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							popMsgWindow = makePopMsgWindow(getWindow().getContext(), "Loading...");
							popMsgWindow.showAtLocation((View) findViewById(R.id.layout_newsfeed), Gravity.CENTER, 0, 0);
							// The user id and album id become params[0] and params[1] of
							// GetImageDataTask, which dismisses the popup shown just above.
							new GetImageDataTask().execute(photo.getUserId(), photo.getAlbumId());
						}
					});
					// Async load image
					asyncImageLoader.loadBitmap(photo.getSavepath(), new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							imageView.setImageBitmap(imageBitmap);
						}
					}, 6);
				}

				// This hides the slots with no photo. For example, with 2 photos, slots 2 to 4 are
				// hidden. With 5 or more photos, nothing is hidden.
				for (int i = photoList.size(); i < 5; i++) {
					ImageView imageView = photoImageViewList.get(i);
					imageView.setVisibility(View.GONE);
				}

				// Set newsfeed adapter and list view
				newsFeedDatalist = getList();
				newsFeedSimpleAdapter = getAdapter();
				newsFeedListView.setAdapter(newsFeedSimpleAdapter);
				// The list slides up from 500 pixels below its place to its place over 500 ms.
				Animation anim = new TranslateAnimation(0, 0, 500, 0);
				anim.setDuration(500);
				newsFeedListView.setAnimation(anim);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileProbe.onCreate(this);
		super.onCreate(savedInstanceState);
		// A custom title feature has to be requested before setContentView, as the platform
		// requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_profile);

		// SetTitle
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		((TextView) getWindow().findViewById(R.id.textView_title_name)).setText(R.string.title_profile); 
		// The title bar widgets live in the window's custom title, so they are looked up on the
		// window rather than the content view.
		ImageButton commitImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_commit);
		ImageView backImageButton = (ImageView) getWindow().findViewById(R.id.imageView_tilte_icon);
		ImageButton logoutImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_logout);
		ImageButton noticeImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_notice);
		ImageButton sendfeedImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_newsfeed);
		// Three title buttons are hidden; the back icon and the send-feed button stay and get
		// their handlers below.
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		commitImageButton.setVisibility(View.GONE);

		backImageButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				Log.d("profile", "finish()");
				ProfileActivity.this.finish();
			}
		});

		sendfeedImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent sendfeedIntent = new Intent();
				// The send-feed page starts with request code 0, so its return reloads the feed
				// through onActivityResult.
				sendfeedIntent.putExtra("flag", "MainActivity");
				sendfeedIntent.setClass(ProfileActivity.this, SendFeedActivity.class);
				startActivityForResult(sendfeedIntent, 0);
			}
		});

		//Init Parameter
		asyncImageLoader = new AsyncImageLoader();
		// The loading bitmap is handed to BitmapManager as the image it starts from before a face
		// has loaded.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(this.getResources(), R.drawable.widget_dface_loading));
		unameTextView = (TextView) findViewById(R.id.textView_userUname);
		countryTextView = (TextView) findViewById(R.id.textView_userCountry);
		locationTextView = (TextView) findViewById(R.id.textView_userLocation);
		birthTextView = (TextView) findViewById(R.id.textView_userBirthday);
		sexImaegView = (ImageView) findViewById(R.id.imageView_userSex);
		faceImaegView = (ImageView) findViewById(R.id.imageView_UserAvatar);
		photo_1 = (ImageView) findViewById(R.id.imageView_profile_photo_1);
		photo_2 = (ImageView) findViewById(R.id.imageView_profile_photo_2);
		photo_3 = (ImageView) findViewById(R.id.imageView_profile_photo_3);
		photo_4 = (ImageView) findViewById(R.id.imageView_profile_photo_4);
		photo_5 = (ImageView) findViewById(R.id.imageView_profile_photo_5);
		photoImageViewList.add(photo_1);
		photoImageViewList.add(photo_2);
		photoImageViewList.add(photo_3);
		photoImageViewList.add(photo_4);
		photoImageViewList.add(photo_5);
		bottomBarRelativeLayout = (RelativeLayout) findViewById(R.id.newsfeed_bottom_bar);
		newsfeedRelativeLayout = (RelativeLayout) findViewById(R.id.layout_newsfeed);
		// The OK button is looked up under the news feed layout and the text box under the bottom
		// bar; ShowBottomBarHandler uses both.
		okImageButton = (ImageButton) newsfeedRelativeLayout.findViewById(R.id.imageButton_comment_ok);
		commentEditText = (EditText) bottomBarRelativeLayout.findViewById(R.id.editText_comment);
		newsFeedListView = (PullToRefreshListView) findViewById(R.id.listview_porfile_newsfeed);
		// Runs before any adapter is set, while the list is still empty.
		newsFeedListView.setSelection(4);
		// The comment bar stays hidden until ShowBottomBarHandler shows it for a clicked feed
		// item.
		bottomBarRelativeLayout.setVisibility(View.GONE);
		// Built here on the UI thread, so their handleMessage runs there; each new instance of
		// this activity replaces the static fields.
		refreshDataHandler = new RefreshDataHandler();
		showBottomBarHandler = new ShowBottomBarHandler();

		//add pull to refresh
		newsFeedListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Reload data from server
				new GetDataTask().execute();
			}
		});

		row = (TableRow) findViewById(R.id.row);
		ProfileInitAsyncTask initTask = new ProfileInitAsyncTask();
		// onPostExecute runs on the UI thread after onCreate returns, so the footer and listeners
		// set up below are in place before the adapter is set.
		initTask.execute((String) null);
		// get more list event
		newsFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// An empty list returns here, which also covers calls made before the adapter is
				// set.
				if (totalItemCount == 0) {
					return;
				}
				// For example, first visible 10 and 5 visible give 15; with 15 items in total,
				// counting the footer, the bottom has been reached.
				final int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem == totalItemCount) {
					if (!isLoding) {
						isLoding = true;
						// The footer row is shown as the loading indicator;
						// LoadMoreNewsFeedAsyncTask hides it again when it finishes.
						mRefreshView.setVisibility(View.VISIBLE);
						System.out.println("loading...");
						// call loadmore asyntask
						new LoadMoreNewsFeedAsyncTask().execute(lastWeiboID);
					}
				}
			}
		});

		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The pull-to-refresh header layout is reused as a "Loading More..." footer; its arrow and
		// progress bar are hidden, and the row stays hidden until a load-more starts.
		mRefreshView = (RelativeLayout) mInflater.inflate(R.layout.pull_to_refresh_header, null, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		mRefreshViewText.setText("Loading More...");
		mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshView.setVisibility(View.GONE);
		// Added here, before the init task's onPostExecute calls setAdapter, matching the older
		// platform rule that footers come before the adapter.
		newsFeedListView.addFooterView(mRefreshView);
		setUpListeners();
	}

	private void setUpListeners() {
		newsFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The list position runs one ahead of the index in myNewsfeedList, so position 1
				// opens the first feed item.
				// the pull-to-refresh header and the "Loading More..." footer have no post behind them
				if (position < 1 || position > myNewsfeedList.size()) {
					return;
				}
				NewsFeed currentNewsFeed = myNewsfeedList.get(position - 1);
				DraveFenApplication draveFenApplication = (DraveFenApplication) getApplication();
				// The item is handed over through the application's shared data map under
				// "currentNewsFeed"; request code 1 makes the return reload the feed.
				draveFenApplication.getData().put("currentNewsFeed", currentNewsFeed);
				Intent newsfeedDetailIntent = new Intent();
				newsfeedDetailIntent.setClass(ProfileActivity.this, NewsFeedDetailActivity.class);
				startActivityForResult(newsfeedDetailIntent, 1);
			}
		});
	}

	/**
	 * get news feed list
	 * 
	 * @return news feed list
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		// Cleared first so that a rebuild replaces the rows instead of appending duplicates to the
		// list the adapter holds.
		mylist.clear();
		for (int i = 0; i < myNewsfeedList.size(); i++) {
			NewsFeed newsFeed = myNewsfeedList.get(i);
			NewsFeedImage newsFeedImage = newsFeed.getType_data();
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Each key must match an entry in getAdapter's key array, or that value is not shown.
			map.put("newsfeed_id", newsFeed.getWeibo_id());
			map.put("userface", R.drawable.logo);
			map.put("newsfeed_uname", newsFeed.getUname());
			map.put("newsfeed_comment_uname", newsFeed.getComment_user_name());
			map.put("newsfeed_content", newsFeed.getContent());
			System.out.println("newsfeed content => " + newsFeed.getContent());
			map.put("newsfeed_ctime", newsFeed.getCtime());
			map.put("newsfeed_face", newsFeed.getFace());
			map.put("newsfeed_smallImage", R.drawable.logo);
			map.put("newsfeed_type", newsFeed.getType());
			// Items without image data get an empty thumbnail URI rather than no key.
			if (newsFeedImage == null) {
				map.put("newsfeed_smallImage_uri", "");
			} else {
				System.out.println("newsfeed_smallImage_uri=>" + newsFeedImage.getThumburl());
				map.put("newsfeed_smallImage_uri", newsFeedImage.getThumburl());
			}
			map.put("newsfeed_ding_count", newsFeed.getCount_ding());
			map.put("newsfeed_ding_self", newsFeed.getSelf_ding());
			map.put("newsfeed_comment_count", newsFeed.getComment());
			lastWeiboID = newsFeed.getWeibo_id();
			mylist.add(map);
		}
		return mylist;
	}

	/**
	 * append the loaded-more newsfeed items to the list
	 * 
	 * @return news feed list
	 */
	private ArrayList<HashMap<String, Object>> getMoreList() {
		// Appends without clearing, so after myNewsfeedList.addAll the rows keep the same order as
		// the items; for example, 10 rows plus a page of 5 give rows for positions 1 to 15.
		for (int i = 0; i < myNewsfeedListMore.size(); i++) {
			NewsFeed newsFeed = myNewsfeedListMore.get(i);
			NewsFeedImage newsFeedImage = newsFeed.getType_data();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("newsfeed_id", newsFeed.getWeibo_id());
			map.put("userface", R.drawable.logo);
			map.put("newsfeed_uname", newsFeed.getUname());
			map.put("newsfeed_comment_uname", newsFeed.getComment_user_name());
			map.put("newsfeed_content", newsFeed.getContent());
			System.out.println("newsfeed content => " + newsFeed.getContent());
			map.put("newsfeed_ctime", newsFeed.getCtime());
			map.put("newsfeed_face", newsFeed.getFace());
			map.put("newsfeed_smallImage", R.drawable.logo);
			map.put("newsfeed_type", newsFeed.getType());
			if (newsFeedImage == null) {
				map.put("newsfeed_smallImage_uri", "");
			} else {
				System.out.println("newsfeed_smallImage_uri=>" + newsFeedImage.getThumburl());
				map.put("newsfeed_smallImage_uri", newsFeedImage.getThumburl());
			}
			map.put("newsfeed_ding_count", newsFeed.getCount_ding());
			map.put("newsfeed_ding_self", newsFeed.getSelf_ding());
			map.put("newsfeed_comment_count", newsFeed.getComment());
			lastWeiboID = newsFeed.getWeibo_id();
			mylist.add(map);
		}
		return mylist;
	}

	/**
	 * get newsfeed adapter
	 * 
	 * @return newsfeed adapter
	 */
	private NewsFeedSimpleAdapter getAdapter() {
		// Keys and view ids pair by position, 13 of each; the middle image view receives both the
		// small image and the type, and the ding view both the count and the self flag.
		NewsFeedSimpleAdapter adapter = new NewsFeedSimpleAdapter(this, mylist, R.layout.item_newsfeed, new String[] { "newsfeed_id", "userface",
				"newsfeed_uname","newsfeed_comment_uname", "newsfeed_content", "newsfeed_ctime", "newsfeed_face", "newsfeed_smallImage", "newsfeed_type",
				"newsfeed_smallImage_uri", "newsfeed_ding_count", "newsfeed_ding_self", "newsfeed_comment_count" }, new int[] { R.id.textView_newsfeed_id,
				R.id.imageView_userface, R.id.textView_newsfeed_uname, R.id.textView_newsfeed_uname_qiang, R.id.textView_newsfeed_content,
				R.id.textView_newsfeed_ctime, R.id.textView_newsfeed_face, R.id.imageView_newsfeed_middleImage, R.id.imageView_newsfeed_middleImage,
				R.id.textView_newsfeed_middleImage, R.id.textView_newsfeed_ding, R.id.textView_newsfeed_ding, R.id.textView_newsfeed_comment });
		return adapter;
	}

	/**
	 * make popup window
	 * @return popup window
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		// Stores the new popup in the field as well as returning it, so the field always names the
		// latest popup.
		popMsgWindow = new PopupWindow(cx);

		View popWindow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		msgTextView.setText(msg);
		// A drawable alpha of 5 out of 255 leaves the popup background almost fully transparent.
		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		popMsgWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popMsgWindow.setHeight(LayoutParams.WRAP_CONTENT);

		popMsgWindow.setContentView(popWindow);
		popMsgWindow.setOutsideTouchable(true);
		return popMsgWindow;
	}

	/**
	 * get news feed data
	 *
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try { 
				// Uses the same timeline request as the init task's "me" branch; if it throws,
				// myNewsfeedList keeps its old items and getList rebuilds the same rows.
				myNewsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__user_timeline);
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			getList();
			// Without an adapter the profile never came, and there is no list to refresh.
			if (newsFeedSimpleAdapter != null) {
				newsFeedSimpleAdapter.notifyDataSetChanged();
			}
			// Called on every path so that the pull-to-refresh header resets even after a failed
			// request or with no adapter.
			newsFeedListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * refresh data
	 *
	 */
	public class RefreshDataHandler extends Handler {
		/**
		 * The message content is not read; any message starts a feed reload.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			new RefreshDataTask().execute((Void[]) null);
		}
	}

	/**
	 * Does the same work as GetDataTask without ending a pull-to-refresh; onActivityResult,
	 * RefreshDataHandler and a successful comment start it.
	 */
	class RefreshDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try { 
				myNewsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__user_timeline);
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			getList();
			if (newsFeedSimpleAdapter != null) {
				newsFeedSimpleAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	class RefreshHeadDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try { 
				// Reloads only the profile, so the feed and photo slots keep their current data.
				user = User.getTObject(EnumRequestAct.user__show);
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The face is loaded again, and the adapter flag is set before notifyDataSetChanged so
			// that the redraw sees it.
			bmpManager.reLoadBitmap(user.getFace(), faceImaegView, false);
			newsFeedSimpleAdapter.bReload = true;
			newsFeedSimpleAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * load more feed
	 */
	class LoadMoreNewsFeedAsyncTask extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... lastIds) {
			try { 
				// Requests the page that follows the id passed in, which the scroll listener takes
				// from lastWeiboID.
				myNewsfeedListMore = NewsFeed.getTObjectArray(EnumRequestAct.statuses__user_loadmore, lastIds[0]);
			} catch (org.json.JSONException e) {
				myNewsfeedListMore = null;
				e.printStackTrace();
			} catch (Exception e) {
				// A failed request leaves no earlier page behind to be appended again.
				myNewsfeedListMore = null;
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The footer is hidden whether or not the page arrived.
			mRefreshView.setVisibility(View.GONE);
			if (myNewsfeedListMore != null) {
				// The items and rows are appended together so that position p still maps to item p
				// - 1.
				myNewsfeedList.addAll(myNewsfeedListMore);
				getMoreList();
				newsFeedSimpleAdapter.notifyDataSetChanged();
				isLoding = false;
			}
		}
	}

	public class ShowBottomBarHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The feed id arrives in the message bundle under "newsfeed_id" and is kept for
			// SendCommentAsyncTask.
			clickedNewsFeed_id = msg.getData().getString("newsfeed_id");

			// show the bottombar
			bottomBarRelativeLayout.setVisibility(View.VISIBLE);
			commentEditText.requestFocus();

			// The keyboard request runs 100 ms later on the UI thread, after the focus request
			// above.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					imm = (InputMethodManager) ProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(commentEditText, InputMethodManager.SHOW_FORCED);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}, 100);

			// Each message sets a new listener, replacing the one from the previous message.
			okImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendCommentContent = commentEditText.getText().toString().trim();
					// Trimming means text of only spaces, such as "   ", becomes "" and sends
					// nothing.
					if (!sendCommentContent.isEmpty()) {

						new SendCommentAsyncTask().execute();
					}
				}
			});
		}
	}

	class SendCommentAsyncTask extends AsyncTask {
		/**
		 * Stays null when the request throws, which onPostExecute handles as a failed send.
		 */
		AppMessage appMessage;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				appMessage = AppMessage.getTObject(EnumRequestAct.statuses__comment, clickedNewsFeed_id, sendCommentContent);
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null reply closes the bar, clears the text and shows the failure popup; imm is the
			// manager stored by ShowBottomBarHandler's delayed runnable.
			if (appMessage == null) {
				imm.hideSoftInputFromWindow(ProfileActivity.this.getCurrentFocus().getWindowToken(), 0);
				bottomBarRelativeLayout.setVisibility(View.GONE);
				commentEditText.getEditableText().clear();

				// send failed show window
				final PopupWindow popMsgWindow = makePopMsgWindow(ProfileActivity.this.getWindow().getContext(), "Comment send failed");
				popMsgWindow.showAtLocation((View) ProfileActivity.this.findViewById(R.id.layout_newsfeed), Gravity.CENTER, 0, 0);
				// The popup closes after 1200 ms on the UI thread.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						popMsgWindow.dismiss();
					}
				}, 1200);

			} else if ("00007".equals(appMessage.getCode())) {
				imm.hideSoftInputFromWindow(ProfileActivity.this.getCurrentFocus().getWindowToken(), 0);
				bottomBarRelativeLayout.setVisibility(View.GONE);
				commentEditText.getEditableText().clear();
				// The timeline is reloaded so that the rows reflect the comment just sent.
				new RefreshDataTask().execute((Void[]) null);
				final PopupWindow popMsgWindow = makePopMsgWindow(ProfileActivity.this.getWindow().getContext(), "Comment send successed");
				popMsgWindow.showAtLocation((View) ProfileActivity.this.findViewById(R.id.layout_newsfeed), Gravity.CENTER, 0, 0);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						popMsgWindow.dismiss();
					}
				}, 1200);

			}
		}
	}
}
