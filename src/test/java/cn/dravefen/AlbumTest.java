/*
 * Drives the album screens end to end against the test server. A helper builds a friend with
 * posted pictures of known widths through the app's own request calls. Each test then opens a
 * screen, taps through to the photo grid or the picture viewer, and checks which picture each
 * image view shows by its bitmap width. The widths work as labels: 41 for the first upload, 42 for
 * the second, and so on. Every wait goes through waitUntil, which idles the main looper so that
 * background loading can finish before the asserts.
 */
package cn.dravefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.dravefen.Activity.MainActivity;
import cn.dravefen.Activity.OtherProfileActivity;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

/** Job 21: friends' albums, an album's photo grid and the picture viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest extends AppTest {

	/**
	 * Makes a friend of the user with the email through the app's calls (a request, then its
	 * acceptance) who has posted pictures 41, 42, ... pixels wide; the user is logged in after.
	 */
	private static User friendWithPictures(String email, String firstName, int pictures) throws Exception {
		// The new account sends the friend request while it is logged in. The acceptance follows
		// after the email's owner logs in again, so each call runs under the session of the party
		// that would make it.
		User me = logIn(email);
		User friend = logIn(signUp(firstName, "Lens"));
		AppMessage.getTObject(EnumRequestAct.statuses__add_friend, me.getUid());
		// Picture i is 40 + i pixels wide, so three pictures give widths 41, 42 and 43 in upload
		// order.
		for (int i = 1; i <= pictures; i++) {
			post(40 + i);
		}
		// The pictures are posted while the friend is logged in, so they belong to the friend and
		// not to the viewer.
		logIn(email);
		AppMessage.getTObject(EnumRequestAct.statuses__agree, friend.getUid());
		return friend;
	}

	/** Posts a picture this wide through the app's own upload call and waits for the answer. */
	private static void post(int width) {
		// A one-element array lets the anonymous handler hand the answer back; the handler runs on
		// the main looper, which waitUntil idles on each poll.
		final String[] answer = new String[1];
		// The height stays at 30, so the width alone tells the pictures apart.
		Bitmap picture = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		new JsonDataGetApi(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// String.valueOf turns a null obj into "null", so any message at all ends the
				// wait.
				answer[0] = String.valueOf(m.obj);
			}
		}).setPostRequestBitmap(EnumRequestAct.statuses__upload, picture, "A picture",
				"/sdcard/photonow.jpg");
		waitUntil(() -> answer[0] != null);
	}

	/** Width of the picture the image view shows, 0 for none. */
	private static int width(View parent, int id) {
		// A view with no drawable, or with any drawable other than a BitmapDrawable, counts as 0,
		// so a wait on a width keeps polling until the real picture is set.
		ImageView view = (ImageView) parent.findViewById(id);
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}

	/** The pager's page on screen. */
	private static View page(ViewPager pager) {
		// The pager keeps neighbouring pages as children in no fixed order, so the page on screen
		// is found by its position. Page n is laid out at n times the pager width; for example,
		// item 2 in a 480-pixel pager has left 960. The method returns null when no child sits
		// there.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textView_title_name)).getText().toString();
	}


	/** Taps the home screen's Album tile; the albums screen once its list is loaded. */
	private static Activity openAlbums() throws Exception {
		// The tile at index 3 must read Album before it is tapped, so a change in the tile order
		// fails here instead of opening another screen.
		MainActivity home = start(MainActivity.class);
		GridView tiles = (GridView) home.findViewById(R.id.GridView);
		assertEquals("[Album]", texts(tiles.getChildAt(3)).toString());
		tiles.performItemClick(tiles.getChildAt(3), 3, 3);
		Activity albums = next(home);
		// The adapter is set only once the albums have loaded in the background.
		waitUntil(() -> ((ListView) albums.findViewById(R.id.listview_album)).getAdapter() != null);
		return albums;
	}

	/**
	 * Builds a right-to-left drag: down at 90% of the width, then eight moves 10 ms apart, each
	 * 10% further left, and up at 10% after 90 ms. All events share the down time t as the start
	 * of the gesture.
	 */
	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		int w = view.getWidth();
		int y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					w * (0.9f - 0.1f * i), y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}

	@Test
	public void albumTileOpensAFriendsAlbumItsGridAndTheViewer() throws Exception {
		String email = signUp("Vic", "Viewer");
		friendWithPictures(email, "Olga", 3);
		Activity albums = openAlbums();
		ListView list = (ListView) albums.findViewById(R.id.listview_album);
		View row = list.getChildAt(0);
		// The row shows the friend's first name with "'s photos" and the picture count in
		// brackets.
		assertEquals("[Olga's photos, (3)]", texts(row).toString());
		// The cover is the newest upload, width 43 of 41 to 43.
		waitUntil(() -> width(row, R.id.imageView_album_coverImage) == 43);

		list.performItemClick(row, 0, 0);
		Activity album = next(albums);
		GridView grid = (GridView) album.findViewById(R.id.gridView_albumContent);
		// The grid runs newest first: child 0 shows 43 and child 2 shows 41.
		waitUntil(() -> grid.getChildCount() == 3 && width(grid.getChildAt(0), R.id.imageView_albumContent) == 43
				&& width(grid.getChildAt(2), R.id.imageView_albumContent) == 41);

		// The middle cell, width 42, opens the viewer at index 1, titled as position plus one over
		// the count.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity viewer = next(album);
		assertEquals("2/3", title(viewer));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp);
		assertEquals(1, pager.getCurrentItem());
		waitUntil(() -> width(page(pager), R.id.image_album_vp) == 42);

		swipeLeft(pager);
		// 500 ms of looper time lets the pager settle on the new page before its current item is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, pager.getCurrentItem());
		assertEquals("3/3", title(viewer));
		waitUntil(() -> width(page(pager), R.id.image_album_vp) == 41);

		viewer.findViewById(R.id.imageButton_tilte_save).performClick();
		assertEquals("Saved Successfully", popup());
		// The save popup is gone within 1200 ms of looper time.
		assertFalse(popupShowsAfter(1200));
	}

	@Test
	public void anAlbumWithoutPhotosShowsAnEmptyGrid() throws Exception {
		String email = signUp("Eve", "Empty");
		friendWithPictures(email, "Nora", 0);
		Activity albums = openAlbums();
		ListView list = (ListView) albums.findViewById(R.id.listview_album);
		View row = list.getChildAt(0);
		assertEquals("[Nora's photos, (0)]", texts(row).toString());
		list.performItemClick(row, 0, 0);
		Activity album = next(albums);
		GridView grid = (GridView) album.findViewById(R.id.gridView_albumContent);
		// The test waits for the Loading text to go rather than for an adapter, because with no
		// photos the grid keeps a null adapter.
		waitUntil(() -> !texts(album.getWindow().getDecorView()).contains("Loading..."));
		assertNull(grid.getAdapter());
	}

	@Test
	public void aProfilePhotoOpensTheViewerOnTheFirstPhoto() throws Exception {
		String email = signUp("Pia", "Profile");
		User friend = friendWithPictures(email, "Rita", 2);
		Activity profile = start(OtherProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				OtherProfileActivity.class).putExtra("user_id", friend.getUid()).putExtra("isfriend", "1"));
		ImageView photo = (ImageView) profile.findViewById(R.id.imageView_profile_photo_1);
		// The first profile photo must be decoded before the tap can open the viewer.
		waitUntil(() -> width(profile.getWindow().getDecorView(), R.id.imageView_profile_photo_1) > 0);
		photo.performClick();
		// The viewer starts only after some work on the looper, so the test waits until its intent
		// is queued before next takes it.
		waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
		Activity viewer = next(profile);
		// The viewer opens on the first of two photos, and that page shows width 42, the newer of
		// 41 and 42, so the profile also lists photos newest first.
		assertEquals("1/2", title(viewer));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp);
		waitUntil(() -> width(page(pager), R.id.image_album_vp) == 42);
	}
}
