/*
 * Holds one comment with its author's id, name, face and time, and fetches a list of comments for
 * a request act and its parameters.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A comment on a post, with its author.
 */
public class Comment {
	private String comment_id;
	private String uid;
	private String uname;
	private String face;
	private String content;
	private String ctime;

	public String getComment_id() {
		return comment_id;
	}

	public String getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getFace() {
		return face;
	}

	public String getContent() {
		return content;
	}

	public String getCtime() {
		return ctime;
	}

	/**
	 * As in the other list models, the TypeToken carries ArrayList<Comment> at runtime, and the
	 * raw cast leaves the element types unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Comment> getTObjectArray(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<Comment>>() {
				}.getType(), params);
	}
}
