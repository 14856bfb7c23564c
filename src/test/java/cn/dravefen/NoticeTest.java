package cn.dravefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import cn.dravefen.Activity.FriendsActivity;
import cn.dravefen.Activity.InBoxMessageActivity;
import cn.dravefen.Activity.MainActivity;
import cn.dravefen.Activity.SystemNoticeActivity;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.InboxMessage;
import cn.dravefen.model.NewsFeed;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

/**
 * Searching users and asking them to be friends, the notices screen (friend requests to
 * accept or ignore, the other notices with load-more) and the home screen's badges.
 */
public class NoticeTest extends AppTest {

	@Test
	public void searchListsMatchesAndSendsAFriendRequest() throws Exception {
		String tag = tag();
		signUp("Bob", "B" + tag);
		signUp("Bea", "B" + tag);
		logIn(signUp("Ann", "B" + tag));
		Activity main = start(MainActivity.class);
		GridView grid = (GridView) main.findViewById(R.id.GridView);
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		Activity search = next(main);

		ListView list = search(search, "b" + tag);
		assertFalse(texts(list).contains("Ann B" + tag));
		View bob = rowWith(list, "Bob B" + tag);
		assertTrue(texts(bob).containsAll(Arrays.asList("Dongcheng, Beijing", "0")));
		assertTrue(bob.findViewById(R.id.imageButton_search_aplly).isEnabled());
		bob.findViewById(R.id.imageButton_search_aplly).performClick();
		waitUntil(() -> "Request has been sent".equals(dialogMessage()));

		// asked already: the button no longer offers a request; the other match still does
		list = search(search, "b" + tag);
		assertFalse(rowWith(list, "Bob B" + tag).findViewById(R.id.imageButton_search_aplly).isEnabled());
		assertTrue(rowWith(list, "Bea B" + tag).findViewById(R.id.imageButton_search_aplly).isEnabled());

		// a name nobody has: no rows are left from the search before
		list = search(search, "zz" + tag);
		assertEquals(list.getHeaderViewsCount(), list.getAdapter().getCount());
		// a pull has no refresh behind it here: the list comes back
		pull(list, 400);
		touch(list, MotionEvent.ACTION_UP, 0);
		assertFalse(texts(list).contains("Loading..."));
	}

	@Test
	public void noticesAcceptOneRequestAndIgnoreAnother() throws Exception {
		String tag = tag();
		String bob = signUp("Bob", "B" + tag);
		String ann = signUp("Ann", "A" + tag);
		String cid = signUp("Cid", "C" + tag);
		String bobId = logIn(bob).getUid();
		for (String asker : new String[] { ann, cid }) {
			logIn(asker);
			AppMessage.getTObject(EnumRequestAct.statuses__add_friend, bobId);
		}
		logIn(bob);
		Activity main = start(MainActivity.class);
		main.getWindow().findViewById(R.id.imageButton_tilte_notice).performClick();
		Activity notices = next(main);
		final ListView requests = (ListView) notices.findViewById(R.id.listView_system_notice_friend);
		waitUntil(() -> rowWith(requests, "Ann A" + tag) != null && rowWith(requests, "Cid C" + tag) != null);
		assertTrue(texts(rowWith(requests, "Ann A" + tag)).contains("China"));

		rowWith(requests, "Ann A" + tag).findViewById(R.id.button_notice_ok).performClick();
		waitUntil(() -> rowWith(requests, "Ann A" + tag) == null);
		rowWith(requests, "Cid C" + tag).findViewById(R.id.button_notice_ignore).performClick();
		waitUntil(() -> rowWith(requests, "Cid C" + tag) == null);

		assertFalse(friendsShowing("Ann A" + tag).contains("Cid C" + tag));
		logIn(ann);
		friendsShowing("Bob B" + tag);
		ListView shown = noticesTab();
		waitUntil(() -> texts(shown).contains("Bob B" + tag + " accepted your friend request"));
	}

