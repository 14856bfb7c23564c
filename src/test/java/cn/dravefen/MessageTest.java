/*
 * Checks private messaging against the test server. Accounts are created and switched with logIn,
 * messages are seeded with the Message__create call, and screens are started directly with intents
 * that carry the send screen's extras. Send checks type into the title and content fields, tap the
 * title bar's commit button, and read the outcome from an alert dialog or the popup. Two inbox
 * tests put a failing or empty-page server behind the proxy and restore the test server in
 * finally, because the proxy settings are JVM-wide and later tests depend on them.
 */
package cn.dravefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.dravefen.Activity.InBoxMessageActivity;
import cn.dravefen.Activity.OtherProfileActivity;
import cn.dravefen.Activity.SendMessageActivity;
import cn.dravefen.model.InboxMessage;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;

/** Job 20: private messages, from a new message to the inbox, a conversation and a reply. */
public class MessageTest extends AppTest {



	/** Types title and content on the send screen and taps the title bar's send button. */
	private static void send(Activity screen, String title, String content) {
		// type() gives each field the focus before setting its text, as a user's tap would.
		type(screen, R.id.editText_sendMessage_title, title);
		type(screen, R.id.editText_sendMessage_content, content);
		screen.getWindow().findViewById(R.id.imageButton_tilte_commit).performClick();
	}

