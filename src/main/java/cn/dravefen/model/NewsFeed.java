/*
 * Holds one post with its author's name and faces, content, time, type, picture data and comment
 * summary, and fetches a list of posts for a request act.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A post of the news feed or of a profile.
 */
public class NewsFeed {
	private String weibo_id;
	private String uname;
	private String face;
	private String face_api;
	private String content;
	private String ctime;
	private String type;
	/**
	 * Unlike the other fields, this one is a nested object, a NewsFeedImage that carries only a
	 * thumbnail URL. It is null when not set.
	 */
	private NewsFeedImage type_data;
	private String count_ding;
	private String self_ding;
	private String comment;
	private String comment_user_name;

	public String getWeibo_id() {
		return weibo_id;
	}

	public String getUname() {
		return uname;
	}

	public String getFace() {
		return face;
	}

	public String getFace_api() {
		return face_api;
	}

	public String getContent() {
		return content;
	}

	public String getCtime() {
		return ctime;
	}

	public String getType() {
		return type;
	}

	public NewsFeedImage getType_data() {
		return type_data;
	}

	public String getCount_ding() {
		return count_ding;
	}

	public String getSelf_ding() {
		return self_ding;
	}

	public String getComment() {
		return comment;
	}

	public String getComment_user_name() {
		return comment_user_name;
	}

	/**
	 * The TypeToken keeps ArrayList<NewsFeed> as a runtime type for getTArray; the raw cast leaves
	 * the elements unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<NewsFeed> getTObjectArray(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<NewsFeed>>() {
				}.getType(), params);
	}
}