	@Test
	public void commentsAndLikesBecomeNoticesThatLoadMore() throws Exception {
		String tag = tag();
		String dan = signUp("Dan", "D" + tag);
		String eve = signUp("Eve", "E" + tag);
		logIn(dan);
		final boolean[] posted = new boolean[1];
		new JsonDataGetApi(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				posted[0] = true;
			}
		}).setPostRequestBitmap(EnumRequestAct.statuses__upload, null, "Hello", "/none/photonow.jpg");
		waitUntil(() -> posted[0]);
		String post = NewsFeed.getTObjectArray(EnumRequestAct.statuses__user_timeline).get(0).getWeibo_id();
		logIn(eve);
		AppMessage.getTObject(EnumRequestAct.statuses__like_ip, post);
		// ten comments after the like fill the first page; the like comes with the next
		for (int i = 0; i < 10; i++) {
			AppMessage.getTObject(EnumRequestAct.statuses__comment, post, "Nice " + i);
		}
		logIn(dan);
		CountDownLatch fail = new CountDownLatch(1);
		HttpServer network = failingAfterOne("notify_loadmore", fail);
		try {
			final ListView list = noticesTab();
			waitUntil(() -> list.getChildCount() > 0);
			assertTrue(texts(list.getChildAt(0)).contains("Eve E" + tag + " commented on your news feed"));
			assertEquals(11, list.getCount()); // a page of ten and the hidden "Loading More..." footer
			list.setSelection(list.getAdapter().getCount() - 1);
			waitUntil(() -> texts(list).contains("Eve E" + tag + " likes your post"));
			// the next page loads and fails: the page before is not added again
			waitUntil(() -> texts(list).contains("Loading More..."));
			fail.countDown();
			waitUntil(() -> !texts(list).contains("Loading More...") || list.getCount() > 12);
			assertEquals(12, list.getCount());
		} finally {
			fail.countDown();
			network.stop(0);
			proxyTo(startServer());
		}
	}

	@Test
	public void anEmptyNoticesPageEndsTheLoadMore() throws Exception {
		logIn(signUp("Ian", "I" + tag()));
		AtomicInteger asked = new AtomicInteger();
		HttpServer empty = emptyPages(asked);
		try {
			noticesTab();
			waitUntil(() -> asked.get() >= 3);
			long end = System.currentTimeMillis() + 500;
			waitUntil(() -> asked.get() > 3 || System.currentTimeMillis() > end);
			assertEquals(3, asked.get()); // friend requests, notices and one load-more
		} finally {
			empty.stop(0);
			proxyTo(startServer());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void homeBadgesCountUnreadNoticesAndMessages() throws Exception {
		String tag = tag();
		String fay = signUp("Fay", "F" + tag);
		String hal = signUp("Hal", "H" + tag);
		String fayId = logIn(fay).getUid();
		String halId = logIn(hal).getUid();
		logIn(signUp("Gus", "G" + tag));
		AppMessage.getTObject(EnumRequestAct.statuses__add_friend, halId);
		InboxMessage.getTObject(EnumRequestAct.Message__create, fayId, "Hi", "Hello Fay");

		// a friend request and no message: a count on the notice button only
		logIn(hal);
		ActivityController<MainActivity> halHome = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> badged(noticeButton(halHome.get()), 20, 12));
		assertFalse(badged(messageTile(halHome.get()), 114, 32));
		// the request seen on the notices screen: no count when home shows again
		ListView requests = start(SystemNoticeActivity.class).findViewById(R.id.listView_system_notice_friend);
		waitUntil(() -> requests.getChildCount() > 0);
		// a paused home screen stops its polling; the resume starts it again
		int polling = pollers();
		halHome.pause();
		waitUntil(() -> pollers() == polling - 1);
		halHome.resume();
		waitUntil(() -> pollers() == polling);
		waitUntil(() -> !badged(noticeButton(halHome.get()), 20, 12));

		// a message and no notice: a count on the Message tile only
		logIn(fay);
		ActivityController<MainActivity> fayHome = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> badged(messageTile(fayHome.get()), 114, 32));
		assertFalse(badged(noticeButton(fayHome.get()), 20, 12));
		// the message read in its conversation: no count when home shows again
		Activity inbox = start(InBoxMessageActivity.class);
		ListView conversations = inbox.findViewById(R.id.listview_inboxmessage);
		waitUntil(() -> conversations.getAdapter() != null);
		conversations.performItemClick(conversations.getChildAt(0), 0, 0);
		ListView messages = next(inbox).findViewById(R.id.listview_inboxmessage);
		waitUntil(() -> messages.getCount() == 1);
		fayHome.pause().resume();
		waitUntil(() -> !badged(messageTile(fayHome.get()), 114, 32));
	}

	/** Letters only, different for each test, so searches find this test's users alone. */
	private static String tag() {
		return Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "q");
	}

	private static ListView search(Activity search, String key) {
		final ListView list = (ListView) search.findViewById(R.id.listview_search_userlist);
		final ListAdapter before = list.getAdapter();
		((EditText) search.findViewById(R.id.editText_search_user)).setText(key);
		search.findViewById(R.id.imageButton_search_user).performClick();
		waitUntil(() -> list.getAdapter() != before && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	/** The row of the list showing the text, or null. */
	private static View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The texts of the friends screen once it shows the name. */
	private static List<String> friendsShowing(String name) {
		final View friends = start(FriendsActivity.class).getWindow().getDecorView();
		waitUntil(() -> texts(friends).contains(name));
		return texts(friends);
	}

	/** The logged-in user's notices screen, on its notices tab. */
	private static ListView noticesTab() {
		Activity notices = start(SystemNoticeActivity.class);
		notices.findViewById(R.id.button_system_notice_system_notice).performClick();
		return (ListView) notices.findViewById(R.id.listView_system_notice);
	}

	private static Drawable noticeButton(Activity home) {
		return ((ImageView) home.getWindow().findViewById(R.id.imageButton_tilte_notice)).getDrawable();
	}

	private static Drawable messageTile(Activity home) {
		View tile = ((GridView) home.findViewById(R.id.GridView)).getChildAt(4);
		return ((ImageView) tile.findViewById(R.id.ItemImage)).getDrawable();
	}

	/** Threads running the home screens' polling for the badges. */
	private static int pollers() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")
						&& frame.getMethodName().equals("run")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** Whether the red disc of a count is drawn at x, y (beside the number). */
	private static boolean badged(Drawable image, int x, int y) {
		return image instanceof BitmapDrawable
				&& ((BitmapDrawable) image).getBitmap().getPixel(x, y) == Color.RED;
	}
}
