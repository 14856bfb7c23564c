/*
 * Shows another user's profile: their details, up to five album photos and their news feed, with
 * pull-to-refresh, load-more on scroll, commenting, messaging and unfriending. onCreate binds the
 * views and starts ProfileInitAsyncTask, whose completion on the UI thread fills the header and
 * builds the feed adapter over mylist. Later tasks refetch into the shared fields user and
 * myNewsfeedList, then either rebuild mylist through getList or extend it through getMoreList.
 * lastWeiboID is written while rows are built and becomes the cursor that the next load-more
 * request sends; isLoding keeps a second load-more from starting. Two static handlers let other
 * screens open the comment bar for a post or trigger a refresh.
 */
package cn.dravefen.Activity;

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
import android.view.ViewGroup;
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

import org.json.JSONException;

public class OtherProfileActivity extends BaseActivity {
	TextView unameTextView, birthTextView, locationTextView, countryTextView;
	ImageView faceImaegView, sexImaegView, unfriendImageView;
	ArrayList<HashMap<String, Object>> adapterList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Row maps that back the feed adapter; they are rebuilt in place by getList and appended to by
	 * getMoreList, so row order follows myNewsfeedList.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	AsyncImageLoader asyncImageLoader;
	/**
	 * After the first load this points at the same list as mylist, because getList returns mylist
	 * itself.
	 */
	ArrayList<HashMap<String, Object>> newsFeedDatalist = new ArrayList<HashMap<String, Object>>();
	NewsFeedSimpleAdapter newsFeedSimpleAdapter;
	PullToRefreshListView newsFeedListView;
	RelativeLayout bottomBarRelativeLayout, newsfeedRelativeLayout;
	ImageButton okImageButton;
	EditText commentEditText;
	EditText commentContentEditText;
	/**
	 * Trimmed comment text read by SendCommentAsyncTask in the background; it is set by the OK
	 * button just before the task starts.
	 */
	String sendCommentContent;
	InputMethodManager imm;
	/**
	 * Id of the post being commented on, taken from the message that opened the bottom bar.
	 */
	String clickedNewsFeed_id;
	/**
	 * Static so code outside this activity can post to them; each onCreate replaces them with
	 * handlers bound to the newest instance.
	 */
	public static ShowBottomBarHandler showBottomBarHandler;
	public static RefreshDataHandler refreshDataHandler;
	String user_id;
	/**
	 * Id of the last post turned into a row, sent as the paging cursor by
	 * LoadMoreNewsFeedAsyncTask; it stays "" until a feed with at least one post is built.
	 */
	String lastWeiboID = "";
	ImageView photo_1, photo_2, photo_3, photo_4, photo_5;
	PopupWindow popMsgWindow;
	TableRow row;
	ArrayList<Photo> photoList = new ArrayList<Photo>();
	/**
	 * The five photo slots in screen order; slot i shows photoList entry i.
	 */
	ArrayList<ImageView> photoImageViewList = new ArrayList<ImageView>();
	boolean isLoding = false;// 是否在加载，用于控制加载新微博的标记
	private RelativeLayout mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	private LayoutInflater mInflater;
	private BitmapManager bmpManager;
	/**
	 * myNewsfeedList holds every loaded post in row order, and myNewsfeedListMore holds only the
	 * page fetched by the latest load-more, or null after a failed request.
	 */
	ArrayList<NewsFeed> myNewsfeedList, myNewsfeedListMore;
	LayoutInflater inflater;
	/**
	 * Stays null until a fetch succeeds; the click and init handlers check this before reading it.
	 */
	User user;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return refetches the feed, whatever the request or result code, so counts changed on
		// the message or detail screen show up here.
		new RefreshDataTask().execute((Void[]) null);
	}

	@Override
	public void onResume() {
		// call MobileProbe.onResume(Context context) method in any Activity
		// you want to do statistics
		MobileProbe.onResume(this);
		super.onResume();

	}

	@Override
	public void onPause() {
		// call MobileProbe.onPause(Context context) method in any Activity you
		// want to do statistics
		MobileProbe.onPause(this);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		MobileProbe.onCreate(this);
		
		
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be set with setFeatureInt after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		((TextView) getWindow().findViewById(R.id.textView_title_name)).setText(R.string.title_profile);
		final ImageButton commitImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_commit);
		ImageView backImageButton = (ImageView) getWindow().findViewById(R.id.imageView_tilte_icon);
		ImageButton logoutImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_logout);
		ImageButton noticeImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_notice);
		ImageButton sendMessageImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_newsfeed);
		// The shared title bar layout carries buttons this screen does not use, so they are hidden
		// and only back and send-message stay.
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		commitImageButton.setVisibility(View.GONE);
		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("profile", "finish()");
				OtherProfileActivity.this.finish();
			}

		});
		sendMessageImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Nobody to write to while the profile has not come.
				if (user == null) {
					return;
				}
				Intent sendmesIntent = new Intent();
				sendmesIntent.setClass(OtherProfileActivity.this, SendMessageActivity.class);
				sendmesIntent.putExtra("flag", "create");
				sendmesIntent.putExtra("from_uid", user.getUid());
				sendmesIntent.putExtra("from_uname", user.getUname());
				startActivityForResult(sendmesIntent, 0);
			}
		});
		// 初始化异步加载图片类
		asyncImageLoader = new AsyncImageLoader();
		// 图片载入
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(this.getResources(), R.drawable.widget_dface_loading));
		// 资料控件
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
		unfriendImageView = (ImageView) findViewById(R.id.imageView_profile_unfriend);
		// The unfriend button appears only when the intent extra isfriend is exactly "1"; a
		// missing extra or any other value leaves it hidden.
		if ("1".equals(getIntent().getStringExtra("isfriend"))) {
			unfriendImageView.setVisibility(View.VISIBLE);
			unfriendImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new UnfriendAsyncTask().execute((Void[]) null);

				}
			});
		}
		bottomBarRelativeLayout = (RelativeLayout) findViewById(R.id.newsfeed_bottom_bar);
		newsfeedRelativeLayout = (RelativeLayout) findViewById(R.id.layout_newsfeed);
		okImageButton = (ImageButton) newsfeedRelativeLayout.findViewById(R.id.imageButton_comment_ok);
		commentEditText = (EditText) bottomBarRelativeLayout.findViewById(R.id.editText_comment);
		// The comment bar stays hidden until ShowBottomBarHandler receives a message naming a
		// post.
		bottomBarRelativeLayout.setVisibility(View.GONE);
		refreshDataHandler = new RefreshDataHandler();
		showBottomBarHandler = new ShowBottomBarHandler();
		newsFeedListView = (PullToRefreshListView) findViewById(R.id.listview_porfile_newsfeed);
		newsFeedListView.setSelection(4);
		// Set a listener to be invoked when the list should be refreshed.
		newsFeedListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		row = (TableRow) findViewById(R.id.row);
		// Load-more starts when the last row is on screen; for example, with 10 rows counting the
		// header and footer, first visible 6 and 4 visible gives 6 + 4 = 10 and starts a load if
		// none is running.
		newsFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			/*
			 * 对正在滚动的事件的监控
			 * 
			 * @see android.widget.AbsListView.OnScrollListener#onScroll(android
			 * .widget.AbsListView, int, int, int)
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 判断滚动到底部，且不在刷新中

				if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount) == totalItemCount
						&& isLoding == false) {
					
					isLoding = true;//控制不能重复加载，在没加载成功前不能再次加载
					//当滑到地后，设置mRefreshView 为可视
					mRefreshView.setVisibility(View.VISIBLE);
					System.out.println("loading...");

					// 调用异步类加载数据
					new LoadMoreNewsFeedAsyncTask().execute(lastWeiboID);
				}
			}

		});

		// 初始化资料页数据
		ProfileInitAsyncTask initTask = new ProfileInitAsyncTask();
		// The task's onPostExecute runs on the UI thread after onCreate returns, so the footer set
		// up below already exists when rows are first added.
		initTask.execute((String) null);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The pull-to-refresh header layout is reused as a load-more footer, relabelled, with its
		// arrow and spinner hidden; the whole view stays hidden until a scroll reaches the bottom.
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
		// The footer is attached here, before ProfileInitAsyncTask sets the adapter, and counts as
		// the last row in totalItemCount.
		newsFeedListView.addFooterView(mRefreshView);

		setUpListeners();
	}

	/**
	 * 声明事件
	 */
	private void setUpListeners() {
		// The chosen post reaches NewsFeedDetailActivity through the application's shared data map
		// under "currentNewsFeed", not as an intent extra.
		newsFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The row position is shifted down by one to index myNewsfeedList, so row 1 opens
				// feed item 0; the adapter rows and myNewsfeedList must stay in the same order for
				// this to hold.
				// the pull-to-refresh header and the "Loading More..." footer have no post behind them
				if (position < 1 || position > myNewsfeedList.size()) {
					return;
				}
				NewsFeed currentNewsFeed = myNewsfeedList.get(position - 1);
				DraveFenApplication draveFenApplication = (DraveFenApplication) OtherProfileActivity.this.getApplication();
				draveFenApplication.getData().put("currentNewsFeed", currentNewsFeed);
				Intent newsfeedDetailIntent = new Intent();
				newsfeedDetailIntent.setClass(OtherProfileActivity.this, NewsFeedDetailActivity.class);
				// Request code 1; when the detail screen returns, onActivityResult refreshes the
				// feed.
				startActivityForResult(newsfeedDetailIntent, 1);
			}
		});
	}

	/**
	 * 初始化List对象
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		// The list is cleared and refilled in place rather than replaced, because this same mylist
		// instance was given to the adapter in getAdapter, and callers follow with
		// notifyDataSetChanged.
		mylist.clear();
		for (int i = 0; i < myNewsfeedList.size(); i++) {
			NewsFeed newsFeed = myNewsfeedList.get(i);
			NewsFeedImage newsFeedImage = newsFeed.getType_data();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("newsfeed_id", newsFeed.getWeibo_id());
			// Fixed drawables fill the face and small-image keys; the real pictures come through
			// the face and thumbnail URL keys.
			map.put("userface", R.drawable.logo);
			// Every row shows the profile owner's name, taken from user rather than from the post,
			// so user must be non-null here.
			map.put("newsfeed_uname", user.getUname());
			map.put("newsfeed_comment_uname", newsFeed.getComment_user_name());
			map.put("newsfeed_content", newsFeed.getContent());
			System.out.println("newsfeed content => " + newsFeed.getContent());
			map.put("newsfeed_ctime", newsFeed.getCtime());
			map.put("newsfeed_face", newsFeed.getFace_api());
			map.put("newsfeed_smallImage", R.drawable.logo);
			map.put("newsfeed_type", newsFeed.getType());
			// A post with no image data gets an empty thumbnail URL instead of a missing key.
			if(newsFeedImage == null){
				map.put("newsfeed_smallImage_uri", "");
			}else{
				System.out.println("newsfeed_smallImage_uri=>"+newsFeedImage.getThumburl());
				map.put("newsfeed_smallImage_uri", newsFeedImage.getThumburl());
			}

			map.put("newsfeed_ding_count", newsFeed.getCount_ding());
			map.put("newsfeed_ding_self", newsFeed.getSelf_ding());
			map.put("newsfeed_comment_count", newsFeed.getComment());

			// Overwritten on each pass, so it ends as the last post's id; posts a, b, c leave "c",
			// and an empty feed leaves the earlier value.
			this.lastWeiboID = newsFeed.getWeibo_id();

			mylist.add(map);

		}
		return mylist;
	}
	// 加载更多时用的方法

	private ArrayList<HashMap<String, Object>> getMoreList() {
			// Appends without clearing, so mylist grows by one map per new post;
			// LoadMoreNewsFeedAsyncTask adds the same page to myNewsfeedList first, which keeps
			// row i matching post i.
			for (int i = 0; i < myNewsfeedListMore.size(); i++) {
				NewsFeed newsFeed = myNewsfeedListMore.get(i);
				NewsFeedImage newsFeedImage = newsFeed.getType_data();
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("newsfeed_id", newsFeed.getWeibo_id());
				map.put("userface", R.drawable.logo);
				map.put("newsfeed_uname", user.getUname());
				map.put("newsfeed_comment_uname", newsFeed.getComment_user_name());
				map.put("newsfeed_content", newsFeed.getContent());
				System.out.println("newsfeed content => " + newsFeed.getContent());
				map.put("newsfeed_ctime", newsFeed.getCtime());
				map.put("newsfeed_face", newsFeed.getFace_api());
				map.put("newsfeed_smallImage", R.drawable.logo);
				map.put("newsfeed_type", newsFeed.getType());
				if(newsFeedImage == null){
					map.put("newsfeed_smallImage_uri", "");
				}else{
					System.out.println("newsfeed_smallImage_uri=>"+newsFeedImage.getThumburl());
					map.put("newsfeed_smallImage_uri", newsFeedImage.getThumburl());
				}

				map.put("newsfeed_ding_count", newsFeed.getCount_ding());
				map.put("newsfeed_ding_self", newsFeed.getSelf_ding());
				map.put("newsfeed_comment_count", newsFeed.getComment());

				this.lastWeiboID = newsFeed.getWeibo_id();

				mylist.add(map);

			}
	

		return mylist;
	}

	/**
	 * 初始Adapter
	 */
	private NewsFeedSimpleAdapter getAdapter() {
		// Keys and view ids pair by position, 13 of each: smallImage and type both go to
		// imageView_newsfeed_middleImage, the thumbnail URL goes to textView_newsfeed_middleImage,
		// and both ding keys go to textView_newsfeed_ding.
		NewsFeedSimpleAdapter adapter = new NewsFeedSimpleAdapter(this, mylist, R.layout.item_newsfeed, new String[] {
				"newsfeed_id", "userface", "newsfeed_uname", "newsfeed_comment_uname", "newsfeed_content",
				"newsfeed_ctime", "newsfeed_face", "newsfeed_smallImage", "newsfeed_type", "newsfeed_smallImage_uri",
				"newsfeed_ding_count", "newsfeed_ding_self", "newsfeed_comment_count" }, new int[] {
				R.id.textView_newsfeed_id, R.id.imageView_userface, R.id.textView_newsfeed_uname,
				R.id.textView_newsfeed_uname_qiang, R.id.textView_newsfeed_content, R.id.textView_newsfeed_ctime,
				R.id.textView_newsfeed_face, R.id.imageView_newsfeed_middleImage, R.id.imageView_newsfeed_middleImage,
				R.id.textView_newsfeed_middleImage, R.id.textView_newsfeed_ding, R.id.textView_newsfeed_ding,
				R.id.textView_newsfeed_comment });
		return adapter;
	}

	/**
	 * 获取弹出框对象
	 * 
	 * @param cx
	 * @param msg
	 * @return
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		// The new window is also stored in the field popMsgWindow, replacing any earlier one;
		// GetImageDataTask and UnfriendAsyncTask dismiss it through that field.
		popMsgWindow = new PopupWindow(cx);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popWindow = inflater.inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		msgTextView.setText(msg);
		// Drawable alpha runs from 0 to 255, so 5 makes the default popup background almost fully
		// transparent.
		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		popMsgWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popMsgWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popMsgWindow.setContentView(popWindow);
		// Touches outside the popup reach it, so the window can be dismissed by tapping away as
		// well as on a timer.
		popMsgWindow.setOutsideTouchable(true);
		return popMsgWindow;
	}

	/**
	 * 下拉刷新Task
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				user_id = OtherProfileActivity.this.getIntent().getStringExtra("user_id");
				user = User.getTObject(EnumRequestAct.statuses__friend_id, user_id);
				myNewsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__friend_feed, user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The adapter exists only once ProfileInitAsyncTask has received a non-null feed;
			// before that there is no list to refresh.
			if (newsFeedSimpleAdapter != null) {
				getList();
				newsFeedSimpleAdapter.notifyDataSetChanged();
			}
			// Called even when no adapter exists, so the pull header always leaves its refreshing
			// state.
			newsFeedListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * 获取图片数据
	 */
	private class GetImageDataTask extends AsyncTask<String, Integer, String> {
		/**
		 * Starts empty, so a failed fetch leaves an empty list rather than null for onPostExecute
		 * to check.
		 */
		ArrayList<Photo> albumPhotoList = new ArrayList<Photo>();

		@Override
		protected String doInBackground(String... params) {
			try {
				// Arguments come from the photo click: params[0] is the album owner's id and
				// params[1] is the album id.
				albumPhotoList = Photo.getTObject(EnumRequestAct.statuses__photo_content, params[0].toString(),
						params[1].toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the Loading... popup that the photo click stored in popMsgWindow, before
			// deciding whether to open the viewer.
			popMsgWindow.dismiss();
			// 没有获取到图片时不打开图片页
			if (albumPhotoList == null || albumPhotoList.isEmpty()) {
				super.onPostExecute(result);
				return;
			}
			Intent imageIntent = new Intent();
			ArrayList<String> imgpaths = new ArrayList<String>();
			for (int i = 0; i < albumPhotoList.size(); i++) {
				imgpaths.add(albumPhotoList.get(i).getSavepath());
			}
			imageIntent.putStringArrayListExtra("imageUrls", imgpaths);
			imageIntent.putExtra("imageCount", albumPhotoList.size());
			// The viewer gets every path in the album and starts on the first; for three photos it
			// receives imageCount 3, imageIndex 1 and the first path as imageUrl.
			imageIntent.putExtra("imageIndex", 1);
			imageIntent.putExtra("imageUrl", albumPhotoList.get(0).getSavepath());
			imageIntent.setClass(OtherProfileActivity.this, ImageActivity.class);
			startActivity(imageIntent);
			super.onPostExecute(result);
		}
	}

	/**
	 * 加载更多的NewsfeedTask
	 */
	class LoadMoreNewsFeedAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... lastIds) {
			try {
				user_id = OtherProfileActivity.this.getIntent().getStringExtra("user_id");
				myNewsfeedListMore = NewsFeed.getTObjectArray(EnumRequestAct.statuses__friend_loadmore, user_id,
						lastIds[0]);
			} catch (JSONException e) {
				myNewsfeedListMore = null;
				e.printStackTrace();
			} catch (Exception e) {
				// A failed request leaves no earlier page behind to be appended again.
				myNewsfeedListMore = null;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//当加载完成后设置GONE
			mRefreshView.setVisibility(View.GONE);
			//判断是否有更多的Newsfeed
			if (myNewsfeedListMore != null) {

				// The new posts go into myNewsfeedList before getMoreList adds their rows, so item
				// clicks at position - 1 still find the right post.
				myNewsfeedList.addAll(myNewsfeedListMore);
				getMoreList();
				newsFeedSimpleAdapter.notifyDataSetChanged();
				// 加载后，可以继续加载
				isLoding = false;
			} 
		}
	}

	/**
	 * 初始化Profile页面用的Task
	 */
	class ProfileInitAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// A local user_id shadows the field, so this task leaves the field unset; the other
			// tasks assign it themselves.
			String user_id = OtherProfileActivity.this.getIntent().getStringExtra("user_id");
			try {
				user = User.getTObject(EnumRequestAct.statuses__friend_id, user_id);
				myNewsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__friend_feed, user_id);
				// Album photos load only here, so the photo strip is not updated by later
				// refreshes.
				photoList = Photo.getTObject(EnumRequestAct.statuses__space_album, user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Nothing came (no network or a bad answer): the screen stays as it is.
			if (user == null) {
				return;
			}
			unameTextView.setText(user.getUname());
			// A country value of "0" is treated like no country and shows as blank.
			if (user.getCountry() != null && !user.getCountry().equals("0")) {
				countryTextView.setText(user.getCountry());
			} else {
				countryTextView.setText("");
			}
			locationTextView.setText(user.getLocation_en());
			// Parts are joined with hyphens and nothing is padded here, so year 1990, month 5, day
			// 3 shows as 1990-5-3.
			birthTextView.setText(user.getB_year() + "-" + user.getB_month() + "-" + user.getB_day());
			// Only the exact value "男" shows the male icon; any other value, including an empty
			// one, shows the female icon.
			if (user.getSex().equals("男")) {
				sexImaegView.setImageResource(R.drawable.sex_male);
			} else {
				sexImaegView.setImageResource(R.drawable.sex_female);
			}
			bmpManager.loadBitmap(user.getFace(), faceImaegView, false);
			int i;
			// At most five photos are shown; with 3 photos, slots 0 to 2 get an image and a click
			// handler, and the loop below hides slots 3 and 4.
			for (i = 0; i < 5 && i < photoList.size(); i++) {
				Photo photo = photoList.get(i);
				// 每张图片打开自己所属的相册
				final String albumId = photo.getAlbumId();
				// Copied into finals so each click handler keeps its own photo's album and owner
				// after the loop moves on.
				final String albumUserId = photo.getUserId();
				final ImageView imageView = photoImageViewList.get(i);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 显示加载提示
						popMsgWindow = makePopMsgWindow(OtherProfileActivity.this.getWindow().getContext(),
								"Loading...");
						popMsgWindow.showAtLocation((View) OtherProfileActivity.this.findViewById(R.id.layout_newsfeed),
								Gravity.CENTER, 0, 0);
						GetImageDataTask getImageDataTask = new GetImageDataTask();
						getImageDataTask.execute(albumUserId, albumId);

					}
				});
				// The bitmap arrives later through the callback, which sets it on the slot
				// captured for this photo.
				asyncImageLoader.loadBitmap(photo.getSavepath(), new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						imageView.setImageBitmap(imageBitmap);
					}

				}, 6);
			}
			// Hides the unused slots; with five or more photos the loop does not run.
			for (i = photoList.size(); i < 5; i++) {
				photoImageViewList.get(i).setVisibility(View.GONE);
			}

			// 如果获取的newsfeed数据不为null
			if (myNewsfeedList != null) {
				// The adapter is built only when a feed arrived, which is why the refresh tasks
				// check newsFeedSimpleAdapter for null.
				newsFeedDatalist = getList();
				newsFeedSimpleAdapter = getAdapter();
				newsFeedListView.setAdapter(newsFeedSimpleAdapter);
				// init animation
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

	/**
	 * Posts sendCommentContent as a comment on clickedNewsFeed_id; both are set by the bottom bar
	 * before this task starts.
	 */
	class SendCommentAsyncTask extends AsyncTask {

		AppMessage appMessage;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// 评论newsfeed
				appMessage = AppMessage.getTObject(EnumRequestAct.statuses__comment, clickedNewsFeed_id,
						sendCommentContent);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// 根据返回信息改变视图
			if (appMessage == null) {

				// imm is assigned only in ShowBottomBarHandler's delayed runnable, so this step
				// relies on the bar having been opened first, which happens before OK can be
				// pressed.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				bottomBarRelativeLayout.setVisibility(View.GONE);
				commentEditText.getEditableText().clear();
				final PopupWindow popMsgWindow = makePopMsgWindow(OtherProfileActivity.this.getWindow().getContext(),
						"Comment send failed");
				popMsgWindow
						.showAtLocation((View) OtherProfileActivity.this.findViewById(R.id.layout_newsfeed), Gravity.CENTER,
								0, 0);
				// 延时隐藏PopupWindow
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						popMsgWindow.dismiss();
					}
				}, 1200);

			} else if ("00007".equals(appMessage.getCode())) {

				// 隐藏软键盘
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				// 隐藏底部bar
				bottomBarRelativeLayout.setVisibility(View.GONE);
				commentEditText.getEditableText().clear();
				// The feed is refetched so the new comment count shows on the post's row.
				new RefreshDataTask().execute((Void[]) null);
				final PopupWindow popMsgWindow = makePopMsgWindow(OtherProfileActivity.this.getWindow().getContext(),
						"Comment send successed");
				popMsgWindow
						.showAtLocation((View) OtherProfileActivity.this.findViewById(R.id.layout_newsfeed), Gravity.CENTER,
								0, 0);
				// 延时隐藏PopupWindow
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						popMsgWindow.dismiss();
					}
				}, 1200);
			}
		}
	}

	// 自定义刷新newsfeed的handle类
	public class RefreshDataHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The message content is ignored; any message starts the same refetch as
			// onActivityResult.
			new RefreshDataTask().execute((Void[]) null);

		}
	}

	/**
	 * Same fetch as GetDataTask but without touching the pull header; it serves the handler,
	 * activity results and a successful comment.
	 */
	class RefreshDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				user_id = OtherProfileActivity.this.getIntent().getStringExtra("user_id");
				user = User.getTObject(EnumRequestAct.statuses__friend_id, user_id);
				myNewsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__friend_feed, user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// As in the pull refresh, there is no list to refresh before the adapter is set.
			if (newsFeedSimpleAdapter != null) {
				getList();
				newsFeedSimpleAdapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}

	}

	// 删除好友的Task
	class UnfriendAsyncTask extends AsyncTask<Void, Void, String[]> {
		AppMessage appMessage;

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				user_id = OtherProfileActivity.this.getIntent().getStringExtra("user_id");
				// The id comes from the launching intent, the same user whose profile is shown.
				appMessage = AppMessage.getTObject(EnumRequestAct.statuses__del_friend, user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The server's answer is shown, its refusal too; with no answer the request failed.
			popMsgWindow = makePopMsgWindow(OtherProfileActivity.this,
					appMessage == null ? "Delete failed" : appMessage.getMessage());
			// Anchored to layout_profile and closed after 1200 ms; a failing dismiss is only
			// logged, so the delayed callback cannot throw.
			popMsgWindow.showAtLocation((View) findViewById(R.id.layout_profile), Gravity.CENTER, 0, 0);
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
			super.onPostExecute(result);
		}

	}

	/**
	 * 底部Bar经历处理
	 */
	public class ShowBottomBarHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 获得点击newsfeed的ID
			clickedNewsFeed_id = msg.getData().getString("newsfeed_id");
			bottomBarRelativeLayout.setVisibility(View.VISIBLE);
			// 使输入框获得焦点
			commentEditText.requestFocus();
			// 稍后弹出软键盘
			// The keyboard is requested 100 ms later on the UI thread, after the bar is visible and
			// the field has asked for focus.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(commentEditText, InputMethodManager.SHOW_FORCED);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}, 100);
			// 给OK按钮添加触发事件
			okImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 获取评论内容
					sendCommentContent = commentEditText.getText().toString().trim();
					// 评论内容不为空时发送comment
					if (!sendCommentContent.isEmpty()) {
						new SendCommentAsyncTask().execute((Object[]) null);
					}
				}
			});
		}
	}

}
