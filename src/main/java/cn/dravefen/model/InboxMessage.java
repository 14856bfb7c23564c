/*
 * Holds one private message with its sender's id, name and face, and offers two lookups: one
 * message for a request act, or a list of messages.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A private message: in the inbox a conversation with its latest message, in a
 * conversation one of its messages.
 */
public class InboxMessage {
	private String message_id;
	private String from_uid;
	private String from_uname;
	private String from_face;
	private String title;
	private String content;
	private String ctime;

	public String getMessage_id() {
		return message_id;
	}

	public String getFrom_uid() {
		return from_uid;
	}

	public String getFrom_uname() {
		return from_uname;
	}

	public String getFrom_face() {
		return from_face;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCtime() {
		return ctime;
	}

	/**
	 * A class literal is enough for a single object, and the cast to InboxMessage is checked at
	 * runtime.
	 */
	public static InboxMessage getTObject(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		return (InboxMessage) new JsonDataGetApi().getTObject(era,
				InboxMessage.class, params);
	}

	/**
	 * A list needs the TypeToken to carry ArrayList<InboxMessage> as a runtime type; its raw cast
	 * is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<InboxMessage> getTObjectArray(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<InboxMessage>>() {
				}.getType(), params);
	}
}
