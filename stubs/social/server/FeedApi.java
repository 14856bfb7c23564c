/*
 * Stand-in for the social network's server: the news feed (everyone's posts, a post's
 * comments, commenting, liking).
 */
package social.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FeedApi {
	static void addRoutes(Map<String, SocialServer.Route> routes) {
		routes.put("statuses/public_timeline", FeedApi::publicTimeline);
		routes.put("statuses/comments", FeedApi::comments);
		routes.put("statuses/comment", FeedApi::comment);
		routes.put("statuses/like_ip", FeedApi::like);
	}

	/** count posts a page, page from 1, newest first; an empty first page is []. */
	static String publicTimeline(Store store, Call call) {
		int count = call.number("count", 15);
		int page = call.number("page", 1);
		List<Store.Post> posts = Store.page(store.posts(null), (page - 1) * count, count);
		return page == 1 && posts.isEmpty() ? Json.write(posts) : posts(store, call.me, posts);
	}

	/** A post's comments, oldest first. */
	static String comments(Store store, Call call) {
		Store.Post post = store.post(call.get("id"));
		List<Object> list = new ArrayList<>();
		if (post != null) {
			for (Store.Comment comment : post.comments) {
				list.add(Json.obj("comment_id", comment.id, "uid", comment.author.id,
						"uname", comment.author.uname(), "face", Store.face(comment.author),
						"content", comment.content, "ctime", Json.time(comment.time)));
			}
		}
		return Json.list(list);
	}

	static String comment(Store store, Call call) {
		Store.Post post = store.post(call.get("weibo_id"));
		String content = call.get("comment_content").trim();
		if (post == null) {
			return Json.refused("This post does not exist");
		}
		if (content.isEmpty()) {
			return Json.refused("Comment is empty");
		}
		post.comments.add(new Store.Comment(store.nextId(), call.me, content));
		if (post.author != call.me) {
			store.notify(post.author, call.me, "home_feed");
		}
		return Json.answer("00007", "Comment send successed");
	}

	/** Bare JSON strings: "You like this", or for a second like "liked already" in Chinese, escaped. */
	static String like(Store store, Call call) {
		Store.Post post = store.post(call.get("id"));
		if (post == null) {
			return Json.refused("This post does not exist");
		}
		if (!post.likers.add(call.me)) {
			return "\"\\u4f60\\u5df2\\u7ecf\\u9876\\u8fc7\"";
		}
		if (post.author != call.me) {
			store.notify(post.author, call.me, "home_feed_ding");
		}
		return "\"You like this\"";
	}

	/** Posts as the caller sees them. */
	static String posts(Store store, Store.Account me, List<Store.Post> posts) {
		List<Object> list = new ArrayList<>();
		for (Store.Post post : posts) {
			list.add(post(me, post));
		}
		return Json.list(list);
	}

	static Map<String, Object> post(Store.Account me, Store.Post post) {
		String face = Store.face(post.author);
		return Json.obj("weibo_id", post.id, "uname", post.author.uname(), "face", face,
				"face_api", face, "content", post.content, "ctime", Json.time(post.time),
				"type", post.picture == null ? "0" : "1",
				"type_data", post.picture == null ? null : Json.obj("thumburl", Store.thumbUrl(post.picture)),
				"count_ding", String.valueOf(post.likers.size()),
				"self_ding", post.likers.contains(me) ? "1" : "0",
				"comment", String.valueOf(post.comments.size()),
				"comment_user_name", post.comments.isEmpty() ? "" : post.comments.get(0).author.uname());
	}
}
