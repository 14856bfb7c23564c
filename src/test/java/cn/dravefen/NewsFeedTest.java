/*
 * Exercises the news feed screens against the test server. Posts are made through the app's upload
 * call and confirmed by polling the public timeline; a second account then opens the feed from the
 * home grid and taps likes, comments and pictures. Failure is brought about in three ways: a proxy
 * to a closed port, a fresh separate server, or an "expired" value in the static OAuth token. Each
 * is undone in finally or right after, since the proxy properties and the token are JVM-wide and
 * would carry into later tests. Rows are read as the maps the list's adapter holds.
 */
package cn.dravefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import cn.dravefen.Activity.MainActivity;
import cn.dravefen.Activity.NewsFeedActivity;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.NewsFeed;
import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;
import social.server.SocialServer;

/** Jobs 7 to 10: the news feed, likes, comments, a post's picture. */
public class NewsFeedTest extends AppTest {

	@Test
	public void listsTheNewestFifteenAndLoadsMoreAtTheEnd() throws Exception {
		logIn(signUp("Ann", "Feed"));
		// Twenty posts: the first page of 15 ends at post 6, and posts 5 down to 1 need a
		// load-more.
		for (int i = 1; i <= 20; i++) {
			post("post " + i, "");
		}
		logIn(signUp("Bob", "Reader"));
		ListView list = openFeed();
		assertEquals(16, list.getCount()); // 15 posts and the "Loading More..." footer
		assertTrue(texts(list).containsAll(Arrays.asList("Ann Feed", "post 20", "post 19")));
		// Row 14 is the fifteenth post, 20 - 14 = 6.
		assertEquals("post 6", row(list, 14).get("newsfeed_content"));

		proxyTo(closedPort()); // the first load-more meets a network that is down
		try {
			// Row 15 is the footer; selecting it starts the load-more, and idle then settle run it
			// against the dead port and deliver the failure.
			list.setSelection(15);
			shadowOf(Looper.getMainLooper()).idle();
			settle();
		} finally {
			proxyTo(startServer());
		}
		// The failed page adds nothing: still 15 posts and the footer.
		assertEquals(16, list.getCount());
		// A fresh pull, release and scroll to the end starts another load-more, now through the
		// working proxy.
		pull(list, 100); // the user scrolls again
		touch(list, MotionEvent.ACTION_UP, 110);
		list.setSelection(15); // scrolled to the end
		waitUntil(() -> list.getCount() > 16);
		// Selecting the end again brings the new rows into view, so that their texts are laid out.
		list.setSelection(15);
		waitUntil(() -> texts(list).contains("post 5"));
		// Row 19 is the twentieth and oldest post.
		assertEquals("post 1", row(list, 19).get("newsfeed_content"));
	}

	@Test
	public void aFeedWithNoPostsShowsNoRowsAndNoLastingLoading() throws Exception {
		proxyTo(SocialServer.start(0).getPort()); // a network where nobody has posted yet
		try {
			logIn(signUp("Ned", "First"));
			MainActivity home = start(MainActivity.class);
			GridView grid = home.findViewById(R.id.GridView);
			// Tile index 1 is the news feed, the same tile openFeed taps.
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			Activity feed = next(home);
			ListView list = feed.findViewById(R.id.listview_newsfeed);
			// Waiting for Loading to disappear also checks that no loading indicator stays on
			// screen.
			waitUntil(() -> list.getAdapter() != null
					&& !texts(feed.getWindow().getDecorView()).toString().contains("Loading"));
			assertEquals(1, list.getCount()); // the hidden "Loading More..." footer alone
		} finally {
			proxyTo(startServer());
		}
	}

	@Test
	public void likeRaisesTheCountAndASecondSaysLikedAlready() throws Exception {
		logIn(signUp("Cat", "Liked"));
		post("like me", "");
		logIn(signUp("Dan", "Liker"));
		ListView list = openFeed();
		// The fresh post tops the feed, so row 0 is that post, with no likes.
		assertEquals("0", rowText(list, R.id.textView_newsfeed_ding));
		list.getChildAt(0).findViewById(R.id.imageButton_newsfeed_ding).performClick();
		waitUntil(() -> "1".equals(rowText(list, R.id.textView_newsfeed_ding)));
		// A second like by the same user is refused, and the count stays at 1 after the popup
		// clears.
		list.getChildAt(0).findViewById(R.id.imageButton_newsfeed_ding).performClick();
		waitUntil(() -> "Liked already".equals(popup()));
		assertFalse(popupShowsAfter(1200));
		assertEquals("1", rowText(list, R.id.textView_newsfeed_ding));
	}

