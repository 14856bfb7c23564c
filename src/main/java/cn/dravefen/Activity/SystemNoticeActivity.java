/*
 * Shows notices in two tabs, each backed by its own ListView: friend follow requests, and all
 * other system notices. onCreate builds the title bar, both lists and a loading overlay, then
 * starts two background fetches. Their results are turned on the UI thread into row maps for
 * custom adapters. The system tab pages: reaching its bottom fetches the notices after
 * lastNoticeID and appends their rows to mynoticelist, the list its adapter already holds.
 * RefreshDataHandler lets code that holds the static field re-run the friend request fetch by
 * sending it any message.
 */
package cn.dravefen.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.adapter.FriendRequestsSimpleAdapter;
import cn.dravefen.adapter.SystemNoticeSimpleAdapter;
import cn.dravefen.model.SystemNotice;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 系统消息
 */
public class SystemNoticeActivity extends BaseActivity {

	User user;

	/**
	 * Rows for the system tab. After the first fetch it refers to the same object as mynoticelist,
	 * so rows appended by getMoreSystemtNoticeList show through it.
	 */
	ArrayList<HashMap<String, Object>> systemNoticeDataList;
	SystemNoticeSimpleAdapter systemNoticeSimpleAdapter;
	/**
	 * Every system notice fetched so far. The first page replaces it, and each non-empty later
	 * page is appended to it.
	 */
	public ArrayList<SystemNotice> systemNoticeList;
	/**
	 * Holds only the most recent load-more page.
	 */
	public ArrayList<SystemNotice> systemNoticeListMore;

	ArrayList<HashMap<String, Object>> friendRequestsDataList;
	FriendRequestsSimpleAdapter friendRequestsSimpleAdapter;
	/**
	 * Holds whatever the friend request fetch returned; only entries of type weibo_follow become
	 * rows.
	 */
	public ArrayList<SystemNotice> friendRequestsList;

	ListView systemNoticeListViewFriend;
	ListView systemNoticeListView;
	/**
	 * Overlay with a visible progress bar and the refreshing label. Both init tasks hide it, so it
	 * goes away when the first of the two finishes.
	 */
	View headerView;
	private LayoutInflater mInflater;
	/**
	 * Footer of the system list, shown only while a load-more request is pending.
	 */
	private RelativeLayout mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	/**
	 * Static, so code outside this activity can reach it. Each onCreate replaces it with a handler
	 * tied to the newest instance.
	 */
	public static RefreshDataHandler refreshDataHandler;

	/**
	 * Notify id of the last non-weibo_follow notice turned into a row; it is sent as the cursor
	 * for the next page.
	 */
	String lastNoticeID = "";
	/**
	 * Keeps a second load-more request from starting while one is pending.
	 */
	boolean isLoding = false;
	/**
	 * Single row buffer shared by both system-notice builders: the first clears and fills it, the
	 * second appends to it. The system adapter keeps this same instance.
	 */
	ArrayList<HashMap<String, Object>> mynoticelist = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onResume() {
		// Reports each lifecycle step to MobileProbe before the framework handles it.
		MobileProbe.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobileProbe.onPause(this);
		super.onPause();
	}
	
	
	@Override
	public void onCreate(Bundle bundle) {
		MobileProbe.onCreate(this);
		super.onCreate(bundle);
		// requestWindowFeature must run before setContentView, or the framework throws. The custom
		// title layout can only be set once the feature has been requested.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_system_notice);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		TextView textView_title_name = (TextView) getWindow().findViewById(
				R.id.textView_title_name);
		textView_title_name.setText(R.string.title_system_notice);

