/*
 * Shows the thread of messages behind one inbox message in a list and can reload that list on
 * request. onCreate takes the selected InboxMessage from the application's shared data map and
 * starts InboxMessageDetailInitAsyncTask. That task fetches up to "10" entries for the message id
 * on a background thread, then on the UI thread getList turns them into row maps and getAdapter
 * binds them to the ListView. A message sent to the static refreshDataHanlder runs
 * RefreshDataTask, which fetches again and reuses the bound adapter if there is one.
 * inboxMessageList and mylist are shared by both tasks.
 */
package cn.dravefen.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.adapter.InboxMessageDetailSimpleAdapter;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.model.InboxMessage;
import cn.dravefen.web.AsyncImageLoader;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;

public class InBoxMessageDetailAcitivity extends BaseActivity {
	/**
	 * Static, so it outlives this instance and is overwritten by each onCreate; both tasks read
	 * its message id, so it must be set before either task runs.
	 */
	public static InboxMessage currentInboxMessage = null;
	ListView inboxMessageListView;
	ArrayList<InboxMessage> inboxMessageList;
	public static Hashtable<String, Object> inboxMessageImageMap = new Hashtable<String, Object>();
	ArrayList<HashMap<String, Object>> inboxMessageDatalist;
	InboxMessageDetailSimpleAdapter inboxMessageDetailSimpleAdapter;
	LayoutInflater inflater;

	AsyncImageLoader asyncImageLoader;
	private static String preUri = "http://www.audio-app.example/thumb.php?w=80&h=80&url=http://www.audio-app.example/data/uploads/";

	/**
	 * Static so that code outside this activity can post to it; each onCreate replaces it with a
	 * handler tied to the newest instance.
	 */
	public static RefreshDataHanlder refreshDataHanlder;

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
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_message_inbox);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		((TextView) getWindow().findViewById(R.id.textView_title_name))
				.setText(R.string.title_message);
		final ImageButton commitImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_commit);
		final ImageView backImageView = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		final ImageButton logoutImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_logout);
		final ImageButton noticeImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_notice);
		final ImageButton newsfeedButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_newsfeed);
		inboxMessageListView = (ListView) findViewById(R.id.listview_inboxmessage);

		backImageView.setImageResource(R.drawable.title_back);

		commitImageButton.setVisibility(View.GONE);
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		newsfeedButton.setVisibility(View.GONE);

		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("profile", "finish()");
				InBoxMessageDetailAcitivity.this.finish();
			}
		});

		DraveFenApplication app = (DraveFenApplication) getApplication();
		currentInboxMessage = (InboxMessage) app.getData().get(
				"currentInboxMessage");

		// The first fetch starts before refreshDataHanlder is assigned on the next line, so a
		// refresh message cannot arrive before this load has begun.
		new InboxMessageDetailInitAsyncTask().execute((Object[]) null);

		refreshDataHanlder = new RefreshDataHanlder();
	}

	/**
	 * Keys and view ids pair by position, so key i fills view i, seven of each; the keys must
	 * match those getList puts in each map, or that view stays unfilled.
	 */
	private InboxMessageDetailSimpleAdapter getAdapter() {
		InboxMessageDetailSimpleAdapter adapter = new InboxMessageDetailSimpleAdapter(
				InBoxMessageDetailAcitivity.this, inboxMessageDatalist,
				// 数据来源
				R.layout.item_message_inbox,
				// ListItem的XML实现
				// 动态数组与ImageItem对应的子项
				new String[] { "inboxmessage_id", "inboxmessage_from_face",
						"inboxmessage_from_uname", "inboxmessage_title",
						"inboxmessage_content", "inboxmessage_uid",
						"inboxmessage_ctime" },
				// ListItem的XML文件里面对应的控件ID
				new int[] { R.id.textView_inboxmessage_id,
						R.id.imageView_inboxmessage_from_face,
						R.id.textView_inboxmessage_from_uname,
						R.id.textView_inboxmessage_title,
						R.id.textView_inboxmessage_content,
						R.id.textView_inboxmessage_uid,
						R.id.textView_inboxmessage_ctime });

		return adapter;
	}

	/**
	 * One list object reused by every getList call; the adapter is built with this same object, so
	 * refilling it in place is what a later notifyDataSetChanged shows.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();

	/**
	 * Clears mylist and adds one map per message in list order; an empty inboxMessageList gives an
	 * empty list, and the caller must ensure it is not null.
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		mylist.clear();
		for (int i = 0; i < inboxMessageList.size(); i++) {
			InboxMessage inboxMessage = inboxMessageList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("inboxmessage_id", inboxMessage.getMessage_id());
			map.put("inboxmessage_from_face", inboxMessage.getFrom_face());
			map.put("inboxmessage_from_uname", inboxMessage.getFrom_uname());
			map.put("inboxmessage_title", inboxMessage.getTitle());
			map.put("inboxmessage_content", inboxMessage.getContent());
			map.put("inboxmessage_uid", inboxMessage.getFrom_uid());
			map.put("inboxmessage_ctime", inboxMessage.getCtime());
			mylist.add(map);
		}
		return mylist;
	}

	class InboxMessageDetailInitAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			try {
				inboxMessageList = InboxMessage.getTObjectArray(
						EnumRequestAct.Message__show, "10",
						currentInboxMessage.getMessage_id());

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

			// Null means the fetch failed, so no adapter is bound and the list stays empty until a
			// refresh succeeds.
			if (inboxMessageList != null) {
				inboxMessageDatalist = getList();
				inboxMessageDetailSimpleAdapter = getAdapter();

				inboxMessageListView
						.setAdapter(inboxMessageDetailSimpleAdapter);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Created in onCreate, so handleMessage runs on the UI thread; it starts a refresh for any
	 * message, whatever its what value.
	 */
	class RefreshDataHanlder extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			new RefreshDataTask().execute((Void[]) null);
		}
	}

	private class RefreshDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				inboxMessageList = InboxMessage.getTObjectArray(
						EnumRequestAct.Message__show, "10",
						currentInboxMessage.getMessage_id());

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			// With an adapter already bound, getList refills the shared mylist and a notify is
			// enough; if the first load failed and left no adapter, this builds and binds one just
			// as the init task would. If this fetch failed, the old list is simply shown again.
			if (inboxMessageDetailSimpleAdapter != null
					&& (inboxMessageList != null)) {
				getList();
				inboxMessageDetailSimpleAdapter.notifyDataSetChanged();
			} else if (inboxMessageList != null) {
				inboxMessageDatalist = getList();
				inboxMessageDetailSimpleAdapter = getAdapter();
				inboxMessageListView
						.setAdapter(inboxMessageDetailSimpleAdapter);
			}
		}

	}
}
