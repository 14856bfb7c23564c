/*
 * Stand-in for the social network's server: posting text and pictures, changing the face.
 */
package social.server;

import java.util.Map;

final class PostApi {
	static void addRoutes(Map<String, SocialServer.Route> routes) {
		routes.put("statuses/upload", PostApi::upload);
		routes.put("user/upload_head", PostApi::uploadHead);
	}

	/** content and an optional picture in the file part "pic"; the picture joins the album. */
	static String upload(Store store, Call call) {
		String content = call.get("content").trim();
		byte[] picture = call.file("pic");
		if (content.isEmpty() && picture == null) {
			return Json.refused("Content is empty");
		}
		String path = picture == null ? null : store.saveUpload("photo", picture);
		if (path != null) {
			call.me.album.photos.add(0, path);
		}
		return Json.write(FeedApi.post(call.me, store.addPost(call.me, content, path)));
	}

	/** The new face in the file part "Filedata", at the user's one face address. */
	static String uploadHead(Store store, Call call) {
		byte[] picture = call.file("Filedata");
		if (picture == null) {
			return Json.refused("No picture uploaded");
		}
		store.uploads.put(Store.facePath(call.me), picture);
		return Json.answer(Json.OK, "Successfully upload");
	}
}
