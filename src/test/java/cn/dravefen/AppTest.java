package cn.dravefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;
import social.server.SocialServer;

/**
 * Base of the app's tests: the server stand-in runs once for the whole JVM and
 * the proxy settings send every request of the app to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String PASSWORD = "secret1";
	private static final AtomicInteger COUNTER = new AtomicInteger();
	private static SocialServer server;

	static {
		startServer();
	}

	/** Starts the stand-in once and points the JVM's http proxy at it. */
	public static synchronized int startServer() {
		if (server == null) {
			try {
				server = SocialServer.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			proxyTo(server.getPort());
		}
		return server.getPort();
	}

	/** Points the JVM's http proxy at the stand-in on the port. */
	protected static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
	}

	/** A new, unique e-mail address. */
	protected static String newEmail(String name) {
		return name + COUNTER.incrementAndGet() + "_" + System.nanoTime() + "@mail.example";
	}

	/** Registers an account through the app's own call, as sign-up's last step does. */
	protected static String signUp(String firstName, String lastName) throws Exception {
		String email = newEmail(firstName.toLowerCase());
		AppMessage answer = AppMessage.getTObject(EnumRequestAct.Oauth__register, email,
				PASSWORD, PASSWORD, "", firstName, lastName, "1", "1990", "5", "17",
				"China", "1", "1", "China");
		if (answer == null || answer.getCode() == null || !answer.getCode().endsWith("00029")) {
			throw new AssertionError("register refused: " + (answer == null ? null : answer.getMessage()));
		}
		return email;
	}

	/** Logs in through the app's own call and hands the user on as LoginActivity does. */
	protected static User logIn(String email) throws Exception {
		User user = User.getTObject(EnumRequestAct.Oauth__authorize, "1", email, PASSWORD);
		((DraveFenApplication) RuntimeEnvironment.getApplication()).getData().put("user", user);
		return user;
	}

	/** Runs the main looper until the condition holds (background work included). */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in time");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Starts the activity that the given one asked for last. */
	protected static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return start(type, intent);
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Text of the popup message a screen showed last. */
	protected static String popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup == null ? null
				: ((TextView) popup.getContentView().findViewById(R.id.pop_msg)).getText().toString();
	}

	/** Lets the given time pass on the main looper's clock, as a user waits, and tells
	 * whether the popup a screen showed last is still on the screen. */
	protected static boolean popupShowsAfter(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing();
	}

	/** Points the app's proxy at a server that answers every request with an empty page, "[]",
	 * and counts them. */
	protected static HttpServer emptyPages(AtomicInteger asked) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("[]".getBytes());
			exchange.close();
		});
		server.start();
		proxyTo(server.getAddress().getPort());
		return server;
	}

	/**
	 * Points the app's proxy at a server that passes its requests on to the stand-in, but holds
	 * the act's requests after the first until the latch opens and then drops them, as a network
	 * that fails.
	 */
	protected static HttpServer failingAfterOne(String act, CountDownLatch fail) throws IOException {
		Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", startServer()));
		AtomicInteger seen = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			if (uri.contains("act=" + act + "&") && seen.incrementAndGet() > 1) {
				try {
					fail.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				exchange.close();
				return;
			}
			HttpURLConnection passed = (HttpURLConnection) new URL(uri).openConnection(standIn);
			byte[] body = passed.getInputStream().readAllBytes();
			exchange.sendResponseHeaders(passed.getResponseCode(), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		proxyTo(server.getAddress().getPort());
		return server;
	}

	/** A loopback port that nothing listens on: requests through it fail as on a network that is down. */
	protected static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Waits until the background part of every task started so far is done (they run one at a
	 * time); what they hand to the screen waits for the main looper. */
	protected static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	/** Waits for the tasks started so far, then lets the screen take what they hand it. */
	protected static void settle() throws InterruptedException {
		awaitTasks();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a field as a user does: tapping it gives it the focus first (Robolectric's
	 * getCurrentFocus() only reports what the test sets). */
	protected static void type(EditText input, String text) {
		input.requestFocus();
		shadowOf((Activity) input.getContext()).setCurrentFocus(input);
		input.setText(text);
	}

	protected static void type(Activity screen, int field, String text) {
		type((EditText) screen.findViewById(field), text);
	}

	/** Pulls the list down by the given pixels from its top. */
	protected static void pull(ListView list, int pixels) {
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 10);
		touch(list, MotionEvent.ACTION_MOVE, 10 + pixels);
	}

	protected static void touch(ListView list, int action, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, 20, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text shown in the view tree. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