	@Test
	public void commentFromTheBottomBar() throws Exception {
		logIn(signUp("Eve", "Commented"));
		post("comment me", "");
		logIn(signUp("Fay", "Commenter"));
		ListView list = openFeed();
		View bar = openBottomBar(list);
		EditText input = bar.findViewById(R.id.editText_comment);
		// Input of spaces only is not sent: the bar stays open and no popup appears.
		type(input, "   ");
		bar.findViewById(R.id.imageButton_comment_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility()); // nothing sent, nothing said
		assertNull(popup());

		type(input, "Nice one");
		bar.findViewById(R.id.imageButton_comment_ok).performClick();
		waitUntil(() -> "Comment send successed".equals(popup()));
		assertFalse(popupShowsAfter(1200));
		// A successful send hides the bar, and the row's comment count then reaches 1.
		assertEquals(View.GONE, bar.getVisibility());
		waitUntil(() -> "1".equals(rowText(list, R.id.textView_newsfeed_comment)));

		// the server no longer takes the session: the request fails
		String token = JsonDataGetApi.BASE_URL_OAUTH_TOKEN;
		// The token is a static field, so every later request in the JVM carries the bad value
		// until it is put back.
		JsonDataGetApi.BASE_URL_OAUTH_TOKEN = "expired";
		// openBottomBar returns the same bar view again, so the earlier bar reference still
		// reaches its send button.
		type(openBottomBar(list).findViewById(R.id.editText_comment), "Again");
		bar.findViewById(R.id.imageButton_comment_ok).performClick();
		waitUntil(() -> "Comment send failed".equals(popup()));
		assertFalse(popupShowsAfter(1200));
		JsonDataGetApi.BASE_URL_OAUTH_TOKEN = token;
	}

	@Test
	public void aFirstPageLostToTheNetworkThenABackFromPostingKeepsTheScreen() throws Exception {
		logIn(signUp("Ola", "Offline"));
		// The static list is shared by every test in the JVM, so clearing it also drops posts left
		// by earlier tests.
		NewsFeedActivity.newsfeedList = null; // as on a fresh start of the app
		proxyTo(closedPort());
		NewsFeedActivity feed;
		try {
			feed = start(NewsFeedActivity.class);
			// awaitTasks lets the first-page request fail while the proxy still points at the
			// closed port.
			awaitTasks();
		} finally {
			proxyTo(startServer());
		}
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = feed.findViewById(R.id.listview_newsfeed);
		// The lost first page leaves the list with no adapter.
		assertNull(list.getAdapter());
		// Opening the post screen and handing back RESULT_CANCELED replays a return from posting;
		// afterwards the feed must still be running.
		feed.getWindow().findViewById(R.id.imageButton_tilte_newsfeed).performClick();
		shadowOf(feed).receiveResult(shadowOf(feed).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		settle();
		assertFalse(feed.isFinishing());
	}

	@Test
	public void aPostOpensWithItsCommentsAndTakesOneMore() throws Exception {
		logIn(signUp("Gus", "Opened"));
		NewsFeed post = post("open me", "");
		// The author comments first, so the detail screen must list that comment under the
		// author's name.
		AppMessage.getTObject(EnumRequestAct.statuses__comment, post.getWeibo_id(), "Said first");
		logIn(signUp("Hal", "Opener"));
		ListView list = openFeed();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = next((Activity) list.getContext());
		assertTrue(texts(detail.getWindow().getDecorView()).contains("open me"));
		ListView comments = detail.findViewById(R.id.listview_comment);
		waitUntil(() -> texts(comments).containsAll(Arrays.asList("Gus Opened", "Said first")));

		type((EditText) detail.findViewById(R.id.editText_comment), "Said next");
		detail.findViewById(R.id.imageButton_comment_ok).performClick();
		waitUntil(() -> "Comment send successed".equals(popup()));
		waitUntil(() -> comments.getCount() == 3); // two comments and the footer
		// Selecting row 1 brings the second comment into view before its texts are read.
		comments.setSelection(1);
		waitUntil(() -> texts(comments).containsAll(Arrays.asList("Hal Opener", "Said next")));
	}

	@Test
	public void aPostWithoutCommentsTakesOneWhenTheReloadFails() throws Exception {
		logIn(signUp("Ivy", "Quiet"));
		post("say something", "");
		ListView list = openFeed();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = next((Activity) list.getContext());
		// settle lets the comment load finish; a post without comments leaves the list with no
		// adapter.
		settle();
		ListView comments = detail.findViewById(R.id.listview_comment);
		assertNull(comments.getAdapter()); // no comments yet
		type((EditText) detail.findViewById(R.id.editText_comment), "First");
		detail.findViewById(R.id.imageButton_comment_ok).performClick();
		// awaitTasks waits only for the background part of the send. Swapping the token before the
		// main looper runs lets the success popup appear, while the reload that follows the send
		// meets the bad token.
		awaitTasks(); // sent
		String token = JsonDataGetApi.BASE_URL_OAUTH_TOKEN;
		JsonDataGetApi.BASE_URL_OAUTH_TOKEN = "expired"; // the session ends before the list reloads
		try {
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Comment send successed", popup());
			assertFalse(popupShowsAfter(1200));
			settle();

			// The second comment goes out with the bad token and must be reported as failed.
			type((EditText) detail.findViewById(R.id.editText_comment), "Second");
			detail.findViewById(R.id.imageButton_comment_ok).performClick();
			waitUntil(() -> "Comment send failed".equals(popup()));
			assertFalse(popupShowsAfter(1200));
		} finally {
			JsonDataGetApi.BASE_URL_OAUTH_TOKEN = token;
		}
	}

	@Test
	public void aPictureOpensFullSizeAndIsSaved() throws Exception {
		logIn(signUp("Ida", "Pictured"));
		// A 200 by 150 JPEG on disk; the width of 200 later shows that the viewer holds the
		// full-size picture.
		File photo = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The text-only post goes first, so the pictured post is newest at row 0 and row 1 has its
		// picture view hidden.
		post("words only", "");
		post("with a picture", photo.getPath());
		ListView list = openFeed();
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imageView_newsfeed_middleImage)
				.getVisibility());
		ImageView picture = list.getChildAt(0).findViewById(R.id.imageView_newsfeed_middleImage);
		assertEquals(View.VISIBLE, picture.getVisibility());
		picture.performClick();
		Activity viewer = next((Activity) list.getContext());
		ImageView full = viewer.findViewById(R.id.imageView_page_feed);
		// The wait polls until the decoded bitmap is 200 pixels wide.
		waitUntil(() -> ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 200);

