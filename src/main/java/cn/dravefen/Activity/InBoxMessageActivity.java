/*
 * Displays the user's inbox as a list that loads its first page in the background and appends more
 * pages as the user scrolls to the end. InboxMessageInitAsyncTask fills inboxMessageList, getList
 * flattens it into row maps in mylist, and getAdapter binds those maps to the row layout. A
 * separate header view shows a refreshing state until that first load succeeds. The scroll
 * listener starts LoadMoreInboxMessageInitAsyncTask with lastMessageID as the cursor, and each
 * result is appended to both inboxMessageList and mylist, so row indexes match message indexes.
 * Tapping a row hands its InboxMessage to the detail screen through the application's data map.
 */
package cn.dravefen.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.adapter.InboxMessageSimpleAdapter;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.model.InboxMessage;
import cn.dravefen.web.AsyncImageLoader;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;

public class InBoxMessageActivity extends Activity {
	ListView inboxMessageListView;
	// 图像获取工具
	AsyncImageLoader asyncImageLoader;
	// 收件箱消息列表
	ArrayList<InboxMessage> inboxMessageList;
	ArrayList<InboxMessage> inboxMessageListMore;
	InboxMessageSimpleAdapter inboxMessageSimpleAdapter;
	LayoutInflater inflater;
	// 图像的缓存hashtable列表
	public static Hashtable<String, Object> inboxMessageImageMap = new Hashtable<String, Object>();
	// 图像前缀地址
	private static String preUri = "http://img.example/thumb.php?w=80&h=80&url=http://img.example/data/uploads/";
	View headerView;
	/**
	 * Set by getList and getMoreList to the id of the last message they turned into a row.
	 */
	String lastMessageID = "";
	/**
	 * Guards the scroll listener so that only one load-more task runs at a time.
	 */
	boolean isLoding = false;
	private RelativeLayout mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	private LayoutInflater mInflater;

