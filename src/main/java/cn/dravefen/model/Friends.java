/*
 * Wraps a list of users and fetches it through getTObjectFixed, not through the class-based lookup
 * the other models use.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The user's friends, sorted by name.
 */
public class Friends {
	private ArrayList<User> friends;

	public ArrayList<User> getFriends() {
		return friends;
	}

	/**
	 * getTObjectFixed already returns a Friends, so no cast is needed.
	 */
	public static Friends getTObject(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		return new JsonDataGetApi().getTObjectFixed(era, params);
	}
}
