package cn.dravefen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would (README's start command): the activity the
 * packaged manifest marks MAIN/LAUNCHER, against the server stand-in. Prints
 * the texts on the screen and writes a picture of it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

	@Test
	public void startsOnTheLoginForm() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.dravefen");
		assertNotNull("no launcher activity", launch);
		Activity activity = start(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch);
		View screen = activity.getWindow().getDecorView();
		List<String> shown = texts(screen);
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + shown);
		assertTrue(shown.toString(), shown.contains("sign up"));
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File out = new File(System.getProperty("screenshot", "target/start.png"));
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