		// Of the title bar widgets, only the icon stays active, as a back control; the four
		// buttons are hidden below.
		ImageButton imageButton_tilte_commit = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_commit);
		ImageView imageView_tilte_icon = (ImageView) getWindow()
				.findViewById(R.id.imageView_tilte_icon);

		ImageButton imageButton_tilte_logout = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_logout);
		ImageButton imageButton_tilte_notice = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_notice);
		ImageButton imageButton_tilte_newsfeed = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_newsfeed);

		systemNoticeListView = (ListView) findViewById(R.id.listView_system_notice);
		systemNoticeListViewFriend = (ListView) findViewById(R.id.listView_system_notice_friend);

		// The friend request tab is shown first, which matches the button styles set further down.
		systemNoticeListView.setVisibility(View.GONE);
		systemNoticeListViewFriend.setVisibility(View.VISIBLE);

		imageView_tilte_icon.setImageResource(R.drawable.title_back);
		imageButton_tilte_commit.setVisibility(View.GONE);
		imageButton_tilte_logout.setVisibility(View.GONE);
		imageButton_tilte_notice.setVisibility(View.GONE);
		imageButton_tilte_newsfeed.setVisibility(View.GONE);

		imageView_tilte_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("profile", "finish()");
				SystemNoticeActivity.this.finish();
			}
		});

		// Created on the main thread, so its messages are handled there and the tasks it starts
		// can be executed from it.
		refreshDataHandler = new RefreshDataHandler();
		headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pull_to_refresh_header, null);
		ProgressBar p = (ProgressBar) headerView
				.findViewById(R.id.pull_to_refresh_progress);
		p.setVisibility(View.VISIBLE);
		TextView tv = (TextView) headerView
				.findViewById(R.id.pull_to_refresh_text);
		tv.setText(R.string.pull_to_refresh_refreshing_label);
		// Added to the window's content area rather than into either list, so it does not depend
		// on which tab is visible.
		addContentView(headerView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// execute() uses AsyncTask's default executor, which is serial on newer platforms, so the
		// system fetch may wait for the friend fetch. The null array cast only selects the varargs
		// overload; doInBackground ignores its params.
		FriendRequestsInitAsyncTask friendRequestsTask = new FriendRequestsInitAsyncTask();
		friendRequestsTask.execute((ArrayList<SystemNotice>[]) null);

		SystemNoticeInitAsyncTask systemNoticeTask = new SystemNoticeInitAsyncTask();
		systemNoticeTask.execute((ArrayList<SystemNotice>[]) null);

		systemNoticeListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// An empty list also fires this callback, for instance when the listener is
				// registered before any adapter exists. Returning here keeps that call from
				// reaching mRefreshView, which is assigned further down.
				if (totalItemCount == 0) {
					return;
				}
				// 下滑到底部
				if (((firstVisibleItem + visibleItemCount) == totalItemCount)
						&& (isLoding == false)) {
					// totalItemCount includes the footer, so the bottom counts as reached when the
					// footer row is visible. For example, 8 rows plus the footer is 9 items; first
					// 3 with 6 visible gives 3+6=9, which starts a load. A list short enough to
					// fit on screen meets this at once. The flag is set before the task starts, so
					// later scroll callbacks during the request do not start another.
					isLoding = true;
					mRefreshView.setVisibility(View.VISIBLE);
					System.out.println("loading...");

					LoadMoresystemNoticeInitAsyncTask t = new LoadMoresystemNoticeInitAsyncTask();
					// lastNoticeID is read now, on the UI thread, and handed to the task as its
					// only argument.
					t.execute(lastNoticeID);
				}

			}

		});

		// 动态添加一个底部区域
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The header layout is reused as a footer. Its text is changed to a load-more label, the
		// arrow and progress bar are hidden, and the whole view stays hidden until a load starts.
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

		// 添加Footer
		systemNoticeListView.addFooterView(mRefreshView);

		// Style 1 marks the selected tab and style 2 the other. Each click swaps the styles and
		// which list is visible; the hidden list keeps its adapter and data.
		final Button button_system_notice_friendRequests = (Button) findViewById(R.id.button_system_notice_friendRequests);
		final Button button_system_notice_system_notice = (Button) findViewById(R.id.button_system_notice_system_notice);

		setButtonStyle(button_system_notice_friendRequests, 1);
		setButtonStyle(button_system_notice_system_notice, 2);

		button_system_notice_friendRequests
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setButtonStyle(button_system_notice_friendRequests, 1);
						setButtonStyle(button_system_notice_system_notice, 2);
						systemNoticeListView.setVisibility(View.GONE);
						systemNoticeListViewFriend.setVisibility(View.VISIBLE);
					}
				});

		button_system_notice_system_notice
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setButtonStyle(button_system_notice_friendRequests, 2);
						setButtonStyle(button_system_notice_system_notice, 1);
						systemNoticeListView.setVisibility(View.VISIBLE);
						systemNoticeListViewFriend.setVisibility(View.GONE);
					}
				});

	}

	@SuppressLint({ "ResourceAsColor", "ResourceAsColor", "ResourceAsColor",
			"ResourceAsColor", "ResourceAsColor" })
	private void setButtonStyle(Button b, int f) {
		// f = 1 gives a white background with blue text, and f = 2 the inverse. Any other value
		// leaves the button unchanged.
		if (1 == f) {
			b.setBackgroundColor(Color.WHITE);
			b.setTextColor(Color.rgb(30, 144, 255));
		} else if (2 == f) {
			b.setBackgroundColor(Color.rgb(30, 144, 255));
			b.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Keys and view ids are paired by position, so the first key fills the first id, and so on.
	 * Each key must match one put by getFriendRuqestsList.
	 */
	private FriendRequestsSimpleAdapter getFriendRuqestsAdapter() {
		FriendRequestsSimpleAdapter adapter = new FriendRequestsSimpleAdapter(
				this, friendRequestsDataList,
				R.layout.item_system_notice_friend_requests, new String[] {
						"notice_id", "notice_user_id",
						"notice_user_uname", "notice_user_country",
						"notice_user_sex", "notice_user_face", },
				new int[] { R.id.textView_notice_id,
						R.id.textView_notice_user_id,
						R.id.textView_notice_user_uname,
						R.id.textView_notice_user_country,
						R.id.imageView_notice_user_sex,
						R.id.imageView_notice_user_face });
		return adapter;
	}

	/**
	 * Keys pair with view ids by position. Rows whose type matches none of the builders' branches
	 * have no notice_title or notice_content entry.
	 */
	private SystemNoticeSimpleAdapter getSystemNoticeAdapter() {
		SystemNoticeSimpleAdapter adapter = new SystemNoticeSimpleAdapter(this,
				systemNoticeDataList, R.layout.item_system_notice_system_notice,
				new String[] { "notice_id", "notice_user_id",
						"notice_user_uname", "notice_user_face",
						"notice_title", "notice_content",
						"notice_ctime" }, new int[] {
						R.id.textView_notice_id, R.id.textView_notice_user_id,
						R.id.textView_notice_user_uname,
						R.id.imageView_notice_user_face,
						R.id.textView_system_notice_title,
						R.id.textView_system_notice_content,
						R.id.textView_system_notice_ctime });
		return adapter;
	}

	// weibo_follow 好友邀请
	private ArrayList<HashMap<String, Object>> getFriendRuqestsList() {
		// A failed fetch can leave the list null; creating an empty one here yields an empty row
		// list instead.
		if (friendRequestsList == null) {
			friendRequestsList = new ArrayList<SystemNotice>();
		}
		ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		SystemNotice systemNotice;
		HashMap<String, Object> map;
		for (int i = 0; i < friendRequestsList.size(); i++) {
			systemNotice = friendRequestsList.get(i);

			// Only follow requests appear in this tab; both system-notice builders apply the
			// opposite filter.
			if (systemNotice.getType().equals("weibo_follow")) {
				map = new HashMap<String, Object>();
				map.put("notice_id", systemNotice.getNotify_id());
				map.put("notice_user_id", systemNotice.getUserInfo()
						.getUid());
				map.put("notice_user_uname", systemNotice.getUserInfo()
						.getUname());
				map.put("notice_user_country", systemNotice
						.getUserInfo().getCountry());
				map.put("notice_user_sex", systemNotice.getUserInfo()
						.getSex());
				map.put("notice_user_face", systemNotice.getUserInfo()
						.getFace());
				mylist.add(map);
			}
		}
		return mylist;
	}

	/**
	 * Rebuilds the system tab rows from systemNoticeList, keeping only non-weibo_follow notices,
	 * and leaves lastNoticeID at the last one kept.
	 */
	private ArrayList<HashMap<String, Object>> getSystemtNoticeList() {
		// Null here means the first fetch failed with an exception other than JSONException; the
		// tab then shows no rows.
		if (systemNoticeList == null) {
			systemNoticeList = new ArrayList<SystemNotice>();
		}
		SystemNotice systemNotice;
		HashMap<String, Object> map;
		// Clearing, rather than replacing, keeps the list object that the adapter was given.
		mynoticelist.clear();
		for (int i = 0; i < systemNoticeList.size(); i++) {
			systemNotice = systemNoticeList.get(i);
			if (systemNotice.getType().equals("weibo_follow") == false) {
				map = new HashMap<String, Object>();
				map.put("notice_id", systemNotice.getNotify_id());
				map.put("notice_user_id", systemNotice.getUserInfo()
						.getUid());
				map.put("notice_user_uname", systemNotice.getUserInfo()
						.getUname());
				map.put("notice_user_face", systemNotice.getUserInfo()
						.getFace());

				// Each optional field is read under its own try, so one failing getter falls back
				// to an empty string without affecting the others. A getter that returns null
				// instead of throwing leaves null, which string concatenation prints as the text
				// null.
				String eventname = "";
				try {
					eventname = systemNotice.getEvent_lyt();
				} catch (Exception e) {

				}
				String evently = "";
				try {
					evently = systemNotice.getEvent_ly();
				} catch (Exception e) {

				}
				String replayname = "";
				try {
					replayname = systemNotice.getReplay_name();
				} catch (Exception e) {

				}
				String eventtitle = "";
				try {
					eventtitle = systemNotice.getEvent_title();
				} catch (Exception e) {

				}
				// The invitation code count defaults to 10 when the data object or its num is
				// missing.
				String invitcodenum = "10";
				try {
					invitcodenum = systemNotice.getData().getNum();
					if (invitcodenum == null)
						invitcodenum = "10";
				} catch (Exception e) {

				}

				// The type selects the wording. admin_sendinvitecode fills both fields, and each
				// other type fills only one and sets the other to an empty string. For example,
				// home_feed from user u1 gives the title "u1 commented on your news feed" and
				// empty content, while home_at gives an empty title and the content "u1 @ you".
				if (systemNotice.getType().equals("admin_sendinvitecode")) {
					// 系统发送邀请码
					map.put("notice_title", "System Notice");
					map.put("notice_content",
							"System has giving you " + invitcodenum
									+ " invitation codes");

				} else if (systemNotice.getType().equals("blog_share")) {
					// 分享日志
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your blog");

				} else if (systemNotice.getType().equals("event_invite_user")) {
					// 邀请加入事件
					map.put("notice_title", "");
					map.put("notice_content",
							systemNotice.getUserInfo().getUname()
									+ " invites you to join the event "
									+ eventtitle);

				} else if (systemNotice.getType().equals("event_message_send")) {
					// 回复事件
					map.put("notice_title", "");
					// The content joins the user name, eventname and evently; the last two are
					// empty strings if their getters threw.
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " commented on the event "
							+ eventname + " \uff1a" + evently);

				} else if (systemNotice.getType().equals("event_share")) {
					// 分享事件
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your event");

				} else if (systemNotice.getType().equals("home_feed")) {
					// 对 动态的 回复
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname() + " commented on your news feed");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_space_ding")) {
					// 给 空间赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " likes your profile page");

				} else if (systemNotice.getType().equals("home_feed_ding")) {
					// 对 动态的 赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your post");

				} else if (systemNotice.getType().equals("home_comment_ding")) {
					// 给评论赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your comment");

				} else if (systemNotice.getType().equals("home_feed_share")) {
					// 分享评论
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your comment");

				} else if (systemNotice.getType().equals("home_replay_comment")) {
					// 回复评论
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname() + " replied to your comment");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_wall_message")) {
					// 在墙上回复留言
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " posted on your wall");

				} else if (systemNotice.getType().equals("home_wall_replay")) {
					// 回复别人墙上留言
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname()
							+ " commented on your post on "
							+ replayname + "'s wall");
					// With user u1 and replayname w1, the title set just above reads "u1 commented
					// on your post on w1's wall"; home_wall_send2 yields the same text.
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_wall_send1")) {
					// 回复自己墙上留言

					map.put("notice_title", systemNotice.getUserInfo()
							.getUname()
							+ " commented on "
							+ replayname + "'s post on your wall");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_wall_send2")) {
					// 我给别人留言，回复我留言

					map.put("notice_title", systemNotice.getUserInfo()
							.getUname()
							+ " commented on your post on "
							+ replayname + "'s wall");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_admin")) {
					// 通过好友请求
					map.put("notice_title", "");
					// home_admin and weibo_admin share this wording.
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " has already become your friend");

				} else if (systemNotice.getType().equals("home_at")) {
					// 在动态中@我
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " @ you");

				} else if (systemNotice.getType().equals("photo_tag")) {
					// 在相册中@我
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " tagged you in "
							+ replayname + "'s photo");

				} else if (systemNotice.getType().equals("photo_album_share")) {
					// 相册被分享，分享评论
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your album");

				} else if (systemNotice.getType().equals("photo_image_share")) {
					// 照片被分享，分享评论

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your photo");

				} else if (systemNotice.getType().equals("photo_album_like")) {
					// 相册被点赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your album");

				} else if (systemNotice.getType().equals("photo_image_like")) {
					// 照片被点赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your photo");

				} else if (systemNotice.getType()
						.equals("photo_album_addComment")) {
					// 评论我的相册
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname() + " commented on your album");
					map.put("notice_content", "");

				} else if (systemNotice.getType()
						.equals("photo_image_addComment")) {
					// 评论我的照片
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " commented on your photo");

				} else if (systemNotice.getType()
						.equals("photo_album_replyComment")) {
					// 回复评论 我相册下的评论
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " replied to your comment of an album");

				} else if (systemNotice.getType()
						.equals("photo_image_replyComment")) {
					// 回复评论 我照片下的评论

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " replied to your comment of a photo");

				} else if (systemNotice.getType()
						.equals("photo_comment_like")) {
					// 对评论点赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " likes your comment");

				} else if (systemNotice.getType()
						.equals("weibo_notify_dofollow")) {
					// 接受好友请求

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " accepted your friend request");

				}

				else if (systemNotice.getType().equals("weibo_admin")) {
					// 已经成为好友

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " has already become your friend");
				}

				// Every kept notice gets its ctime, including one whose type matched no branch.
				map.put("notice_ctime", systemNotice.getCtime());

				// If no notice is kept, lastNoticeID keeps whatever value it had before this call.
				lastNoticeID = systemNotice.getNotify_id();
				mynoticelist.add(map);

			}

		}
		return mynoticelist;
	}

	/**
	 * Builds rows the same way as getSystemtNoticeList, but from the latest load-more page. It
	 * appends to mynoticelist without clearing it, so older rows stay above the new ones, and it
	 * moves lastNoticeID to the last new kept notice. The per-type wording is written out in both
	 * methods, so an edit to one leaves the other unchanged.
	 */
	private ArrayList<HashMap<String, Object>> getMoreSystemtNoticeList() {
		if (systemNoticeListMore == null) {
			systemNoticeListMore = new ArrayList<SystemNotice>();
		}
		SystemNotice systemNotice;
		HashMap<String, Object> map;
		for (int i = 0; i < systemNoticeListMore.size(); i++) {
			systemNotice = systemNoticeListMore.get(i);
			if (systemNotice.getType().equals("weibo_follow") == false) {
				map = new HashMap<String, Object>();
				map.put("notice_id", systemNotice.getNotify_id());
				map.put("notice_user_id", systemNotice.getUserInfo()
						.getUid());
				map.put("notice_user_uname", systemNotice.getUserInfo()
						.getUname());
				map.put("notice_user_face", systemNotice.getUserInfo()
						.getFace());

				String eventname = "";
				try {
					eventname = systemNotice.getEvent_lyt();
				} catch (Exception e) {

				}
				String evently = "";
				try {
					evently = systemNotice.getEvent_ly();
				} catch (Exception e) {

				}
				String replayname = "";
				try {
					replayname = systemNotice.getReplay_name();
				} catch (Exception e) {

				}
				String eventtitle = "";
				try {
					eventtitle = systemNotice.getEvent_title();
				} catch (Exception e) {

				}
				String invitcodenum = "10";
				try {
					invitcodenum = systemNotice.getData().getNum();
					if (invitcodenum == null)
						invitcodenum = "10";
				} catch (Exception e) {

				}

				if (systemNotice.getType().equals("admin_sendinvitecode")) {
					// 系统发送邀请码
					map.put("notice_title", "System Notice");
					map.put("notice_content",
							"System has giving you " + invitcodenum
									+ " invitation codes");

				} else if (systemNotice.getType().equals("blog_share")) {
					// 分享日志
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your blog");

				} else if (systemNotice.getType().equals("event_invite_user")) {
					// 邀请加入事件
					map.put("notice_title", "");
					map.put("notice_content",
							systemNotice.getUserInfo().getUname()
									+ " invites you to join the event "
									+ eventtitle);

				} else if (systemNotice.getType().equals("event_message_send")) {
					// 回复事件
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " commented on the event "
							+ eventname + " \uff1a" + evently);

				} else if (systemNotice.getType().equals("event_share")) {
					// 分享事件
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your event");

				} else if (systemNotice.getType().equals("home_feed")) {
					// 对 动态的 回复
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname() + " commented on your news feed");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_space_ding")) {
					// 给 空间赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " likes your profile page");

				} else if (systemNotice.getType().equals("home_feed_ding")) {
					// 对 动态的 赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your post");

				} else if (systemNotice.getType().equals("home_comment_ding")) {
					// 给评论赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your comment");

				} else if (systemNotice.getType().equals("home_feed_share")) {
					// 分享评论
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your comment");

				} else if (systemNotice.getType().equals("home_replay_comment")) {
					// 回复评论
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname() + " replied to your comment");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_wall_message")) {
					// 在墙上回复留言
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " posted on your wall");

				} else if (systemNotice.getType().equals("home_wall_replay")) {
					// 回复别人墙上留言
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname()
							+ " commented on your post on "
							+ replayname + "'s wall");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_wall_send1")) {
					// 回复自己墙上留言

					map.put("notice_title", systemNotice.getUserInfo()
							.getUname()
							+ " commented on "
							+ replayname + "'s post on your wall");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_wall_send2")) {
					// 我给别人留言，回复我留言

					map.put("notice_title", systemNotice.getUserInfo()
							.getUname()
							+ " commented on your post on "
							+ replayname + "'s wall");
					map.put("notice_content", "");

				} else if (systemNotice.getType().equals("home_admin")) {
					// 通过好友请求
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " has already become your friend");

				} else if (systemNotice.getType().equals("home_at")) {
					// 在动态中@我
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " @ you");

				} else if (systemNotice.getType().equals("photo_tag")) {
					// 在相册中@我
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " tagged you in "
							+ replayname + "'s photo");

				} else if (systemNotice.getType().equals("photo_album_share")) {
					// 相册被分享，分享评论
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your album");

				} else if (systemNotice.getType().equals("photo_image_share")) {
					// 照片被分享，分享评论

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " shared your photo");

				} else if (systemNotice.getType().equals("photo_album_like")) {
					// 相册被点赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your album");

				} else if (systemNotice.getType().equals("photo_image_like")) {
					// 照片被点赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " likes your photo");

				} else if (systemNotice.getType()
						.equals("photo_album_addComment")) {
					// 评论我的相册
					map.put("notice_title", systemNotice.getUserInfo()
							.getUname() + " commented on your album");
					map.put("notice_content", "");

				} else if (systemNotice.getType()
						.equals("photo_image_addComment")) {
					// 评论我的照片
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname() + " commented on your photo");

				} else if (systemNotice.getType()
						.equals("photo_album_replyComment")) {
					// 回复评论 我相册下的评论
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " replied to your comment of an album");

				} else if (systemNotice.getType()
						.equals("photo_image_replyComment")) {
					// 回复评论 我照片下的评论

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " replied to your comment of a photo");

				} else if (systemNotice.getType()
						.equals("photo_comment_like")) {
					// 对评论点赞
					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " likes your comment");

				} else if (systemNotice.getType()
						.equals("weibo_notify_dofollow")) {
					// 接受好友请求

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " accepted your friend request");

				}

				else if (systemNotice.getType().equals("weibo_admin")) {
					// 已经成为好友

					map.put("notice_title", "");
					map.put("notice_content", systemNotice
							.getUserInfo().getUname()
							+ " has already become your friend");
				}

				map.put("notice_ctime", systemNotice.getCtime());

				lastNoticeID = systemNotice.getNotify_id();
				mynoticelist.add(map);

			}

		}
		return mynoticelist;
	}

	/**
	 * Runs the friend request fetch on a worker thread and builds the rows on the UI thread. It is
	 * started from onCreate and again for each message RefreshDataHandler receives.
	 */
	class FriendRequestsInitAsyncTask extends
			AsyncTask<ArrayList<SystemNotice>, Object, Object> {
		@Override
		protected Object doInBackground(ArrayList<SystemNotice>... params) {
			try {
				// The field is written on the worker thread and read in onPostExecute, which
				// AsyncTask runs on the UI thread after doInBackground returns.
				friendRequestsList = SystemNotice
						.getTObjectArray(EnumRequestAct.Message__notify_new);
			} catch (JSONException e) {
				// A JSON failure leaves an empty list. Any other exception keeps the previous
				// value; on the first run that is null, which getFriendRuqestsList turns into an
				// empty list.
				if (friendRequestsList == null) {
					friendRequestsList = new ArrayList<SystemNotice>();
				}
				friendRequestsList.clear();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Each run builds a new row list and a new adapter, so a refresh replaces the tab's
			// contents instead of merging into them.
			friendRequestsDataList = getFriendRuqestsList();
			friendRequestsSimpleAdapter = getFriendRuqestsAdapter();
			systemNoticeListViewFriend.setAdapter(friendRequestsSimpleAdapter);
			headerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the first page of system notices. Building its rows also sets lastNoticeID, which the
	 * first load-more request sends.
	 */
	class SystemNoticeInitAsyncTask extends
			AsyncTask<ArrayList<SystemNotice>, Object, Object> {
		@Override
		protected Object doInBackground(ArrayList<SystemNotice>... params) {
			try {
				systemNoticeList = SystemNotice
						.getTObjectArray(EnumRequestAct.Message__notify_sty);
			} catch (JSONException e) {
				// As in the friend task, a JSON failure leaves an empty list and any other
				// exception keeps the old value.
				if (systemNoticeList == null) {
					systemNoticeList = new ArrayList<SystemNotice>();
				}
				systemNoticeList.clear();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			systemNoticeDataList = getSystemtNoticeList();
			systemNoticeSimpleAdapter = getSystemNoticeAdapter();
			// The adapter receives mynoticelist itself, so later load-more appends reach it
			// through notifyDataSetChanged without another setAdapter.
			systemNoticeListView.setAdapter(systemNoticeSimpleAdapter);
			headerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the page after the notice id passed as the first argument, which is the current
	 * lastNoticeID.
	 */
	class LoadMoresystemNoticeInitAsyncTask extends
			AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... lastIds) {
			// A failed request leaves no earlier page behind to be appended again.
			systemNoticeListMore = null;
			try {
				// lastIds[0] is the cursor captured when the scroll listener started this task.
				systemNoticeListMore = SystemNotice.getTObjectArray(
						EnumRequestAct.Message__notify_loadmore, lastIds[0]);
			} catch (JSONException e) {
				systemNoticeListMore = null;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The footer is hidden whether or not the page brought any notices.
			mRefreshView.setVisibility(View.GONE);

			if (systemNoticeListMore != null && !systemNoticeListMore.isEmpty()) {
				// Merged so that systemNoticeList holds every notice fetched; the new rows,
				// however, come only from the new page.
				systemNoticeList.addAll(systemNoticeListMore);
				// The return value is not needed. The call appends to mynoticelist, which is
				// already the adapter's data, and moves lastNoticeID forward.
				getMoreSystemtNoticeList();
				systemNoticeSimpleAdapter.notifyDataSetChanged();
				// The flag is cleared only after a page with notices arrives. When the request
				// failed or the page was empty it stays true, and scrolling to the bottom sends no
				// further request from this screen.
				isLoding = false;
			}

		}
	}

	/**
	 * Any message, whatever its what or data, re-runs the friend request fetch; the system tab is
	 * not refreshed.
	 */
	public class RefreshDataHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// A new task is created per message, since an AsyncTask instance can be executed only
			// once.
			FriendRequestsInitAsyncTask t = new FriendRequestsInitAsyncTask();
			t.execute((ArrayList<SystemNotice>[]) null);
		}
	}

}