	/**
	 * Opens the send screen with the extras for a new message to the given uid and name.
	 */
	private static Activity newMessage(String toUid, String toName) {
		return start(SendMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SendMessageActivity.class).putExtra("flag", "create").putExtra("from_uid", toUid)
				.putExtra("from_uname", toName));
	}

	/**
	 * Collects every visible text on the screen.
	 */
	private static List<String> shown(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	/**
	 * The inbox and the conversation screen share this list id, so one helper serves both.
	 */
	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.listview_inboxmessage);
	}

	@Test
	public void sendsATitledMessageFromTheOtherProfile() throws Exception {
		// Mia is logged in only so her uid is known; Leo's session is active when the profile
		// opens, so Leo is the sender.
		User to = logIn(signUp("Mia", "Reed"));
		logIn(signUp("Leo", "Hart"));
		Activity profile = start(OtherProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				OtherProfileActivity.class).putExtra("user_id", to.getUid()));
		waitUntil(() -> shown(profile).contains("Mia Reed"));
		// On the other profile, the title bar's newsfeed button opens the send screen that next
		// picks up.
		profile.getWindow().findViewById(R.id.imageButton_tilte_newsfeed).performClick();
		Activity screen = next(profile);
		assertTrue(shown(screen).contains("Mia Reed"));
		send(screen, "Hello", "How are you?");
		waitUntil(() -> "Message send successed".equals(popup()));
		assertFalse(popupShowsAfter(1200));
		// The popup is gone within 1200 ms, and after another 1300 ms the send screen has finished
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void warnsOfAnEmptyTitleBeforeContentAndReportsAFailedSend() throws Exception {
		User to = logIn(signUp("Ida", "Lund"));
		logIn(signUp("Tom", "Beck"));
		Activity screen = newMessage(to.getUid(), to.getUname());
		// With both fields empty, the title is checked first; the content warning comes only once
		// a title is given.
		send(screen, "", "");
		waitUntil(() -> "Title is empty".equals(dialogMessage()));
		send(screen, "Hi", "");
		waitUntil(() -> "Content is empty".equals(dialogMessage()));

		// Uid 0 belongs to no account, so the send is refused and the popup reports a failure.
		Activity nobody = newMessage("0", "Nobody");
		send(nobody, "Hi", "Anyone there?");
		waitUntil(() -> "Message send failed".equals(popup()));
		assertFalse(popupShowsAfter(1200));
	}

	@Test
	public void inboxListsConversationsNewestFirstWithLoadMore() throws Exception {
		String email = signUp("Eva", "Moss");
		User me = logIn(email);
		Activity empty = start(InBoxMessageActivity.class);
		waitUntil(() -> list(empty).getAdapter() != null && !shown(empty).toString().contains("Loading"));
		// With no messages, the list holds only the footer, so the count is 1.
		assertEquals(1, list(empty).getCount()); // the hidden "Loading More..." footer alone
		logIn(signUp("Max", "Cole"));
		// Max sends eleven notes to Eva. The first page holds ten, newest first, so row 0 is Note
		// 11 and Note 1 is left for load-more.
		for (int i = 1; i <= 11; i++) {
			InboxMessage.getTObject(EnumRequestAct.Message__create, me.getUid(), "Note " + i, "Text " + i);
		}
		logIn(email);
		CountDownLatch fail = new CountDownLatch(1);
		// From here on, the first inbox_loadmore request passes through; later ones are held until
		// the latch opens and are then dropped.
		HttpServer network = failingAfterOne("inbox_loadmore", fail);
		try {
			Activity inbox = start(InBoxMessageActivity.class);
			waitUntil(() -> list(inbox).getAdapter() != null);
			ListView list = list(inbox);
			// Ten messages plus the footer.
			assertEquals(10 + 1, list.getCount());
			assertTrue(texts(list.getChildAt(0)).containsAll(List.of("Max Cole", "Note 11", "Text 11")));
			// Selecting the footer scrolls to the end and starts the first load-more, which passes
			// through and adds Note 1 at position 10.
			list.setSelection(list.getCount() - 1);
			waitUntil(() -> list.getCount() == 11 + 1);
			assertEquals("Note 1", ((Map<?, ?>) list.getItemAtPosition(10)).get("inboxmessage_title"));
			// the next page loads; a tap on its "Loading More..." footer opens nothing
			waitUntil(() -> texts(list).contains("Loading More..."));
			list.performItemClick(list.getChildAt(list.getChildCount() - 1), 11, 11);
			// Opening the latch drops the held request, so the second load-more fails.
			fail.countDown();
			// The wait ends when the footer hides or when rows are added; the count must still be
			// twelve.
			waitUntil(() -> !texts(list).contains("Loading More...") || list.getCount() > 11 + 1);
			assertEquals(11 + 1, list.getCount()); // the page before is not added again
		} finally {
			// The latch is opened again so that no server thread stays blocked, then the proxy is
			// stopped and the JVM is pointed back at the test server.
			fail.countDown();
			network.stop(0);
			proxyTo(startServer());
		}
	}

	@Test
	public void anEmptyPageEndsTheInboxLoadMore() throws Exception {
		logIn(signUp("Amy", "Alone"));
		AtomicInteger asked = new AtomicInteger();
		HttpServer empty = emptyPages(asked);
		try {
			start(InBoxMessageActivity.class);
			// Every request is answered with [], so the first page comes back empty.
			waitUntil(() -> asked.get() >= 2);
			long end = System.currentTimeMillis() + 500;
			// A 500 ms grace period shows that no third request follows; the wait ends on either
			// condition.
			waitUntil(() -> asked.get() > 2 || System.currentTimeMillis() > end);
			assertEquals(2, asked.get()); // the first page and one load-more
		} finally {
			empty.stop(0);
			proxyTo(startServer());
		}
	}

	@Test
	public void opensAConversationAndRepliesToIt() throws Exception {
		String email = signUp("Zoe", "Park");
		User me = logIn(email);
		logIn(signUp("Ben", "Ford"));
		// Ben's session sends Lunch to Zoe; Zoe then logs in to read it.
		InboxMessage.getTObject(EnumRequestAct.Message__create, me.getUid(), "Lunch", "Noon today?");
		logIn(email);
		Activity inbox = start(InBoxMessageActivity.class);
		waitUntil(() -> list(inbox).getAdapter() != null);
		list(inbox).performItemClick(list(inbox).getChildAt(0), 0, 0);
		Activity conversation = next(inbox);
		waitUntil(() -> list(conversation).getCount() == 1);
		assertTrue(shown(conversation).containsAll(List.of("Ben Ford", "Lunch", "Noon today?")));

		// The row's send-message icon opens a reply whose title is Reply: plus the original title,
		// addressed to Ben.
		list(conversation).getChildAt(0).findViewById(R.id.imageView_inboxmessage_sendMessage).performClick();
		Activity reply = next(conversation);
		EditText title = (EditText) reply.findViewById(R.id.editText_sendMessage_title);
		assertEquals("Reply:Lunch", title.getText().toString());
		assertTrue(shown(reply).contains("Ben Ford"));
		type(reply, R.id.editText_sendMessage_content, ""); // the server refuses an empty reply
		reply.getWindow().findViewById(R.id.imageButton_tilte_commit).performClick();
		waitUntil(() -> "Message send failed".equals(popup()));
		assertFalse(popupShowsAfter(1200));
		// The same screen stays open after the failure, so the retry only replaces the content.
		type(reply, R.id.editText_sendMessage_content, "Yes, see you");
		reply.getWindow().findViewById(R.id.imageButton_tilte_commit).performClick();
		waitUntil(() -> "Message send successed".equals(popup()));
		assertFalse(popupShowsAfter(1200));
		// After the reply, the conversation list grows to two rows, with Zoe's reply second.
		waitUntil(() -> list(conversation).getCount() == 2);
		assertTrue(texts(list(conversation).getChildAt(1)).containsAll(List.of("Zoe Park", "Yes, see you")));
	}
}