	@Override
	public void onResume() {
		MobileProbe.onResume(InBoxMessageActivity.this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobileProbe.onPause(InBoxMessageActivity.this);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileProbe.onCreate(InBoxMessageActivity.this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.page_message_inbox);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		// 标题栏的设定
		TextView textView_title_name = (TextView) getWindow().findViewById(
				R.id.textView_title_name);
		textView_title_name.setText(R.string.title_message);
		ImageButton commitImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_commit);
		ImageView backImageButton = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		ImageButton logoutImageButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_logout);
		ImageButton noticeImageButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_notice);
		ImageButton newsfeedButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_newsfeed);
		commitImageButton.setVisibility(View.GONE);
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		newsfeedButton.setVisibility(View.GONE);
		// 初始化图像下载工具
		asyncImageLoader = new AsyncImageLoader();
		inboxMessageListView = (ListView) findViewById(R.id.listview_inboxmessage);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("profile", "finish()");
				InBoxMessageActivity.this.finish();
			}
		});

		// This header is laid over the window with addContentView, not added to the list. It shows
		// the refreshing label and spinner until the first load succeeds, and onPostExecute then
		// hides it. If the first load yields no list, it stays on screen.
		LayoutInflater headerInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = headerInflater.inflate(R.layout.pull_to_refresh_header, null);
		ProgressBar mRefreshViewProgress = (ProgressBar) headerView
				.findViewById(R.id.pull_to_refresh_progress);
		TextView mRefreshViewText = (TextView) headerView
				.findViewById(R.id.pull_to_refresh_text);

		mRefreshViewText
				.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		addContentView(headerView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Must run after inboxMessageListView has been looked up, because it attaches the row
		// click handler to it.
		setUpListeners();
		
		inboxMessageListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A load-more starts when the last row, the footer included, is visible, the list
				// is non-empty and no load is running. isLoding is cleared only after a non-empty
				// batch arrives. After a failed fetch or an empty page it stays true and no further
				// load starts.
				if (totalItemCount != 0
						&& firstVisibleItem + visibleItemCount == totalItemCount
						&& !isLoding) {
					isLoding = true;
					mRefreshView.setVisibility(View.VISIBLE);
					System.out.println("loading...");
					// lastMessageID is the message id of the last row built so far. It is sent as
					// the cursor for the next page and starts as "".
					new LoadMoreInboxMessageInitAsyncTask()
							.execute(new String[] { lastMessageID });
				}
			}
		});

		// asynchronize way
		new InboxMessageInitAsyncTask().execute((Object[]) null);

		// The footer comes from the same header layout, relabelled "Loading More...", with its
		// arrow and spinner hidden. The whole view stays gone until a load-more starts.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRefreshView = (RelativeLayout) mInflater.inflate(
				R.layout.pull_to_refresh_header, null, false);
		mRefreshViewText = (TextView) mRefreshView
				.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView
				.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView
				.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView
				.findViewById(R.id.pull_to_refresh_updated_at);

		mRefreshViewText.setText("Loading More...");
		mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshView.setVisibility(View.GONE);

		// Android versions before KitKat accept addFooterView only before setAdapter. The adapter
		// is set later in InboxMessageInitAsyncTask.onPostExecute, so this order holds. The footer
		// also counts toward totalItemCount in onScroll.
		inboxMessageListView.addFooterView(mRefreshView);

	}

	/**
	 * After the first load this points at mylist, so rows appended to mylist later show through
	 * the same adapter.
	 */
	ArrayList<HashMap<String, Object>> inboxMessageDatalist;

	private void initState() {

	}

	private void setUpViews() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void setUpListeners() {
		inboxMessageListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position indexes inboxMessageList directly, since the list has no header rows.
				// The message is passed to the detail screen through the application's data map
				// under "currentInboxMessage".
				// the "Loading More..." footer has no message behind it
				if (position >= inboxMessageList.size()) {
					return;
				}
				InboxMessage currentInboxMesssage = inboxMessageList.get(position);
				DraveFenApplication draveFenApplication = (DraveFenApplication) getApplication();
				draveFenApplication.getData().put("currentInboxMessage", currentInboxMesssage);
				Intent inboxMessageDetailintent = new Intent();
				inboxMessageDetailintent.setClass(InBoxMessageActivity.this,
						InBoxMessageDetailAcitivity.class);
				InBoxMessageActivity.this.startActivity(inboxMessageDetailintent);

			}
		});
	}

	private InboxMessageSimpleAdapter getAdapter() {
		// The key array and the view-id array pair up by index, so the sender face goes to the
		// image view and the name, title, content and time go to the four text views.
		InboxMessageSimpleAdapter adapter = new InboxMessageSimpleAdapter(this,
				inboxMessageDatalist, R.layout.item_message_inbox, new String[] {
						"inboxmessage_from_face", "inboxmessage_from_uname",
						"inboxmessage_title", "inboxmessage_content", "inboxmessage_ctime" }, new int[] {
						R.id.imageView_inboxmessage_from_face,
						R.id.textView_inboxmessage_from_uname,
						R.id.textView_inboxmessage_title,
						R.id.textView_inboxmessage_content,
						R.id.textView_inboxmessage_ctime });
		return adapter;
	}

	/**
	 * The single backing list for every row. It is cleared only by getList and appended to by
	 * getMoreList.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();

	/**
	 * Rebuilds mylist from inboxMessageList in order, leaving lastMessageID at the final message's
	 * id. An empty list leaves lastMessageID unchanged.
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		mylist.clear();
		for (int i = 0; i < inboxMessageList.size(); i++) {
			InboxMessage inboxMessage = inboxMessageList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("inboxmessage_from_face", inboxMessage.getFrom_face());
			map.put("inboxmessage_from_uname", inboxMessage.getFrom_uname());
			map.put("inboxmessage_title", inboxMessage.getTitle());
			map.put("inboxmessage_content", inboxMessage.getContent());
			map.put("inboxmessage_ctime", inboxMessage.getCtime());
			lastMessageID = inboxMessage.getMessage_id();
			mylist.add(map);
		}
		return mylist;
	}

	/**
	 * Appends the new batch to mylist without clearing it, so earlier rows stay. The caller
	 * ignores the return value and relies on the shared list.
	 */
	private ArrayList<HashMap<String, Object>> getMoreList() {
		for (int i = 0; i < inboxMessageListMore.size(); i++) {
			InboxMessage inboxMessage = inboxMessageListMore.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("inboxmessage_from_face", inboxMessage.getFrom_face());
			map.put("inboxmessage_from_uname", inboxMessage.getFrom_uname());
			map.put("inboxmessage_title", inboxMessage.getTitle());
			map.put("inboxmessage_content", inboxMessage.getContent());
			map.put("inboxmessage_ctime", inboxMessage.getCtime());
			lastMessageID = inboxMessage.getMessage_id();
			mylist.add(map);
		}
		return mylist;
	}

	/*
	 * AsyncTask<传入doInBackground方法的参数类型,获取进度值后传入onProgressUpdate()方法的参数类型,
	 * doInBackground方法的返回类型及传入onPostExecute方法的参数类型>
	 */
	class InboxMessageInitAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				inboxMessageList = InboxMessage.getTObjectArray(EnumRequestAct.Message__inbox);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// With no list, the adapter is never set, the list shows no rows, and the refreshing
			// header stays visible.
			if (inboxMessageList != null) {
				inboxMessageDatalist = getList();
				inboxMessageSimpleAdapter = getAdapter();
				inboxMessageListView.setAdapter(inboxMessageSimpleAdapter);
				headerView.setVisibility(View.GONE);
				// Attaches an animation that moves the list from 300 px below its place up to 0
				// over 500 ms.
				Animation anim = new TranslateAnimation(0, 0, 300, 0);
				anim.setDuration(500);
				inboxMessageListView.setAnimation(anim);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 当在doInBackground()中使用publishProgress()来更新任务进度，
		// 这个方法获取进度值由doInBackground()传递。
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * lastIds[0] is the cursor, the id of the last message already shown.
	 */
	class LoadMoreInboxMessageInitAsyncTask extends
			AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... lastIds) {
			// A failed request leaves no earlier page behind to be appended again.
			inboxMessageListMore = null;
			try {
				inboxMessageListMore = InboxMessage.getTObjectArray(EnumRequestAct.Message__inbox_loadmore, lastIds[0]);

			} catch (JSONException e) {
				inboxMessageListMore = null;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The footer is hidden whatever the result, but isLoding is reset only when rows were
			// added.
			mRefreshView.setVisibility(View.GONE);
			if (inboxMessageListMore != null && !inboxMessageListMore.isEmpty()) {
				// Appending to both lists keeps each row aligned with its message. For example, 20
				// messages plus a batch of 10 put rows 20 to 29 on messages 20 to 29, with the
				// footer at position 30.
				inboxMessageList.addAll(inboxMessageListMore);
				getMoreList();
				inboxMessageSimpleAdapter.notifyDataSetChanged();
				isLoding = false;
			}
		}
	}

}
