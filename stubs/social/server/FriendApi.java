/*
 * Stand-in for the social network's server: user search, friend requests (asking,
 * accepting, ignoring), notices and the unread counts of the home screen.
 */
package social.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FriendApi {
	private static final int PAGE = 10;

	static void addRoutes(Map<String, SocialServer.Route> routes) {
		routes.put("statuses/searchuser", FriendApi::search);
		routes.put("statuses/add_friend", FriendApi::addFriend);
		routes.put("statuses/agree", FriendApi::agree);
		routes.put("statuses/refuse", FriendApi::refuse);
		routes.put("Message/notify_new", FriendApi::requests);
		routes.put("Message/notify_sty", (store, call) -> notices(store, call, ""));
		routes.put("Message/notify_loadmore", (store, call) -> notices(store, call, call.get("id")));
		routes.put("Message/notify_count",
				(store, call) -> count(store.unreadNotices(call.me)));
		routes.put("Message/inbox_count",
				(store, call) -> count(store.unreadMessages(call.me)));
	}

	/** Users whose name or email holds the key, the caller left out; [] for none. */
	static String search(Store store, Call call) {
		String key = call.get("key").trim().toLowerCase(Locale.ROOT);
		List<Object> list = new ArrayList<>();
		for (Store.Account account : store.accounts) {
			if (account != call.me && (account.uname().toLowerCase(Locale.ROOT).contains(key)
					|| account.values.get("email").toLowerCase(Locale.ROOT).contains(key))) {
				boolean asked = account.friends.contains(call.me)
						|| store.request(account, call.me) != null;
				list.add(Json.obj("uid", account.id, "uname", account.uname(),
						"location_en", store.place(account),
						"followers_count", String.valueOf(account.friends.size()),
						"face", Store.face(account),
						"sex", ProfileApi.user(store, account).get("sex"),
						"is_followed", asked ? "1" : "0"));
			}
		}
		return Json.write(list);
	}

	/** A request to uid, with a "weibo_follow" notice for them. */
	static String addFriend(Store store, Call call) {
		Store.Account other = store.account(call.get("uid"));
		if (other == null || other == call.me) {
			return Json.refused("No such user");
		}
		if (other.friends.contains(call.me)) {
			return Json.refused("You are friends already");
		}
		if (store.request(other, call.me) != null) {
			return Json.refused("Request has been sent already");
		}
		store.notify(other, call.me, "weibo_follow");
		return Json.answer(Json.OK, "Request has been sent");
	}

	/** Accepts uid's request: friends both ways, a "weibo_notify_dofollow" notice for uid. */
	static String agree(Store store, Call call) {
		Store.Account requester = store.account(call.get("uid"));
		Store.Notice request = store.request(call.me, requester);
		if (request == null) {
			return Json.refused("No such friend request");
		}
		store.notices.remove(request);
		call.me.friends.add(requester);
		requester.friends.add(call.me);
		store.notify(requester, call.me, "weibo_notify_dofollow");
		return Json.answer(Json.OK, "Friend request accepted");
	}

	static String refuse(Store store, Call call) {
		Store.Notice request = store.request(call.me, store.account(call.get("uid")));
		if (request == null) {
			return Json.refused("No such friend request");
		}
		store.notices.remove(request);
		return Json.answer(Json.OK, "Friend request ignored");
	}

	/** The caller's friend requests, newest first, now read. */
	static String requests(Store store, Call call) {
		return notices(store, store.notices(call.me, true));
	}

	/** The caller's other notices, newest first, a page from the one after the given id. */
	static String notices(Store store, Call call, String afterId) {
		List<Store.Notice> notices = store.notices(call.me, false);
		int from = afterId.isEmpty() ? 0 : Store.after(notices, afterId);
		return notices(store, Store.page(notices, from, PAGE));
	}

	private static String notices(Store store, List<Store.Notice> notices) {
		List<Object> list = new ArrayList<>();
		for (Store.Notice notice : notices) {
			notice.read = true;
			list.add(Json.obj("notify_id", notice.id, "type", notice.type,
					"ctime", Json.time(notice.time), "userInfo", ProfileApi.user(store, notice.from)));
		}
		return Json.list(list);
	}

	/** {"messageCount": "n"}, or nothing for zero. */
	static String count(int count) {
		return count == 0 ? Json.NOTHING : Json.write(Json.obj("messageCount", String.valueOf(count)));
	}
}
