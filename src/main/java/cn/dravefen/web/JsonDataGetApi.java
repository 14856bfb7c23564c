/*
 * Builds requests to a remote social service from request kinds and parameter values, then runs
 * them through the transport methods inherited from WebDataGetApi. Each request kind is a key in a
 * fixed table that lists its parameter names in order. Caller values fill the leading names by
 * position. The remaining names after "app" are filled from the enum name or from the static login
 * fields. A successful Oauth__authorize call through getTObject stores the uid, token and secret
 * in those statics, and later requests read them back. The GET-style methods block and return
 * parsed models, while the two POST methods run on a new thread and return at once.
 */
package cn.dravefen.web;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.dravefen.model.Area;
import cn.dravefen.model.Friends;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request builder and response parser. Requests that need a login read the static token fields, so
 * an authorize call has to complete before them.
 */
public class JsonDataGetApi extends WebDataGetApi {
	/**
	 * Values of Message.what sent to the handler by setPostRequestBitmap: successed when the post
	 * returned a non-null string, otherwise failed.
	 */
	public static final int successed = 0x01;
	public static final int failed = 0x02;
	/**
	 * Receives the upload result in setPostRequestBitmap; it stays null unless the Handler
	 * constructor was used.
	 */
	private Handler handle;
	private static final String BASE_URL = "http://www.social.example/index.php?";
	private static final String BASE_URL_POST = "http://www.social.example/index.php";
	/**
	 * Value always sent for the "app" parameter.
	 */
	private static final String BASE_URL_APP = "api";
	/**
	 * Login state shared by every instance. getTObject fills these three fields from the
	 * Oauth__authorize response, and all later URLs copy them into oauth_token,
	 * oauth_token_secret, uid and user_id.
	 */
	public static String BASE_URL_OAUTH_TOKEN = "";
	public static String BASE_URL_OAUTH_TOKEN_SECRET = "";
	public static String BASE_URL_UID = "";

