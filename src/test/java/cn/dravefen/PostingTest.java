/*
 * Robolectric tests that drive posting end to end: the compose screen reached from the home title
 * or the Photograph tile, a picture from the camera or gallery, the crop screen, then the news
 * feed row that must show the text and the picture. The camera, gallery and system crop are never
 * run; the test takes each intent the app starts for a result and answers it with receiveResult.
 * That intent has to be taken with getNextStartedActivityForResult before it is answered, and each
 * one is answered in the order the app asks. Every picture is the same 200x100 JPEG, red on the
 * left and blue on the right, so a 100x100 crop can be checked by sampling two pixels. Network
 * failure comes from proxyTo(closedPort()), and a finally block always points the proxy back at
 * startServer().
 */
package cn.dravefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.dravefen.Activity.MainActivity;
import cn.dravefen.Activity.ProfileActivity;
import cn.dravefen.Activity.SignupStepFourActivity;
import cn.dravefen.fants.cropimage.CropImageActivity;
import cn.dravefen.model.User;
import cn.dravefen.web.AsyncImageLoader;
import cn.dravefen.web.EnumRequestAct;

/** Jobs 11, 12 and 14: posting text and photos, the Photograph tile, the crop screen, the avatar. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostingTest extends AppTest {

	@Test
	public void postsTextFromTheHomeTitle() throws Exception {
		logIn(signUp("Tess", "Text"));
		MainActivity home = start(MainActivity.class);
		Activity compose = compose(home);
		commit(compose);
		// Committing an empty text must raise the "Content is empty!" popup, and must not post
		// anything.
		assertTrue(popups().toString(), popups().contains("Content is empty!"));
		assertFalse(popupShowsAfter(1200));
		String text = post(compose, "Just words");
		View row = firstPost(home, text);
		// A text-only post hides the row's picture view completely (GONE, not INVISIBLE).
		assertEquals(View.GONE, row.findViewById(R.id.imageView_newsfeed_middleImage).getVisibility());
	}

	@Test
	public void postsAPhotoFromTheGallery() throws Exception {
		logIn(signUp("Gail", "Gallery"));
		MainActivity home = start(MainActivity.class);
		Activity compose = compose(home);
		compose.getWindow().findViewById(R.id.imageButton_tilte_camera).performClick();
		// The camera title button opens a popup, and button_photo picks the gallery, which the app
		// must request as ACTION_GET_CONTENT.
		clickPopup(R.id.button_photo);
		IntentForResult gallery = shadowOf(compose).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		File picked = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg"));
		shadowOf(compose).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		// Saving the crop must put a 100x100 square on the compose screen that still has red on
		// its left quarter point and blue on its right.
		crop(compose, R.id.button_crop_save);
		assertHalves(shown((ImageView) compose.findViewById(R.id.imageView_feedImage)), 100, false);
		// a text that ends like a file name still goes as the text
		String text = post(compose, "beach.jpg");
		assertPicture(firstPost(home, text));
	}

	@Test
	public void photographTileTakesCropsAndPostsAPhoto() throws Exception {
		logIn(signUp("Phil", "Photo"));
		MainActivity home = start(MainActivity.class);
		GridView grid = (GridView) home.findViewById(R.id.GridView);
		// Grid child 6 must be the Photograph tile, and that label must be its only text.
		assertEquals("[Photograph]", texts(grid.getChildAt(6)).toString());
		grid.performItemClick(grid.getChildAt(6), 6, 6);
		clickPopup(R.id.button_camera);
		// The camera and crop requests come from home, not from a compose screen; once the crop is
		// saved, home opens compose itself, and next(home) picks that up.
		takePhoto(home);
		crop(home, R.id.button_crop_save);
		Activity compose = next(home);
		assertHalves(shown((ImageView) compose.findViewById(R.id.imageView_feedImage)), 100, false);
		commit(compose);
		assertTrue(popups().toString(), popups().contains("Content is empty!"));
		assertFalse(popupShowsAfter(1200));
		String text = post(compose, "Photographed");
		assertPicture(firstPost(home, text));
	}

	@Test
	public void cropScreenTurnsAndSavesASquare() throws Exception {
		File file = picture(new File(Environment.getExternalStorageDirectory(), "turn.jpg"));
		Activity crop = start(CropImageActivity.class, new Intent(null, Uri.fromFile(file))
				.putExtra("photo", "yes"));
		ImageView image = (ImageView) crop.findViewById(R.id.image_crop);
		// The picture comes in at its full 200 width, and after one turn that 200 must be its
		// height, so the turn is a quarter turn.
		assertEquals(200, shown(image).getWidth());
		crop.findViewById(R.id.button_crop_rotate).performClick();
		assertEquals(200, shown(image).getHeight());
		crop.findViewById(R.id.button_crop_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Uri saved = shadowOf(crop).getResultIntent().getData();
		// With turned set to true, the saved square must have red on top and blue below, which
		// shows the saved file keeps the turn.
		assertHalves(BitmapFactory.decodeStream(new FileInputStream(saved.getPath())), 100, true);
	}

	@Test
	public void cancelledCropBringsNoPictureAndTheTextGoesAlone() throws Exception {
		logIn(signUp("Cass", "Cancel"));
		MainActivity home = start(MainActivity.class);
		Activity compose = compose(home);
		compose.getWindow().findViewById(R.id.imageButton_tilte_camera).performClick();
		clickPopup(R.id.button_camera);
		takePhoto(compose);
		crop(compose, R.id.button_crop_cancel);
		// A cancelled crop must leave the compose image empty, and the post then goes as text
		// only.
		assertNull(((ImageView) compose.findViewById(R.id.imageView_feedImage)).getDrawable());
		String text = post(compose, "No picture after all");
		View row = firstPost(home, text);
		assertEquals(View.GONE, row.findViewById(R.id.imageView_newsfeed_middleImage).getVisibility());
	}

	@Test
	public void changesTheAvatarOnTheProfile() throws Exception {
		logIn(signUp("Ava", "Avatar"));
		post(compose(start(MainActivity.class)), "Before the new face");
		ProfileActivity profile = start(ProfileActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", "me"));
		ListView posts = (ListView) profile.findViewById(R.id.listview_porfile_newsfeed);
		// The profile must show more than one row, so that row 1, the earlier post, exists when
		// its face is checked at the end.
		waitUntil(() -> posts.getChildCount() > 1);
		IntentForResult request = tapAvatar(profile);
		Activity change = start(SignupStepFourActivity.class, request.intent);
		// The avatar's URL is read before the upload, so that afterwards the same URL can be
		// fetched and must serve the new green picture.
		String face = User.getTObject(EnumRequestAct.user__show).getFace();
		change.findViewById(R.id.login5_select_imageButton).performClick();
		IntentForResult gallery = shadowOf(change).getNextStartedActivityForResult();
		File picked = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/face.jpg"));
		shadowOf(change).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		IntentForResult systemCrop = shadowOf(change).getNextStartedActivityForResult();
		// After a gallery pick, the change-photo screen hands the picked file's Uri to the system
		// crop action.
		assertEquals("com.android.camera.action.CROP", systemCrop.intent.getAction());
		assertEquals(Uri.fromFile(picked), systemCrop.intent.getData());
		shadowOf(change).receiveResult(systemCrop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", solid(Color.GREEN)));
		commit(change);
		waitUntil(() -> popups().contains("Successfully upload"));
		assertTrue(isGreen(AsyncImageLoader.loadImageFromUrl(face, 1)));
		assertFalse(popupShowsAfter(1200));
		// The main looper is moved on 100 ms before checking that the change screen is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(change.isFinishing());
		// The change screen's result is handed back to the profile on the profile's own request
		// intent. After that, both the header avatar and the face on post row 1 must turn green.
		shadowOf(profile).receiveResult(request.intent, shadowOf(change).getResultCode(),
				shadowOf(change).getResultIntent());
		ImageView header = (ImageView) profile.findViewById(R.id.imageView_UserAvatar);
		ImageView row = (ImageView) posts.getChildAt(1).findViewById(R.id.imageView_userface);
		waitUntil(() -> isGreen(shown(header)) && isGreen(shown(row)));
	}

	@Test
	public void avatarNeedsACroppedPictureBeforeUpload() throws Exception {
		logIn(signUp("Nina", "Nochange"));
		ProfileActivity profile = start(ProfileActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", "me"));
		Activity change = start(SignupStepFourActivity.class, tapAvatar(profile).intent);
		commit(change);
		// Committing with no picture at all is refused with a dialog.
		assertEquals("Please change your photo before upload", dialogMessage());
		change.findViewById(R.id.login5_camera_imageButton).performClick();
		IntentForResult camera = shadowOf(change).getNextStartedActivityForResult();
		Bitmap photo = solid(Color.BLUE);
		shadowOf(change).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		IntentForResult systemCrop = shadowOf(change).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", systemCrop.intent.getAction());
		// A camera result that carries a bitmap in "data" must be passed on, pixel for pixel, to
		// the system crop.
		assertTrue(photo.sameAs((Bitmap) systemCrop.intent.getParcelableExtra("data")));
		shadowOf(change).receiveResult(systemCrop.intent, Activity.RESULT_CANCELED, null);
		// This clears Robolectric's record of the latest dialog, so the next check reads a dialog
		// raised by the second commit and not by the first.
		ShadowAlertDialog.reset();
		commit(change);
		assertEquals("Please change your photo before upload", dialogMessage());
	}

	@Test
	public void aPhotoPostAndAnAvatarLostToTheNetworkAreNotReportedSent() throws Exception {
		logIn(signUp("Lou", "Lost"));
		Activity compose = compose(start(MainActivity.class));
		compose.getWindow().findViewById(R.id.imageButton_tilte_camera).performClick();
		clickPopup(R.id.button_camera);
		takePhoto(compose);
		crop(compose, R.id.button_crop_save);
		((EditText) compose.findViewById(R.id.editText_sendfeed)).setText("Never sent");
		ProfileActivity profile = start(ProfileActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", "me"));
		Activity change = start(SignupStepFourActivity.class, tapAvatar(profile).intent);
		change.findViewById(R.id.login5_camera_imageButton).performClick();
		IntentForResult camera = shadowOf(change).getNextStartedActivityForResult();
		shadowOf(change).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", solid(Color.GREEN)));
		IntentForResult systemCrop = shadowOf(change).getNextStartedActivityForResult();
		shadowOf(change).receiveResult(systemCrop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", solid(Color.GREEN)));
		// The post and the avatar are both fully prepared first, so only the two uploads meet the
		// closed port.
		proxyTo(closedPort());
		try {
			commit(compose);
			commit(change);
			// Each failed upload must show only the "Upload failed" dialog and no success popup.
			waitUntil(() -> "Upload failed".equals(dialogMessage()) && popups().isEmpty());
		} finally {
			proxyTo(startServer());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		// The 1300 ms wait is the same one that post() uses before it expects the screen to
		// finish; here, after it, neither screen may be finishing and no popup may show.
		assertTrue(popups().isEmpty());
		assertFalse(compose.isFinishing() || change.isFinishing());
	}

	/** Waits for the own profile, taps its avatar: the change-photo screen's request. */
	private static IntentForResult tapAvatar(ProfileActivity profile) {
		View face = profile.findViewById(R.id.imageView_UserAvatar);
		// The avatar only becomes tappable once the profile has set its click listener, so the
		// wait comes first.
		waitUntil(() -> face.hasOnClickListeners());
		face.performClick();
		IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(SignupStepFourActivity.class.getName(), request.intent.getComponent().getClassName());
		// The profile must start the change-photo screen with request code 2.
		assertEquals(2, request.requestCode);
		return request;
	}

	private static Activity compose(MainActivity home) throws Exception {
		home.getWindow().findViewById(R.id.imageButton_tilte_newsfeed).performClick();
		return next(home);
	}

	/** Types a unique text, commits it and waits for "Successfully sent"; the text. */
	private static String post(Activity compose, String words) {
		// The nanoTime prefix makes every text unique, so firstPost can tell this post apart from
		// posts by earlier tests.
		String text = System.nanoTime() + " " + words;
		((EditText) compose.findViewById(R.id.editText_sendfeed)).setText(text);
		commit(compose);
		waitUntil(() -> popups().contains("Successfully sent"));
		// The main looper clock is moved on 1300 ms so that work the app delays after its success
		// popup can run before the check for finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertTrue(compose.isFinishing());
		return text;
	}

	/** Opens the news feed from home; its first row, which must show the text. */
	private static View firstPost(MainActivity home, String text) throws Exception {
		GridView grid = (GridView) home.findViewById(R.id.GridView);
		// Grid child 1 opens the news feed. The newest post is expected in row 0.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity feed = next(home);
		ListView list = (ListView) feed.findViewById(R.id.listview_newsfeed);
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertTrue(texts(row).toString(), texts(row).contains(text));
		return row;
	}

	/** The row's picture shows the cropped square (red left half, blue right half). */
	private static void assertPicture(View row) {
		ImageView picture = (ImageView) row.findViewById(R.id.imageView_newsfeed_middleImage);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The picture loads asynchronously, so the test waits until a 100-wide bitmap is shown
		// before sampling it.
		waitUntil(() -> shown(picture) != null && shown(picture).getWidth() == 100);
		assertHalves(shown(picture), 100, false);
	}

	private static void commit(Activity activity) {
		activity.getWindow().findViewById(R.id.imageButton_tilte_commit).performClick();
		// This runs the work queued on the main thread, so any popup or dialog from the commit
		// exists before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the camera: a JPEG where the intent says, then RESULT_OK without data. */
	private static void takePhoto(Activity from) {
		IntentForResult camera = shadowOf(from).getNextStartedActivityForResult();
		// The app tells the camera where to write through EXTRA_OUTPUT. The photo is written
		// there, and the result has no data, so the app has to read the file.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath()));
		shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** Runs the crop screen the activity asked for, taps the button, hands the answer back. */
	private static void crop(Activity from, int button) {
		IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		Activity crop = start(CropImageActivity.class, request.intent);
		crop.findViewById(button).performClick();
		// The crop's result code and intent go back to the activity that asked, on its own request
		// intent. A cancel button therefore comes back as RESULT_CANCELED.
		shadowOf(from).receiveResult(request.intent, shadowOf(crop).getResultCode(),
				shadowOf(crop).getResultIntent());
	}

	/** A 200x100 JPEG: red left half, blue right half. */
	private static File picture(File file) {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// The whole bitmap is blue, then columns 0 to 99 are painted red, which gives two 100x100
		// halves.
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bitmap).drawRect(0, 0, 100, 100, red);
		try {
			// The parent folders are created so paths under DCIM can be written on a fresh
			// storage.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 95 shifts the colours a little, which is why assertHalves uses the
			// thresholds above 200 and below 60 rather than exact values.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	private static Bitmap solid(int color) {
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** A side x side picture, red then blue across (or, turned, down). */
	private static void assertHalves(Bitmap bitmap, int side, boolean turned) {
		assertEquals(side, bitmap.getWidth());
		assertEquals(side, bitmap.getHeight());
		// For side 100, the check samples (25,50) and (75,50) across, or (50,25) and (50,75) when
		// turned. The first point must be red and the second blue.
		int a = turned ? bitmap.getPixel(side / 2, side / 4) : bitmap.getPixel(side / 4, side / 2);
		int b = turned ? bitmap.getPixel(side / 2, side * 3 / 4) : bitmap.getPixel(side * 3 / 4, side / 2);
		assertTrue(Integer.toHexString(a), Color.red(a) > 200 && Color.blue(a) < 60);
		assertTrue(Integer.toHexString(b), Color.blue(b) > 200 && Color.red(b) < 60);
	}

	private static boolean isGreen(Bitmap bitmap) {
		// A null bitmap counts as colour 0, which has no green, so callers that wait on it keep
		// waiting.
		int c = bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60;
	}

	private static Bitmap shown(ImageView view) {
		// Returns null for any drawable that is not a bitmap, such as none at all.
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** Texts of the popup windows on the screen. */
	private static List<String> popups() {
		List<String> out = new ArrayList<String>();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			// Only window roots whose names start with "PopupWindow" are counted, so the texts of
			// dialogs and activities are left out.
			if (name.startsWith("PopupWindow")) {
				out.addAll(texts(windows.getRootView(name)));
			}
		}
		return out;
	}

	private static void clickPopup(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View button = windows.getRootView(name).findViewById(id);
			// The first visible view with that id in any window root is clicked. If there is none,
			// the test fails with the id in the message.
			if (button != null && button.isShown()) {
				button.performClick();
				return;
			}
		}
		throw new AssertionError("no popup button " + id);
	}
}
