/*
 * Shows a server timeline as a paged list, 15 items per page, and lets the user open an item or
 * comment on it. onCreate builds the title bar, a loading header and a "Loading More..." footer,
 * then starts NewsFeedInitAsyncTask for page 1. Reaching the bottom of the list starts
 * LoadMoreNewsFeedAsyncTask for the next page. RefreshDataTask reloads every page fetched so far;
 * it runs after a sent comment, a return from another screen or a RefreshDataHandler message. The
 * static newsfeedList holds the feed objects and mylist holds one row map per object in the same
 * order, and the two must stay in step because clicks index newsfeedList by row position.
 */
package cn.dravefen.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.adapter.NewsFeedSimpleAdapter;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.NewsFeed;
import cn.dravefen.model.NewsFeedImage;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class NewsFeedActivity extends Activity {
	ListView newsFeedListView;
	NewsFeedSimpleAdapter newsFeedSimpleAdapter;
	/**
	 * Feed objects behind the rows, in row order. The init and refresh tasks replace it and
	 * load-more appends to it. Item clicks read it by list position.
	 */
	public static ArrayList<NewsFeed> newsfeedList;
	/**
	 * The page most recently fetched by load-more, or null when that fetch failed.
	 */
	public static ArrayList<NewsFeed> newsfeedListMore;
	ArrayList<HashMap<String, Object>> newsFeedDatalist;
	/**
	 * Row maps the adapter is built over: getList returns this instance and it becomes
	 * newsFeedDatalist. getList and getMoreList both change this same list in place, so the
	 * adapter only needs notifyDataSetChanged afterwards.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	
	private LayoutInflater mInflater;  
	private RelativeLayout mRefreshView; 
	
	private TextView mRefreshViewText;  
	private ImageView mRefreshViewImage;  
	private ProgressBar mRefreshViewProgress;  
	private TextView mRefreshViewLastUpdated;  
	
	/**
	 * Last page requested. It is raised before each load-more and lowered again when the network
	 * fails. RefreshDataTask multiplies it by 15 to know how many items to reload.
	 */
	int currentPageNum = 1;  
	/**
	 * Created in onCreate on the UI thread, so messages sent to them from anywhere are handled on
	 * the UI thread. Being static, they refer to the most recently created instance.
	 */
	public static ShowBottomBarHandler showBottomBarHandler;
	public static ShowMessageHandler showMessageHandler;
	public static RefreshDataHandler refreshDataHandler;
	RelativeLayout bottomBarRelativeLayout;
	RelativeLayout newsfeedRelativeLayout;
	ImageButton okImageButton;
	EditText commentEditText;
	EditText commentContentEditText;
	String clickedNewsFeed_id;
	InputMethodManager imm;
	
	String sendCommentContent;

	
	LayoutInflater inflater; 
	View headerView ;
	/**
	 * Keeps a single load-more running at a time. onScroll sets it, and a successful load clears
	 * it. After a network failure, the next scroll-state change clears it.
	 */
	boolean isLoding = false;
	boolean loadFailed = false;
	
    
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
	protected void onCreate(Bundle savedInstanceState) {
    	MobileProbe.onCreate(this);  
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and setFeatureInt must come
		// after it; that order is required by Android.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.page_newsfeed);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		TextView titleName = (TextView) getWindow().findViewById(R.id.textView_title_name);
		titleName.setText(R.string.title_newsfeed);
		
		final ImageButton commitImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_commit);
		final ImageView backImageButton = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		final ImageButton logoutImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_logout);
		final ImageButton noticeImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_notice);
		final ImageButton sendfeedImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_newsfeed);
		newsFeedListView = (ListView) findViewById(R.id.listview_newsfeed);
		commentEditText = (EditText) getWindow().findViewById(
				R.id.editText_comment);
		bottomBarRelativeLayout = (RelativeLayout) findViewById(R.id.newsfeed_bottom_bar);

		LinearLayout newsfeedLayout = (LinearLayout) findViewById(R.id.layout_newsfeed);
		newsfeedRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_newsfeed);
		okImageButton = (ImageButton) newsfeedRelativeLayout
				.findViewById(R.id.imageButton_comment_ok);
		commentContentEditText = (EditText) newsfeedRelativeLayout
				.findViewById(R.id.editText_comment);
		// Stays hidden until a ShowBottomBarHandler message opens it for one feed item.
		bottomBarRelativeLayout.setVisibility(View.GONE);

		
		showBottomBarHandler = new ShowBottomBarHandler();
		refreshDataHandler = new RefreshDataHandler();
		showMessageHandler = new ShowMessageHandler();

		commitImageButton.setVisibility(View.GONE);
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);

		backImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("profile", "finish()");
				finish();
			}
		});

		sendfeedImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendfeedIntent = new Intent();
				// Either result code leads to onActivityResult, which reloads the list.
				sendfeedIntent.putExtra("flag", "MainActivity");
				sendfeedIntent.setClass(NewsFeedActivity.this,
						SendFeedActivity.class);
				startActivityForResult(sendfeedIntent, 0);
			}
		});

		// Loading indicator shown while the first page is fetched; NewsFeedInitAsyncTask hides it
		// once the list is filled.
		headerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pull_to_refresh_header, null);

		ProgressBar progress = (ProgressBar) headerView
				.findViewById(R.id.pull_to_refresh_progress);
		TextView text = (TextView) headerView
				.findViewById(R.id.pull_to_refresh_text);
		text.setText(R.string.pull_to_refresh_refreshing_label);
		progress.setVisibility(View.VISIBLE);
		
		// Added to the surrounding layout, not as a ListView header, so list positions start at
		// the first feed item and match newsfeedList indexes.
		newsfeedLayout.addView(headerView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT));

		setUpListeners();
		
		newsFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// After a failed load-more, the next scroll gesture clears both flags so reaching
				// the bottom can try the same page again.
				if (loadFailed) {
					loadFailed = false;
					isLoding = false;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Stays 0 until an adapter is set, so nothing loads before the first page arrives.
				// The footer counts as an item. With 15 rows plus the footer, the total is 16:
				// first visible 10 and 6 visible gives 10 + 6 = 16, so page 2 is requested.
				if (totalItemCount != 0) {
					// 如果拉到底部，滚动条滚动，更新列表
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!isLoding) {
							// Set before the task starts, so further onScroll calls during the
							// fetch start no second task.
							isLoding = true;
							mRefreshView.setVisibility(View.VISIBLE);
							System.out.println("loading...");
							// Load More...
							new LoadMoreNewsFeedAsyncTask().execute(String.valueOf(++currentPageNum));
						}
					}
				}

			}
		});
		
		//get data list from server 
		new NewsFeedInitAsyncTask().execute(String.valueOf(currentPageNum));
		
		//Init footView
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// The footer reuses the pull-to-refresh header layout. Even while hidden it is still a
		// list item placed after the last feed row.
		mRefreshView = (RelativeLayout) mInflater.inflate(R.layout.pull_to_refresh_header,null, false);  
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);  
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);  
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);  
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at); 

		// Only the text shows when the footer is visible; the arrow and progress bar stay hidden.
		mRefreshViewText.setText("Loading More...");
		mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.GONE);
		
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshView.setVisibility(View.GONE);
		
		//addFooterView must have before adaper!!!!!
		newsFeedListView.addFooterView(mRefreshView);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request and result codes are ignored. Returning from the send-feed screen (0) or the
		// detail screen (1) always reloads every page loaded so far.
		new RefreshDataTask().execute((Void[]) null);
	}
	
	private void initState(){
		
	}

	private void setUpViews() {
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void setUpListeners() {
		// selectedIndex equals the newsfeedList index because the list has no header rows. The
		// chosen feed goes into the application's data map under "currentNewsFeed", where the
		// detail screen can pick it up.
		newsFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int selectedIndex, long arg3) {
				// the "Loading More..." footer has no feed behind it
				if (selectedIndex >= newsfeedList.size()) {
					return;
				}
				NewsFeed currentNewsFeed = newsfeedList.get(selectedIndex);
		        DraveFenApplication draveFenApplication=(DraveFenApplication)getApplication();
		        draveFenApplication.getData().put("currentNewsFeed", currentNewsFeed);
				Intent newsfeedDetailIntent = new Intent();
				newsfeedDetailIntent.setClass(NewsFeedActivity.this, NewsFeedDetailActivity.class);
				startActivityForResult(newsfeedDetailIntent, 1); 
			}
		});

	}

	/**
	 * Keys and view ids pair by position, 13 each. newsfeed_smallImage and newsfeed_type both map
	 * to imageView_newsfeed_middleImage, newsfeed_smallImage_uri maps to
	 * textView_newsfeed_middleImage, and the two ding keys both map to textView_newsfeed_ding.
	 */
	private NewsFeedSimpleAdapter getAdapter() {

		NewsFeedSimpleAdapter newsFeedSimpleAdapter = new NewsFeedSimpleAdapter(this,
				newsFeedDatalist, R.layout.item_newsfeed, new String[] {"newsfeed_id", "userface","newsfeed_uname", "newsfeed_comment_uname", "newsfeed_content", "newsfeed_ctime",
				"newsfeed_face", "newsfeed_smallImage", "newsfeed_type", "newsfeed_smallImage_uri",
				"newsfeed_ding_count", "newsfeed_ding_self","newsfeed_comment_count" }, new int[] {
				R.id.textView_newsfeed_id, R.id.imageView_userface, 
				R.id.textView_newsfeed_uname, R.id.textView_newsfeed_uname_qiang,
				R.id.textView_newsfeed_content, R.id.textView_newsfeed_ctime, 
				R.id.textView_newsfeed_face, R.id.imageView_newsfeed_middleImage,
				R.id.imageView_newsfeed_middleImage,
				R.id.textView_newsfeed_middleImage, 
				R.id.textView_newsfeed_ding, 
				R.id.textView_newsfeed_ding,
				R.id.textView_newsfeed_comment});
		return newsFeedSimpleAdapter;
	}

	/**
	 * Rebuilds mylist from scratch, one map per item of newsfeedList, using the keys getAdapter
	 * binds. Both image keys hold R.drawable.logo. The thumbnail uri is "" when the item has no
	 * type data.
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		mylist.clear();
		for (int i = 0; i < newsfeedList.size(); i++) {
			NewsFeed newsFeed = newsfeedList.get(i);
			NewsFeedImage newsFeedImage= newsFeed.getType_data();
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("newsfeed_id", newsFeed.getWeibo_id());
			map.put("userface", R.drawable.logo);
			map.put("newsfeed_uname", newsFeed.getUname());
			map.put("newsfeed_comment_uname", newsFeed.getComment_user_name());
			map.put("newsfeed_content", newsFeed.getContent());
			map.put("newsfeed_ctime", newsFeed.getCtime());
			map.put("newsfeed_face", newsFeed.getFace());
			map.put("newsfeed_smallImage", R.drawable.logo);
			map.put("newsfeed_type", newsFeed.getType());
			if(newsFeedImage==null){
				map.put("newsfeed_smallImage_uri", "");
			}else{
				map.put("newsfeed_smallImage_uri", newsFeedImage.getThumburl());
			}
			map.put("newsfeed_ding_count", newsFeed.getCount_ding());
			map.put("newsfeed_ding_self", newsFeed.getSelf_ding());
			map.put("newsfeed_comment_count", newsFeed.getComment());
			mylist.add(map);
		}

		return mylist;
	}
	
	/**
	 * Appends rows only for the newest page and does not clear first. Because newsfeedList has
	 * already had that page appended, mylist ends up aligned with it again.
	 */
	private ArrayList<HashMap<String, Object>> getMoreList() {
		for (int i = 0; i < newsfeedListMore.size(); i++) {
			NewsFeed newsFeed = newsfeedListMore.get(i);
			NewsFeedImage newsFeedImage= newsFeed.getType_data();
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("newsfeed_id", newsFeed.getWeibo_id());
			map.put("userface", R.drawable.logo);
			map.put("newsfeed_uname", newsFeed.getUname());
			map.put("newsfeed_comment_uname", newsFeed.getComment_user_name());
			map.put("newsfeed_content", newsFeed.getContent());
			map.put("newsfeed_ctime", newsFeed.getCtime());
			map.put("newsfeed_face", newsFeed.getFace());
			map.put("newsfeed_smallImage", R.drawable.logo);
			map.put("newsfeed_type", newsFeed.getType());
			if(newsFeedImage==null){
				map.put("newsfeed_smallImage_uri", "");
			}else{
				map.put("newsfeed_smallImage_uri", newsFeedImage.getThumburl());
			}
			map.put("newsfeed_ding_count", newsFeed.getCount_ding());
			map.put("newsfeed_ding_self", newsFeed.getSelf_ding());
			map.put("newsfeed_comment_count", newsFeed.getComment());
			mylist.add(map);
		}

		return mylist;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the pop-up but does not show it. Each caller shows it centred over layout_newsfeed
	 * and dismisses it 1200 ms later. An alpha of 5 out of 255 leaves the background almost fully
	 * transparent.
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		PopupWindow popMsgWindow = new PopupWindow(cx);
		// Set up the texts to show inside the pop-up window
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.pop_msg, null);
		TextView popMsg = (TextView) mView.findViewById(R.id.pop_msg);
		popMsg.setText(msg);

		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		popMsgWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popMsgWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popMsgWindow.setContentView(mView);
		popMsgWindow.setOutsideTouchable(true);
		return popMsgWindow;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("KEYCODE_BACK");
			// imm stays null until the comment bar has been opened once, and getCurrentFocus can
			// return null. Either case throws here, the exception is swallowed, and the back key
			// is still passed on.
			try{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				bottomBarRelativeLayout.setVisibility(View.GONE);
			}catch(Exception ex){
			
			}
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}
	
    //comment bottom bar handler
	public class ShowBottomBarHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message's "newsfeed_id" becomes the target of the comment that
			// SendCommentAsyncTask sends.
			clickedNewsFeed_id = msg.getData().getString("newsfeed_id");

			bottomBarRelativeLayout.setVisibility(View.VISIBLE);
			commentEditText.requestFocus();
			// The keyboard is requested 100 ms later, on the UI thread. This is also where imm is
			// first assigned.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//show keyboard automically
					imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					imm.showSoftInput(commentEditText, InputMethodManager.HIDE_NOT_ALWAYS); 
					//or using next method to show keyboard
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY); 
				}

			}, 100);

			// The listener is set again on each message. It reads the text only when tapped.
			okImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 sendCommentContent = commentEditText.getText().toString().trim();

					// Text that is empty after trimming is not sent.
					if (!sendCommentContent.isEmpty()) {
						new SendCommentAsyncTask().execute((Object[]) null);
					}
				}
			});
		}
	}
	
	public class ShowMessageHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Shown for 1200 ms, then dismissed on the UI thread.
			PopupWindow popMsgWindow = makePopMsgWindow(getWindow().getContext(), "Liked already");

			// Show the pop-up window in the target view
			popMsgWindow.showAtLocation(
					(View) findViewById(R.id.layout_newsfeed),
					Gravity.CENTER, 0, 0);
			
			final PopupWindow pw = popMsgWindow;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					pw.dismiss();
				}
			}, 1200);
		}
	}
	
	public class RefreshDataHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reloads all loaded pages, the same as after a sent comment.
			new RefreshDataTask().execute((Void[]) null);
		}
	}
	
	/**
	 * appMessage stays null when the request throws. In onPostExecute, null shows a failure
	 * pop-up, code "00007" closes the bar, reloads the list and shows a success pop-up, and any
	 * other code changes nothing on screen.
	 */
	class SendCommentAsyncTask extends AsyncTask {
		AppMessage appMessage;
		@Override
		protected Object doInBackground(Object... params) {
			try{
				appMessage= AppMessage.getTObject(EnumRequestAct.statuses__comment, clickedNewsFeed_id, sendCommentContent);
			}catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(appMessage==null){
				// imm was assigned by the delayed keyboard runnable in ShowBottomBarHandler, which
				// runs when the bar is opened.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				bottomBarRelativeLayout.setVisibility(View.GONE);
				commentEditText.getEditableText().clear();
				PopupWindow popMsgWindow = makePopMsgWindow(getWindow()
						.getContext(), "Comment send failed");
				popMsgWindow.showAtLocation((View) findViewById(R.id.layout_newsfeed), Gravity.CENTER, 0, 0);
				final PopupWindow pw = popMsgWindow;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						pw.dismiss();
					}
				}, 1200);
			}else if("00007".equals(appMessage.getCode())){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				bottomBarRelativeLayout.setVisibility(View.GONE);
				commentEditText.getEditableText().clear();
				
				new RefreshDataTask().execute((Void[]) null);
				PopupWindow popMsgWindow = makePopMsgWindow(getWindow()
						.getContext(), "Comment send successed");
				popMsgWindow.showAtLocation(
						(View) findViewById(R.id.layout_newsfeed),
						Gravity.CENTER, 0, 0);
				final PopupWindow pw = popMsgWindow;

				new Handler().postDelayed(new Runnable() {
					public void run() {
						pw.dismiss();
					}
				}, 1200);
				
			}
		}
	}
	
	class NewsFeedInitAsyncTask extends AsyncTask<String,Integer,String> {
		

		@Override
		protected String doInBackground(String... params) {

			try {
				// Fetches page params[0] at 15 items. If the request throws, nothing is assigned.
				newsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__public_timeline, "15",params[0]);
			}catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// With no list, the adapter is never set and the loading header stays visible.
			if(newsfeedList!=null){
				// The list slides up into place from 300 px below over 300 ms.
				Animation animation = new TranslateAnimation(  
                        0, 0,  
                        300, 0);  
				animation.setDuration(300);  
				newsFeedListView.setAnimation(animation);
				newsFeedDatalist = getList();
				newsFeedSimpleAdapter = getAdapter();
				newsFeedListView.setAdapter(newsFeedSimpleAdapter);
				headerView.setVisibility(View.GONE);

			}
		}
	};
	// load more
	class LoadMoreNewsFeedAsyncTask extends AsyncTask<String,Integer,String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// A JSON error also drops the page, but the page number is kept and loadFailed
				// stays unset.
				newsfeedListMore = NewsFeed.getTObjectArray(EnumRequestAct.statuses__public_timeline, "15", params[0]);
			}catch(JSONException e) {
				newsfeedListMore=null;
				e.printStackTrace();
				
			} catch(Exception e) {
				// With no answer at all (the network failed) nothing is added and the page number
				// is taken back; the user's next scroll asks for that page again.
				newsfeedListMore=null;
				currentPageNum--;
				loadFailed = true;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The footer is hidden whatever the outcome. Only a fetched page is appended to both
			// lists before the adapter is notified.
			mRefreshView.setVisibility(View.GONE);
			if(newsfeedListMore!=null){
				newsfeedList.addAll(newsfeedListMore);
				getMoreList();
				newsFeedSimpleAdapter.notifyDataSetChanged();
				isLoding = false;
			}
			
		}
	}
	
	
	class RefreshDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			try {
				// Asks for page "1" with a size of 15 × currentPageNum, so one request covers
				// every page loaded so far; with currentPageNum 3 it asks for 45 items. If the
				// request throws, newsfeedList keeps its previous contents and the rebuild shows
				// the same rows.
				newsfeedList = NewsFeed.getTObjectArray(EnumRequestAct.statuses__public_timeline, String.valueOf(15*currentPageNum),"1");
			}catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// getList clears and refills mylist in place. The adapter holds that same list, so
			// notifyDataSetChanged is enough and no new adapter is needed. Without an adapter the
			// first page never came and there is no list to refresh.
			if (newsFeedSimpleAdapter != null) {
				getList();
				newsFeedSimpleAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}
}