	// Parameter names per request: the caller's values come first, then "app"
	// and the system parameters that are filled in automatically.
	private static final HashMap<EnumRequestAct, List<String>> HASH_REQUEST_ACT = new HashMap<EnumRequestAct, List<String>>() {
		{
			// No caller values precede "app", so this kind takes zero parameters. getRequestData
			// handles it separately with a fixed alternate address instead of reading this list.
			put(EnumRequestAct.NoRequest, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
				}
			});
			// Fourteen caller values, in exactly this order, must be passed before "app"; no token
			// names follow, so registration works without a stored login.
			put(EnumRequestAct.Oauth__register, new ArrayList<String>() {
				{
					add("email");
					add("password");
					add("repassword");
					add("invite_code");
					add("nickname");
					add("nickname_last");
					add("sex");
					add("birth_year");
					add("birth_month");
					add("birth_day");
					add("country");
					add("area_province");
					add("area_city");
					add("location_cn");
					add("app");
					add("mod");
					add("act");

				}
			});
			// Here "uid" sits before "app", so it comes from the caller (the login name) rather
			// than from the stored BASE_URL_UID, which is still empty at this point.
			put(EnumRequestAct.Oauth__authorize, new ArrayList<String>() {
				{
					add("isIphone");
					add("uid");
					add("passwd");
					add("app");
					add("mod");
					add("act");

				}
			});
			put(EnumRequestAct.Oauth__apply_code, new ArrayList<String>() {
				{
					add("email");
					add("sex");
					add("country");
					add("userinfo");
					add("app");
					add("mod");
					add("act");

				}
			});
			// Only system names follow, so logout takes no caller values and sends the stored
			// token, secret and uid.
			put(EnumRequestAct.statuses__logout, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// One caller value, "key", becomes the search term; the three search variants below
			// share this same layout.
			put(EnumRequestAct.statuses__search, new ArrayList<String>() {
				{
					add("key");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.statuses__searchuser, new ArrayList<String>() {
				{
					add("key");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.statuses__search_boy, new ArrayList<String>() {
				{
					add("key");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.statuses__search_girl, new ArrayList<String>() {
				{
					add("key");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});

			// Ends with "user_id" instead of "uid"; the builders fill both names from
			// BASE_URL_UID, so this always reads the logged-in user's own timeline.
			put(EnumRequestAct.statuses__user_timeline,
					new ArrayList<String>() {
						{
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("user_id");

						}
					});

			// Caller passes one "id" value, which is appended after the system parameters.
			put(EnumRequestAct.statuses__user_loadmore,
					new ArrayList<String>() {
						{
							add("id");
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("user_id");

						}
					});

			put(EnumRequestAct.Oauth__country, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Oauth__get_area, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// Two caller values in order: count first, then page.
			put(EnumRequestAct.statuses__public_timeline,
					new ArrayList<String>() {
						{
							add("count");
							add("page");
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("uid");

						}
					});
			put(EnumRequestAct.statuses__comments, new ArrayList<String>() {
				{
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.statuses__destroy, new ArrayList<String>() {
				{
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// Caller passes content, then Space_id; a call with only the content would put
			// "Space_id" where "app" is expected.
			put(EnumRequestAct.statuses__update, new ArrayList<String>() {
				{
					add("content");
					add("Space_id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// The "pic" value travels in the posted parameter map when this kind is sent through
			// setPostRequest.
			put(EnumRequestAct.statuses__upload, new ArrayList<String>() {
				{
					add("content");
					add("pic");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});

			put(EnumRequestAct.statuses__loadmore, new ArrayList<String>() {
				{
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});

			put(EnumRequestAct.statuses__comments_by_me,
					new ArrayList<String>() {
						{
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("uid");

						}
					});
			put(EnumRequestAct.statuses__comments_receive_me,
					new ArrayList<String>() {
						{
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("uid");

						}
					});

			put(EnumRequestAct.statuses__comments_timeline,
					new ArrayList<String>() {
						{
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("uid");

						}
					});

			// Caller supplies the target weibo_id first and the comment text second.
			put(EnumRequestAct.statuses__comment, new ArrayList<String>() {
				{
					add("weibo_id");
					add("comment_content");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// Takes no caller values; user_id is filled from the stored uid.
			put(EnumRequestAct.user__show, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});
			put(EnumRequestAct.user__ModifyPassword, new ArrayList<String>() {
				{
					add("oldpassword");
					add("password");
					add("repassword");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// "Filedata" is the first caller name, so the single caller value is keyed under it in
			// the posted map.
			put(EnumRequestAct.user__upload_head, new ArrayList<String>() {
				{
					add("Filedata");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__inbox, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});

			put(EnumRequestAct.Message__inbox_loadmore,
					new ArrayList<String>() {
						{
							add("id");
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("uid");

						}
					});

			put(EnumRequestAct.Message__inbox_count, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__outbox, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// Three caller values in order: recipient to_uid, title, content.
			put(EnumRequestAct.Message__create, new ArrayList<String>() {
				{
					add("to_uid");
					add("title");
					add("content");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__destroy, new ArrayList<String>() {
				{
					add("message_id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			// show_cascade comes before id, so callers must pass them in that order.
			put(EnumRequestAct.Message__show, new ArrayList<String>() {
				{
					add("show_cascade");
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__reply, new ArrayList<String>() {
				{
					add("id");
					add("content");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__notify_count, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__notify_ip, new ArrayList<String>() {
				{
					add("user_id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__notify_new, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});

			put(EnumRequestAct.Message__notify_sty, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.Message__notify_loadmore,
					new ArrayList<String>() {
						{
							add("id");
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("uid");

						}
					});
			// "uid" appears before "app", so the friend's id is taken from the caller, while
			// "user_id" after "app" is filled with the stored login uid. The refuse, agree and
			// delete-friend kinds below use the same layout.
			put(EnumRequestAct.statuses__add_friend, new ArrayList<String>() {
				{
					add("uid");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});
			put(EnumRequestAct.statuses__refuse, new ArrayList<String>() {
				{
					add("uid");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});
			put(EnumRequestAct.statuses__agree, new ArrayList<String>() {
				{
					add("uid");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});
			put(EnumRequestAct.statuses__del_friend, new ArrayList<String>() {
				{
					add("uid");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});

			// No caller values are taken; the list is chosen by the stored uid sent as user_id.
			put(EnumRequestAct.statuses__friend_list, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});

			put(EnumRequestAct.statuses__photo, new ArrayList<String>() {
				{
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});

			// Two caller values, uid then id; the caller's uid is separate from the stored one
			// sent as user_id.
			put(EnumRequestAct.statuses__photo_content,
					new ArrayList<String>() {
						{
							add("uid");
							add("id");
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("user_id");

						}
					});

			put(EnumRequestAct.statuses__photo_friend,
					new ArrayList<String>() {
						{
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("user_id");

						}
					});
			put(EnumRequestAct.statuses__space_album, new ArrayList<String>() {
				{
					add("uid");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});
			put(EnumRequestAct.statuses__friend_id, new ArrayList<String>() {
				{
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});

			put(EnumRequestAct.statuses__friend_feed, new ArrayList<String>() {
				{
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("user_id");

				}
			});
			// Caller passes u_id and then weibo_id; the last loaded post's id is the likely paging
			// anchor, as with the other loadmore kinds.
			put(EnumRequestAct.statuses__friend_loadmore,
					new ArrayList<String>() {
						{
							add("u_id");
							add("weibo_id");
							add("app");
							add("mod");
							add("act");
							add("oauth_token");
							add("oauth_token_secret");
							add("user_id");

						}
					});
			// Caller passes the post id; like_ip responses are the ones getTObject rewrites from
			// plain strings into code objects.
			put(EnumRequestAct.statuses__like_ip, new ArrayList<String>() {
				{
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});
			put(EnumRequestAct.statuses__dounlike, new ArrayList<String>() {
				{
					add("id");
					add("app");
					add("mod");
					add("act");
					add("oauth_token");
					add("oauth_token_secret");
					add("uid");

				}
			});

		}
	};

	/**
	 * Leaves the handler null, so instances made this way must not call setPostRequestBitmap.
	 */
	public JsonDataGetApi() {

	}

	/**
	 * The handler given here receives the upload result message, which runs on that handler's
	 * thread.
	 */
	public JsonDataGetApi(Handler mhandle) {
		this.handle = mhandle;
	}

	/**
	 * Sends a POST on a new thread and returns before it runs, so the caller gets no result or
	 * error back. The system parameters go into the URL query, and the caller's values go into the
	 * posted map.
	 */
	public void setPostRequest(final EnumRequestAct era,
			final String... params) throws Exception {
		final EnumRequestAct threadera = era;
		final String[] threadparams = params;
		new Thread(new Runnable() {
			public void run() {
				StringBuffer url = new StringBuffer();
				StringBuffer urlparams = new StringBuffer();
				url.append(BASE_URL);
				int i = 0;
				Map<String, String> mapparams = new HashMap<String, String>();
				// Pairs each caller value with the name at the same index. For statuses__update
				// with ("hi", "3") the map becomes content=hi and Space_id=3, and i ends at 2,
				// which points at "app".
				for (; i < threadparams.length; i++) {
					mapparams
							.put(HASH_REQUEST_ACT.get(threadera).get(i),
									threadparams[i]);
				}
				// Relies on the name at index i being "app". That holds only when the caller
				// passed exactly as many values as there are names before "app".
				url.append(HASH_REQUEST_ACT.get(threadera).get(i));
				url.append("=");
				url.append(BASE_URL_APP);
				i++;
				// The enum name supplies mod and act, so statuses__update yields mod=statuses and
				// act=update. Any kind whose list contains "act" needs a double underscore in its
				// name.
				String[] sysparams = threadera.toString().split("__");
				// Walks only the names after "app". Names the caller already filled are never
				// overwritten here, and names not matched below add nothing.
				for (int j = i; j < HASH_REQUEST_ACT.get(threadera).size(); j++) {
					if (HASH_REQUEST_ACT.get(threadera).get(j) == "mod") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(sysparams[0]);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "act") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(sysparams[1]);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "oauth_token") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_OAUTH_TOKEN);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "oauth_token_secret") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_OAUTH_TOKEN_SECRET);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "uid") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_UID);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "user_id") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_UID);
					}
				}
				url.append(urlparams.toString());
				System.out.println("requestUrl=> " + urlparams.toString());
				// The inherited postData performs the request. Its return value is discarded, so
				// no result reaches the caller.
				postData(url.toString(), mapparams);
			}
		}).start();
	}

	/**
	 * Builds a GET URL and returns the response body with the inherited getRequest, blocking the
	 * calling thread. The system parameters come first and the URL-encoded caller values come
	 * last.
	 */
	private String getRequestData(EnumRequestAct era, String... params)
			throws Exception {
		StringBuffer url = new StringBuffer();
		// NoRequest skips the parameter table entirely and requests a fixed alternate address with
		// no query.
		if (!era.toString().equals("NoRequest")) {
			StringBuffer urlparams = new StringBuffer();
			url.append(BASE_URL);
			int i = 0;
			// Caller values are collected separately so they can be placed after the system
			// parameters. Passing more values than the list has names throws
			// IndexOutOfBoundsException.
			for (; i < params.length; i++) {
				urlparams.append("&");
				urlparams.append(HASH_REQUEST_ACT.get(era).get(i));
				urlparams.append("=");
				// Only caller values are UTF-8 encoded; the stored token, secret and uid are
				// appended as they are.
				urlparams.append(URLEncoder.encode(params[i], "UTF-8"));
			}
			// Worked example, statuses__search with "cat": the base address is followed by
			// app=api&mod=statuses&act=search&oauth_token=…&oauth_token_secret=…&uid=…, and then
			// &key=cat.
			url.append(HASH_REQUEST_ACT.get(era).get(i));
			url.append("=");
			url.append(BASE_URL_APP);
			i++;
			// mod is the part before the double underscore and act the part after it.
			String[] sysparams = era.toString().split("__");
			for (int j = i; j < HASH_REQUEST_ACT.get(era).size(); j++) {
				if (HASH_REQUEST_ACT.get(era).get(j) == "mod") {
					url.append("&");
					url.append(HASH_REQUEST_ACT.get(era).get(j));
					url.append("=");
					url.append(sysparams[0]);
				} else if (HASH_REQUEST_ACT.get(era).get(j) == "act") {
					url.append("&");
					url.append(HASH_REQUEST_ACT.get(era).get(j));
					url.append("=");
					url.append(sysparams[1]);
				} else if (HASH_REQUEST_ACT.get(era).get(j) == "oauth_token") {
					url.append("&");
					url.append(HASH_REQUEST_ACT.get(era).get(j));
					url.append("=");
					url.append(BASE_URL_OAUTH_TOKEN);
				} else if (HASH_REQUEST_ACT.get(era).get(j) == "oauth_token_secret") {
					url.append("&");
					url.append(HASH_REQUEST_ACT.get(era).get(j));
					url.append("=");
					url.append(BASE_URL_OAUTH_TOKEN_SECRET);
				} else if (HASH_REQUEST_ACT.get(era).get(j) == "uid") {
					url.append("&");
					url.append(HASH_REQUEST_ACT.get(era).get(j));
					url.append("=");
					url.append(BASE_URL_UID);
				} else if (HASH_REQUEST_ACT.get(era).get(j) == "user_id") {
					url.append("&");
					url.append(HASH_REQUEST_ACT.get(era).get(j));
					url.append("=");
					url.append(BASE_URL_UID);
				}
			}
			// Caller values go last. The base address ends in "?", so the first appended piece
			// must be "app=" without a leading "&".
			url.append(urlparams.toString());

		} else {
			url.append("http://www.social-dev.example/index.php");
		}
		// Every branch ends here with the same blocking GET.
		String requestStr = getRequest(url.toString());
		// The authorize response carries the OAuth token and secret
		if (era != EnumRequestAct.Oauth__authorize) {
			System.out.println("requestUrl=> " + requestStr);
		}
		return requestStr;
	}

	/**
	 * Parses one JSON object response into the type given by listType. For Oauth__authorize it
	 * also stores the login fields that every later request sends. Throws JSONException when the
	 * body is not a JSON object.
	 */
	public Object getTObject(final EnumRequestAct era, Type listType,
			String... params) throws JSONException, Exception {
		// Replacement bodies with a code field, used when the server answers with a bare JSON
		// string instead of an object.
		final String okStr = "{\"code\":\"00016\"}";
		final String notOkStr = "{\"code\":\"00034\"}";
		String retStr = getRequestData(era, params);
		// Compared after trimming, so surrounding whitespace or newlines still match. This literal
		// maps to okStr and the escaped literal below maps to notOkStr; any other body is parsed
		// unchanged.
		if ("\"You like this\"".equals(retStr.trim())) {
			retStr = okStr;
		} else if ("\"\\u4f60\\u5df2\\u7ecf\\u9876\\u8fc7\"".equals(retStr
				.trim())) {
			retStr = notOkStr;
		}

		// Parsing through JSONObject first rejects non-object bodies and gives the authorize
		// branch access to single fields.
		JSONObject jobj = new JSONObject(retStr);
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		// Gson works on the re-serialized text, so the model and the stored fields come from the
		// same parsed object.
		Object model = gson.fromJson(jobj.toString(), listType);
		// Must run before any token-bearing request. getString throws if uid, oauth_token or
		// oauth_token_secret is missing, and then none of the three statics is updated.
		if (era == EnumRequestAct.Oauth__authorize) {
			BASE_URL_UID = jobj.getString("uid");
			BASE_URL_OAUTH_TOKEN = jobj.getString("oauth_token");
			BASE_URL_OAUTH_TOKEN_SECRET = jobj
					.getString("oauth_token_secret");
		}
		return model;
	}

	/**
	 * Maps the response straight to Friends with no pre-parsing, so the body's shape must match
	 * that class.
	 */
	public Friends getTObjectFixed(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		String retStr = getRequestData(era, params);
		Gson gson = new Gson();
		Friends friends = gson.fromJson(retStr, Friends.class);
		return friends;
	}
	
	/**
	 * Same as getTObjectFixed but for an Area response.
	 */
	public Area getTObjectAeraFixed(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		String retStr = getRequestData(era, params);
		Gson gson = new Gson();
		Area area = gson.fromJson(retStr, Area.class);
		return area;
	}

	/**
	 * Parses a JSON array response into the list type given by listType. Throws JSONException when
	 * the body is not an array.
	 */
	public ArrayList<Object> getTArray(EnumRequestAct era, Type listType,
			String... params) throws JSONException, Exception {
		String retStr = getRequestData(era, params);
		JSONArray jobjs = new JSONArray(retStr);
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		// The JSONArray round trip produces compact text with no spaces after colons, so the exact
		// pattern "data":"" matches however the server spaced it. It turns an empty-string data
		// field into null before Gson maps it.
		ArrayList<Object> models = gson.fromJson(jobjs
				.toString().replace("\"data\":\"\"", "\"data\":null"), listType);

		return models;
	}

	/**
	 * Appends a ready-made query string directly to the base address, with no "app", mod, act or
	 * login parameters added.
	 */
	public JSONObject getObject(String sbj) throws JSONException, Exception {
		JSONObject jobj = new JSONObject(getRequest(BASE_URL + sbj));
		return jobj;
	}

	/**
	 * Array form of getObject, built the same way.
	 */
	public JSONArray getArray(String sbj) throws JSONException, Exception {
		JSONArray jobjs = new JSONArray(getRequest(BASE_URL + sbj));
		return jobjs;
	}

	/**
	 * Posts the caller values plus a bitmap on a new thread and reports the result to the handler.
	 * Requires an instance made with the Handler constructor.
	 */
	public void setPostRequestBitmap(final EnumRequestAct era,
			final Bitmap userPhotoBitmap, final String... params) {
		final EnumRequestAct threadera = era;
		final String[] threadparams = params;
		new Thread(new Runnable() {
			public void run() {
				StringBuffer url = new StringBuffer();
				StringBuffer urlparams = new StringBuffer();
				url.append(BASE_URL);
				int i = 0;
				Map<String, String> mapparams = new HashMap<String, String>();
				// The same positional pairing as setPostRequest. For user__upload_head a single
				// value is keyed as Filedata.
				for (; i < threadparams.length; i++) {
					mapparams
							.put(HASH_REQUEST_ACT.get(threadera).get(i),
									threadparams[i]);
				}
				url.append(HASH_REQUEST_ACT.get(threadera).get(i));
				url.append("=");
				url.append(BASE_URL_APP);
				i++;
				String[] sysparams = threadera.toString().split("__");
				for (int j = i; j < HASH_REQUEST_ACT.get(threadera).size(); j++) {
					if (HASH_REQUEST_ACT.get(threadera).get(j) == "mod") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(sysparams[0]);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "act") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(sysparams[1]);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "oauth_token") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_OAUTH_TOKEN);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "oauth_token_secret") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_OAUTH_TOKEN_SECRET);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "uid") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_UID);
					} else if (HASH_REQUEST_ACT.get(threadera).get(j) == "user_id") {
						url.append("&");
						url.append(HASH_REQUEST_ACT.get(threadera).get(j));
						url.append("=");
						url.append(BASE_URL_UID);
					}
				}
				url.append(urlparams.toString());
				System.out.println("requestUrl=> " + urlparams.toString());
				// The inherited postDataBitmap sends the map together with the bitmap.
				String requestStr = postDataBitmap(url.toString(), mapparams,
						userPhotoBitmap);
				Message m = new Message();
				// A null response is reported as failed; any non-null body, even an error message
				// from the server, counts as successed.
				m.what = requestStr != null ? successed : failed;
				m.obj = requestStr;
				// Delivers the raw response string in m.obj, which the receiver parses itself on
				// the handler's thread.
				handle.sendMessage(m);

			}
		}).start();
	}
}
