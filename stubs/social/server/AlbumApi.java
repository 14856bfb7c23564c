/*
 * Stand-in for the social network's server: friends' albums and an album's photos.
 */
package social.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AlbumApi {
	static void addRoutes(Map<String, SocialServer.Route> routes) {
		routes.put("statuses/photo_friend", AlbumApi::friendAlbums);
		routes.put("statuses/photo_content", AlbumApi::photoContent);
	}

	/** The caller's friends' albums; the cover is the newest photo's path under /data/uploads/. */
	static String friendAlbums(Store store, Call call) {
		List<Object> list = new ArrayList<>();
		for (Store.Account friend : call.me.friends) {
			Store.Album album = friend.album;
			list.add(Json.obj("id", album.id, "userId", friend.id, "name", album.name,
					"photoCount", String.valueOf(album.photos.size()),
					"coverImagePath", album.photos.isEmpty() ? null : album.photos.get(0)));
		}
		return Json.list(list);
	}

	/** The photos of album id of user uid. */
	static String photoContent(Store store, Call call) {
		Store.Account owner = store.account(call.get("uid"));
		if (owner == null || !owner.album.id.equals(call.get("id"))) {
			return Json.NOTHING;
		}
		return photos(owner.album);
	}

	/** An album's photos, newest first: full-size URL and the small picture's path. */
	static String photos(Store.Album album) {
		List<Object> list = new ArrayList<>();
		for (String path : album.photos) {
			list.add(Json.obj("albumId", album.id, "userId", album.owner.id,
					"savepath", Store.url(path), "savepath_small", Store.UPLOADS + path));
		}
		return Json.list(list);
	}
}
