/*
 * Stand-in for the social network's server: profiles (own and other users'), their posts
 * and photos, the friend list and unfriending.
 */
package social.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ProfileApi {
	private static final int PAGE = 10;

	static void addRoutes(Map<String, SocialServer.Route> routes) {
		routes.put("user/show", (store, call) -> Json.write(user(store, call.me)));
		routes.put("statuses/user_timeline", (store, call) -> feed(store, call, call.me, ""));
		routes.put("statuses/user_loadmore", (store, call) -> feed(store, call, call.me, call.get("id")));
		routes.put("statuses/friend_id", ProfileApi::friendId);
		routes.put("statuses/friend_feed",
				(store, call) -> feed(store, call, store.account(call.get("id")), ""));
		routes.put("statuses/friend_loadmore",
				(store, call) -> feed(store, call, store.account(call.get("u_id")), call.get("weibo_id")));
		routes.put("statuses/space_album", ProfileApi::spaceAlbum);
		routes.put("statuses/friend_list", ProfileApi::friendList);
		routes.put("statuses/del_friend", ProfileApi::delFriend);
	}

	/** A user's profile; sex is the Chinese word for male or female, as the screens compare it. */
	static Map<String, Object> user(Store store, Store.Account account) {
		Map<String, String> values = account.values;
		String place = store.place(account);
		return Json.obj("uid", account.id, "uname", account.uname(),
				"sex", "1".equals(values.get("sex")) ? "\u7537" : "\u5973",
				"country", values.get("country"), "location", place, "location_en", place,
				"brith", values.get("birth_year") + "-" + values.get("birth_month") + "-"
						+ values.get("birth_day"),
				"b_year", values.get("birth_year"), "b_month", values.get("birth_month"),
				"b_day", values.get("birth_day"), "face", Store.face(account));
	}

	/** The owner's posts, newest first, a page from the one after the given id ("" from the start). */
	static String feed(Store store, Call call, Store.Account owner, String afterId) {
		if (owner == null) {
			return Json.NOTHING;
		}
		List<Store.Post> posts = store.posts(owner);
		int from = afterId.isEmpty() ? 0 : Store.after(posts, afterId);
		return FeedApi.posts(store, call.me, Store.page(posts, from, PAGE));
	}

	static String friendId(Store store, Call call) {
		Store.Account account = store.account(call.get("id"));
		return account == null ? Json.text("No such user") : Json.write(user(store, account));
	}

	/** uid's photos, newest first. */
	static String spaceAlbum(Store store, Call call) {
		Store.Account owner = store.account(call.get("uid"));
		return owner == null ? Json.NOTHING : AlbumApi.photos(owner.album);
	}

	/** {"friends": [user, ...]} sorted by name. */
	static String friendList(Store store, Call call) {
		List<Store.Account> friends = new ArrayList<>(call.me.friends);
		friends.sort((a, b) -> a.uname().compareToIgnoreCase(b.uname()));
		List<Object> list = new ArrayList<>();
		for (Store.Account friend : friends) {
			list.add(user(store, friend));
		}
		return Json.write(Json.obj("friends", list));
	}

	/** Ends the friendship with uid both ways. */
	static String delFriend(Store store, Call call) {
		Store.Account other = store.account(call.get("uid"));
		if (other == null || !call.me.friends.remove(other)) {
			return Json.refused("Not your friend");
		}
		other.friends.remove(call.me);
		return Json.answer(Json.OK, "Deleted successfully");
	}
}
