package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import org.json.JSONException;

/**
 * The server's answer to an action: a code and a message to show.
 */
public class AppMessage {
	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public static AppMessage getTObject(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		return (AppMessage) new JsonDataGetApi().getTObject(era,
				AppMessage.class, params);
	}
}
