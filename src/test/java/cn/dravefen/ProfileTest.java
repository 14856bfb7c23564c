package cn.dravefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.dravefen.Activity.ImageActivity;
import cn.dravefen.Activity.MainActivity;
import cn.dravefen.Activity.OtherProfileActivity;
import cn.dravefen.Activity.ProfileActivity;
import cn.dravefen.Activity.SendMessageActivity;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.NewsFeed;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

/**
 * Own profile, other people's profiles, the friend list and unfriending, with accounts,
 * friendships and posts made through the app's own calls.
 */
public class ProfileTest extends AppTest {

	@Test
	public void profileTileShowsInfoPhotosAndPosts() throws Exception {
		logIn(signUp("Paula", "Prof"));
		post("Holiday", photo());
		post("Beach", photo());
		final Activity profile = tile(start(MainActivity.class), 0);
		final ListView list = (ListView) profile.findViewById(R.id.listview_porfile_newsfeed);
		waitUntil(() -> list.getAdapter() != null);
		List<String> shown = texts(profile.findViewById(R.id.layout_profile));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Paula Prof", "China",
				"Dongcheng, Beijing", "1990-5-17")));
		assertEquals(R.drawable.sex_male, shadowOf(((ImageView) profile.findViewById(R.id.imageView_userSex))
				.getDrawable()).getCreatedFromResId());
		// the stand-in's face for users without one is 64 pixels wide
		waitUntil(() -> bitmapWidth(profile, R.id.imageView_UserAvatar) == 64);
		// two photos (decoded at a sixth of their size); the other three slots are hidden
		waitUntil(() -> bitmapWidth(profile, R.id.imageView_profile_photo_1) == 10
				&& bitmapWidth(profile, R.id.imageView_profile_photo_2) == 10);
		for (int id : new int[] { R.id.imageView_profile_photo_3, R.id.imageView_profile_photo_4,
				R.id.imageView_profile_photo_5 }) {
			assertEquals(View.GONE, profile.findViewById(id).getVisibility());
		}
		// header, the two posts, footer
		assertEquals(4, list.getCount());
		assertTrue(row(list, 1).contains("Beach"));
		assertTrue(row(list, 2).contains("Holiday"));

		proxyTo(closedPort()); // the album does not come
		try {
			profile.findViewById(R.id.imageView_profile_photo_1).performClick();
			settle();
		} finally {
			proxyTo(startServer());
		}
		assertFalse(popupShowsAfter(0));
		assertNull(shadowOf(profile).peekNextStartedActivity());
		profile.findViewById(R.id.imageView_profile_photo_1).performClick();
		waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
		Activity viewer = next(profile);
		assertTrue(viewer instanceof ImageActivity);
		assertEquals("1/2", ((TextView) viewer.findViewById(R.id.textView_title_name)).getText().toString());
	}

	@Test
	public void ownPostsRefreshLoadMoreAndComment() throws Exception {
		logIn(signUp("Rita", "Roll"));
		for (int i = 1; i <= 11; i++) {
			post("Post " + i, null);
		}
		final Activity profile = tile(start(MainActivity.class), 0);
		final ListView list = (ListView) profile.findViewById(R.id.listview_porfile_newsfeed);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(12, list.getCount());
		assertTrue(row(list, 1).contains("Post 11"));

		post("Fresh", null);
		// pulling a little and letting go leaves the list alone
		pull(list, 4);
		assertEquals("Pull to refresh... ic_pulltorefresh_arrow", header(list));
		touch(list, MotionEvent.ACTION_UP, 0);
		assertEquals("Pull to refresh... ic_pulltorefresh_arrow", header(list));
		// pulling past the header and letting go reloads
		pull(list, 400);
		assertEquals("Release to refresh... ic_pulltorefresh_arrow_up", header(list));
		touch(list, MotionEvent.ACTION_UP, 0);
		assertEquals("Loading...", header(list));
		waitUntil(() -> row(list, 1).contains("Fresh"));
		assertEquals("Pull to refresh... ic_pulltorefresh_arrow", header(list));

		list.setSelection(list.getCount() - 1);
		waitUntil(() -> list.getCount() == 14);
		assertTrue(row(list, 12).contains("Post 1"));

		list.setSelection(0);
		waitUntil(() -> list.getChildCount() > 1 && list.getFirstVisiblePosition() == 0);
		comment(profile, list, "Nice one");
		// the row's comment count
		waitUntil(() -> row(list, 1).contains("1"));
		commentFails(profile, list);
	}

	@Test
	public void friendsUnderInitialsMessageAndUnfriend() throws Exception {
		String email = signUp("Fay", "Friendly");
		User me = logIn(email);
		befriend(me, email, signUp("Cleo", "Clark"));
		befriend(me, email, signUp("Ben", "Black"));
		User bea = befriend(me, email, signUp("Bea", "Brown"));
		final Activity friends = tile(start(MainActivity.class), 2);
		final ListView list = (ListView) friends.findViewById(R.id.listview_friend_grouplist);
		waitUntil(() -> list.getChildCount() == 5);
		assertEquals("[B, Bea Brown, China, Ben Black, China, C, Cleo Clark, China]", texts(list).toString());

		list.getChildAt(1).findViewById(R.id.imageButton_friends_Message).performClick();
		Activity message = next(friends);
		assertTrue(message instanceof SendMessageActivity);
		assertEquals("Bea Brown", ((TextView) message.findViewById(R.id.textView_sendMessage_to_uname))
				.getText().toString());

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(friends).peekNextStartedActivity();
		final Activity other = next(friends);
		assertEquals(bea.getUid(), opened.getStringExtra("user_id"));
		waitUntil(() -> texts(other.findViewById(R.id.layout_profile)).contains("Bea Brown"));
		View unfriend = other.findViewById(R.id.imageView_profile_unfriend);
		assertEquals(View.VISIBLE, unfriend.getVisibility());
		unfriend.performClick();
		waitUntil(() -> "Deleted successfully".equals(popup()));
		unfriend.performClick(); // again: the server refuses
		waitUntil(() -> "Not your friend".equals(popup()));
		other.getWindow().findViewById(R.id.imageView_tilte_icon).performClick();
		assertTrue(other.isFinishing());
		shadowOf(friends).receiveResult(opened, Activity.RESULT_CANCELED, null);
		waitUntil(() -> list.getChildCount() == 4);
		assertEquals("[B, Ben Black, China, C, Cleo Clark, China]", texts(list).toString());
	}

	@Test
	public void otherProfileShowsInfoPhotosPostsAndComments() throws Exception {
		String email = signUp("Olga", "Owner");
		User me = logIn(email);
		String ninaEmail = signUp("Nina", "Neighbour");
		logIn(ninaEmail);
		post("Garden", photo());
		for (int i = 1; i <= 10; i++) {
			post("Note " + i, null);
		}
		befriend(me, email, ninaEmail);
		Activity friends = tile(start(MainActivity.class), 2);
		final ListView friendList = (ListView) friends.findViewById(R.id.listview_friend_grouplist);
		waitUntil(() -> friendList.getChildCount() == 2);
		friendList.performItemClick(friendList.getChildAt(1), 1, 1);
		final Activity other = next(friends);
		final ListView list = (ListView) other.findViewById(R.id.listview_porfile_newsfeed);
		waitUntil(() -> list.getAdapter() != null);
		List<String> shown = texts(other.findViewById(R.id.layout_profile));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Nina Neighbour", "China",
				"Dongcheng, Beijing", "1990-5-17")));
		waitUntil(() -> bitmapWidth(other, R.id.imageView_profile_photo_1) == 10);
		assertEquals(View.GONE, other.findViewById(R.id.imageView_profile_photo_2).getVisibility());
		assertEquals(12, list.getCount());
		assertEquals(Arrays.asList("Nina Neighbour", "Note 10"), row(list, 1).subList(0, 2));

		logIn(ninaEmail);
		post("Later", null);
		logIn(email);
		pull(list, 400);
		touch(list, MotionEvent.ACTION_UP, 0);
		waitUntil(() -> row(list, 1).contains("Later"));

		list.setSelection(list.getCount() - 1);
		waitUntil(() -> list.getCount() == 14);
		assertTrue(row(list, 12).contains("Garden"));

		list.setSelection(0);
		waitUntil(() -> list.getChildCount() > 1 && list.getFirstVisiblePosition() == 0);
		comment(other, list, "Lovely");
		// the row's comment count
		waitUntil(() -> row(list, 1).contains("1"));
		commentFails(other, list);
	}

	@Test
	public void aLoadMoreLostToTheNetworkAddsNothing() throws Exception {
		User lena = logIn(signUp("Lena", "Long"));
		for (int i = 1; i <= 21; i++) {
			post("Entry " + i, null);
		}
		Activity own = tile(start(MainActivity.class), 0);
		loadMoreOffline((ListView) own.findViewById(R.id.listview_porfile_newsfeed));
		logIn(signUp("Olly", "Onlooker"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherProfileActivity.class);
		intent.putExtra("user", "other");
		intent.putExtra("user_id", lena.getUid());
		Activity other = start(OtherProfileActivity.class, intent);
		loadMoreOffline((ListView) other.findViewById(R.id.listview_porfile_newsfeed));
	}

	@Test
	public void profilesWithoutPostsOrWithoutNetworkStayUp() throws Exception {
		User quiet = logIn(signUp("Quin", "Quiet")); // has posted nothing
		logIn(signUp("Val", "Viewer"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherProfileActivity.class);
		intent.putExtra("user", "other");
		intent.putExtra("user_id", quiet.getUid());
		final Activity other = start(OtherProfileActivity.class, intent);
		waitUntil(() -> texts(other.findViewById(R.id.layout_profile)).contains("Quin Quiet"));
		ListView list = (ListView) other.findViewById(R.id.listview_porfile_newsfeed);
		// back from writing them a message, then a pull on the empty list
		other.getWindow().findViewById(R.id.imageButton_tilte_newsfeed).performClick();
		shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		settle();
		pull(list, 400);
		touch(list, MotionEvent.ACTION_UP, 0);
		settle();
		assertNull(list.getAdapter());

		proxyTo(closedPort()); // opened while the network is down
		Activity offline, own;
		try {
			offline = start(OtherProfileActivity.class, intent);
			own = start(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					ProfileActivity.class).putExtra("user", "me"));
			settle();
		} finally {
			proxyTo(startServer());
		}
		assertEquals("", ((TextView) offline.findViewById(R.id.textView_userUname)).getText().toString());
		offline.getWindow().findViewById(R.id.imageButton_tilte_newsfeed).performClick();
		assertNull(shadowOf(offline).peekNextStartedActivity());
		// then a pull on the own profile that did not come
		ListView ownList = (ListView) own.findViewById(R.id.listview_porfile_newsfeed);
		pull(ownList, 400);
		touch(ownList, MotionEvent.ACTION_UP, 0);
		settle();
		assertEquals("", ((TextView) own.findViewById(R.id.textView_userUname)).getText().toString());
	}

	@Test
	public void noUnfriendButtonForOthers() throws Exception {
		User stranger = logIn(signUp("Sam", "Stranger"));
		logIn(signUp("Vic", "Visitor"));
		// as a search result opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherProfileActivity.class);
		intent.putExtra("user", "other");
		intent.putExtra("user_id", stranger.getUid());
		final Activity other = start(OtherProfileActivity.class, intent);
		waitUntil(() -> texts(other.findViewById(R.id.layout_profile)).contains("Sam Stranger"));
		assertEquals(View.GONE, other.findViewById(R.id.imageView_profile_unfriend).getVisibility());
	}

	/** Taps a tile of the home grid and starts the screen it asks for. */
	private static Activity tile(Activity home, int position) throws Exception {
		((GridView) home.findViewById(R.id.GridView)).performItemClick(null, position, position);
		return next(home);
	}

	/** The other account asks for my friendship and I accept; leaves me logged in. */
	private static User befriend(User me, String myEmail, String otherEmail) throws Exception {
		User other = logIn(otherEmail);
		AppMessage.getTObject(EnumRequestAct.statuses__add_friend, me.getUid());
		logIn(myEmail);
		AppMessage.getTObject(EnumRequestAct.statuses__agree, other.getUid());
		return other;
	}

	/** Taps the row's comment button, types and sends the comment. */
	private static void comment(Activity screen, ListView list, String text) throws Exception {
		list.getChildAt(1).findViewById(R.id.imageButton_newsfeed_comment).performClick();
		final View bar = screen.findViewById(R.id.newsfeed_bottom_bar);
		waitUntil(() -> bar.getVisibility() == View.VISIBLE);
		keyboardUp(screen);
		type(screen, R.id.editText_comment, text);
		screen.findViewById(R.id.imageButton_comment_ok).performClick();
		waitUntil(() -> "Comment send successed".equals(popup()));
		assertFalse(popupShowsAfter(1200));
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** A comment sent when the server no longer takes the session. */
	private static void commentFails(Activity screen, ListView list) throws Exception {
		String token = JsonDataGetApi.BASE_URL_OAUTH_TOKEN;
		JsonDataGetApi.BASE_URL_OAUTH_TOKEN = "expired";
		try {
			list.getChildAt(1).findViewById(R.id.imageButton_newsfeed_comment).performClick();
			keyboardUp(screen);
			type(screen, R.id.editText_comment, "Again");
			screen.findViewById(R.id.imageButton_comment_ok).performClick();
			waitUntil(() -> "Comment send failed".equals(popup()));
			assertFalse(popupShowsAfter(1200));
		} finally {
			JsonDataGetApi.BASE_URL_OAUTH_TOKEN = token;
		}
	}

	/** The keyboard comes up 100 ms after the bar opens. */
	private static void keyboardUp(Activity screen) {
		final List<Boolean> keyboard = new ArrayList<Boolean>();
		shadowOf((InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setSoftInputVisibilityHandler(keyboard::add);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitUntil(() -> keyboard.contains(true));
	}

	/** Of 21 posts, the first page and the second; the third is lost to the network and nothing is added twice,
	 * and a tap on the footer or the header opens nothing. */
	private static void loadMoreOffline(final ListView list) throws Exception {
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(12, list.getCount()); // header, ten posts, footer
		list.setSelection(10); // the last post: the end is in view
		waitUntil(() -> list.getCount() == 22);
		proxyTo(closedPort());
		try {
			list.setSelection(20);
			shadowOf(Looper.getMainLooper()).idle();
			settle();
		} finally {
			proxyTo(startServer());
		}
		assertEquals(22, list.getCount()); // nothing added twice
		list.performItemClick(null, 21, 21); // the footer, then the header: neither opens a post
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf((Activity) list.getContext()).peekNextStartedActivity());
	}

	/** The pull-to-refresh header's text and, while shown, its arrow. */
	private static String header(ListView list) {
		View header = list.getAdapter().getView(0, null, list);
		ImageView arrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		String text = ((TextView) header.findViewById(R.id.pull_to_refresh_text)).getText().toString();
		return arrow.getVisibility() != View.VISIBLE ? text : text + " "
				+ list.getResources().getResourceEntryName(shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}

	/** The texts of a row of the list. */
	private static List<String> row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	private static int bitmapWidth(Activity screen, int id) {
		ImageView view = (ImageView) screen.findViewById(id);
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static String photo() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	/** Posts through the app's statuses/upload call, as the user logged in last, and waits for it. */
	private static void post(final String content, String picture) throws Exception {
		new JsonDataGetApi().setPostRequest(EnumRequestAct.statuses__upload, content,
				picture == null ? "" : picture);
		waitUntil(() -> {
			try {
				return content.equals(NewsFeed.getTObjectArray(EnumRequestAct.statuses__user_timeline)
						.get(0).getContent());
			} catch (org.json.JSONException e) {
				return false;
			}
		});
	}
}
