/*
 * Holds an unread count and fetches it for a request act. The count stays a string, so callers
 * parse it when they need a number.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import org.json.JSONException;

/**
 * A count of unread notices or messages.
 */
public class MessageCount {
	private String messageCount;

	public String getMessageCount() {
		return messageCount;
	}

	public static MessageCount getTObject(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		return (MessageCount) new JsonDataGetApi().getTObject(era,
				MessageCount.class, params);
	}
}