		// the gallery (the media store) takes the picture at the first address it hands out
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// The bytes the save writes land in the gallery stream, and ImageIO reading a picture from
		// them shows that real image data was written.
		shadowOf(viewer.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		viewer.findViewById(R.id.imageButton_tilte_save).performClick();
		assertEquals("Saved Successfully", popup());
		assertFalse(popupShowsAfter(1200));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(gallery.toByteArray())));
	}

	/** Posts through the app's own call and waits until the post tops the feed. */
	private static NewsFeed post(final String content, String picture) throws Exception {
		// The upload may return before the server lists the post, so the timeline's first entry is
		// polled until it has this content. That entry, with its weibo id, is returned.
		new JsonDataGetApi().setPostRequest(EnumRequestAct.statuses__upload, content, picture);
		final NewsFeed[] newest = new NewsFeed[1];
		waitUntil(() -> {
			List<NewsFeed> page = NewsFeed.getTObjectArray(EnumRequestAct.statuses__public_timeline, "1", "1");
			// An empty page gives null, and polling continues.
			newest[0] = page.isEmpty() ? null : page.get(0);
			return newest[0] != null && content.equals(newest[0].getContent());
		});
		return newest[0];
	}

	/** Opens the news feed from its home tile and waits for the first page. */
	private static ListView openFeed() throws Exception {
		MainActivity home = start(MainActivity.class);
		GridView grid = home.findViewById(R.id.GridView);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ListView list = next(home).findViewById(R.id.listview_newsfeed);
		// More than one child means at least one post row is laid out besides the footer.
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
		return list;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(ListView list, int position) {
		return (Map<String, Object>) list.getItemAtPosition(position);
	}

	/** Taps the first row's comment button: the bar opens, the keyboard comes up 100 ms later. */
	private static View openBottomBar(ListView list) {
		// A recorder of soft-input visibility is installed before the tap. The keyboard request
		// comes after a 100 ms delay, so the looper is idled that long, and the test waits until a
		// show (true) has been recorded.
		final List<Boolean> keyboard = new ArrayList<Boolean>();
		shadowOf((InputMethodManager) list.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.setSoftInputVisibilityHandler(keyboard::add);
		list.getChildAt(0).findViewById(R.id.imageButton_newsfeed_comment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitUntil(() -> keyboard.contains(true));
		View bar = ((Activity) list.getContext()).findViewById(R.id.newsfeed_bottom_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		return bar;
	}

	/**
	 * Reads a text in the first row only, which holds the newest post.
	 */
	private static String rowText(ListView list, int id) {
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}
}
