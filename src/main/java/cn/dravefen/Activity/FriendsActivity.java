package cn.dravefen.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.model.Friends;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The user's friends, grouped under the initials of their names. A friend opens their profile,
 * the row's message button a new message to them.
 */
public class FriendsActivity extends BaseActivity {
	ListView friendListView;
	FriendsAdapter friendsAdapter;
	/**
	 * The rows of the list: a String is a group title (an initial), a User a friend under it.
	 */
	ArrayList<Object> rowList = new ArrayList<Object>();
	Friends friends;
	LayoutInflater inflater;
	View headerView;
	private BitmapManager bmpManager;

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
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_friends);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		((TextView) getWindow().findViewById(R.id.textView_title_name)).setText(R.string.title_friend);
		ImageView backImageView = (ImageView) getWindow().findViewById(R.id.imageView_tilte_icon);
		ImageButton commitImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_commit);
		ImageButton logoutImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_logout);
		ImageButton noticeImageButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_notice);
		ImageButton newsfeedButton = (ImageButton) getWindow().findViewById(R.id.imageButton_tilte_newsfeed);
		backImageView.setImageResource(R.drawable.title_back);
		commitImageButton.setVisibility(View.GONE);
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		newsfeedButton.setVisibility(View.GONE);
		backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("profile", "finish()");
				FriendsActivity.this.finish();
			}
		});

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.widget_dface_loading));
		friendListView = (ListView) findViewById(R.id.listview_friend_grouplist);

		// The refreshing header lies over the content until the first load is done.
		headerView = inflater.inflate(R.layout.pull_to_refresh_header, null);
		((ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress)).setVisibility(View.VISIBLE);
		((TextView) headerView.findViewById(R.id.pull_to_refresh_text)).setText(R.string.pull_to_refresh_refreshing_label);
		addContentView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Title rows are disabled, so a click is always on a friend.
				User friend = (User) rowList.get(position);
				Intent otherProfileIntent = new Intent();
				otherProfileIntent.setClass(FriendsActivity.this, OtherProfileActivity.class);
				otherProfileIntent.putExtra("user", "other");
				otherProfileIntent.putExtra("user_id", friend.getUid());
				// offers unfriending on their profile
				otherProfileIntent.putExtra("isfriend", "1");
				startActivityForResult(otherProfileIntent, 0);
			}
		});

		new FriendsInitAsyncTask().execute((Void[]) null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from a profile, where the friend may have been removed: load the list again.
		new FriendsInitAsyncTask().execute((Void[]) null);
	}

	/**
	 * Rebuilds rowList from the friends, who come sorted by name: a title row each time the
	 * initial changes, then the friend.
	 */
	private void getList() {
		rowList.clear();
		String lastInitial = "";
		for (User friend : friends.getFriends()) {
			String initial = friend.getUname().substring(0, 1).toUpperCase();
			if (!initial.equals(lastInitial)) {
				rowList.add(initial);
				lastInitial = initial;
			}
			rowList.add(friend);
		}
	}

	class FriendsInitAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// On an exception friends keeps what it held, null before the first load.
				friends = Friends.getTObject(EnumRequestAct.statuses__friend_list);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (friends != null) {
				getList();
				if (friendsAdapter == null) {
					friendsAdapter = new FriendsAdapter();
					friendListView.setAdapter(friendsAdapter);
				} else {
					friendsAdapter.notifyDataSetChanged();
				}
				headerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Two kinds of rows: item_group_title_friends for an initial, item_single_friends for a friend
	 * (face, name, sex icon, country and the message button).
	 */
	class FriendsAdapter extends BaseAdapter {

		public int getCount() {
			return rowList.size();
		}

		public Object getItem(int position) {
			return rowList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rowList.get(position) instanceof User ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return rowList.get(position) instanceof User;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rowList.get(position);
			if (!(row instanceof User)) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_group_title_friends, parent, false);
				}
				((TextView) convertView.findViewById(R.id.textView_group_title_friends)).setText((String) row);
				return convertView;
			}

			final User friend = (User) row;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_single_friends, parent, false);
			}
			((TextView) convertView.findViewById(R.id.textView_friends_name)).setText(friend.getUname());
			((TextView) convertView.findViewById(R.id.textView_friends_country)).setText(friend.getCountry());
			ImageView sexImageView = (ImageView) convertView.findViewById(R.id.imageView_friends_sex);
			if ("\u7537".equals(friend.getSex())) {
				sexImageView.setImageResource(R.drawable.sex_male);
			} else {
				sexImageView.setImageResource(R.drawable.sex_female);
			}
			bmpManager.loadBitmap(friend.getFace(),
					(ImageView) convertView.findViewById(R.id.imageView_friends_from_face), true);
			convertView.findViewById(R.id.imageButton_friends_Message).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent sendMessageIntent = new Intent();
							sendMessageIntent.setClass(FriendsActivity.this, SendMessageActivity.class);
							sendMessageIntent.putExtra("flag", "create");
							sendMessageIntent.putExtra("from_uid", friend.getUid());
							sendMessageIntent.putExtra("from_uname", friend.getUname());
							startActivity(sendMessageIntent);
						}
					});
			return convertView;
		}
	}
}
