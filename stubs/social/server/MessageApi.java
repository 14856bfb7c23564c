/*
 * Stand-in for the social network's server: private messages (new conversations,
 * replies, the inbox, reading a conversation).
 */
package social.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MessageApi {
	private static final int PAGE = 10;

	static void addRoutes(Map<String, SocialServer.Route> routes) {
		routes.put("Message/create", MessageApi::create);
		routes.put("Message/reply", MessageApi::reply);
		routes.put("Message/inbox", (store, call) -> inbox(store, call, null));
		routes.put("Message/inbox_loadmore", (store, call) -> inbox(store, call, call.get("id")));
		routes.put("Message/show", MessageApi::show);
	}

	/** A new conversation with to_uid, unread for them; answers its message. */
	static String create(Store store, Call call) {
		Store.Account to = store.account(call.get("to_uid"));
		String title = call.get("title").trim();
		String content = call.get("content").trim();
		if (to == null || to == call.me) {
			return Json.text("No such user");
		}
		if (title.isEmpty() || content.isEmpty()) {
			return Json.text("Title or content is empty");
		}
		Store.Conversation conversation = store.addConversation(call.me, to, title);
		return Json.write(message(conversation, store.addMessage(conversation, call.me, content)));
	}

	/** A message added to the conversation of id (a conversation's or a message's). */
	static String reply(Store store, Call call) {
		Store.Conversation conversation = store.conversation(call.get("id"));
		String content = call.get("content").trim();
		if (conversation == null || !conversation.has(call.me)) {
			return Json.text("No such conversation");
		}
		if (content.isEmpty()) {
			return Json.text("Content is empty");
		}
		return Json.write(message(conversation, store.addMessage(conversation, call.me, content)));
	}

	/**
	 * The caller's conversations, latest activity first, each as its latest message: the first
	 * page (afterId null; [] when empty) or those after the conversation afterId.
	 */
	static String inbox(Store store, Call call, String afterId) {
		List<Store.Conversation> conversations = store.conversations(call.me);
		int from = afterId == null ? 0 : Store.after(conversations, afterId);
		List<Object> list = new ArrayList<>();
		for (Store.Conversation conversation : Store.page(conversations, from, PAGE)) {
			Map<String, Object> item = message(conversation, conversation.latest());
			item.put("message_id", conversation.id);
			list.add(item);
		}
		return afterId == null ? Json.write(list) : Json.list(list);
	}

	/** A conversation's messages in order; those to the caller are now read. */
	static String show(Store store, Call call) {
		Store.Conversation conversation = store.conversation(call.get("id"));
		List<Object> list = new ArrayList<>();
		if (conversation != null && conversation.has(call.me)) {
			for (Store.Message message : conversation.messages) {
				if (message.from != call.me) {
					message.read = true;
				}
				list.add(message(conversation, message));
			}
		}
		return Json.list(list);
	}

	private static Map<String, Object> message(Store.Conversation conversation, Store.Message message) {
		return Json.obj("message_id", message.id, "from_uid", message.from.id,
				"from_uname", message.from.uname(), "from_face", Store.face(message.from),
				"title", conversation.title, "content", message.content,
				"ctime", Json.time(message.time));
	}
}
