/*
 * Holds one search result with its id, name, location, follower count, face, sex and followed
 * flag, and fetches a list of results.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A user found by a search, with whether a friend request to them is possible.
 */
public class SearchUser {
	/**
	 * Every value is a string, counts and flags included, so callers compare or parse text.
	 */
	private String uid;
	private String uname;
	private String location_en;
	private String followers_count;
	private String face;
	private String sex;
	private String is_followed;

	public String getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getLocation_en() {
		return location_en;
	}

	public String getFollowers_count() {
		return followers_count;
	}

	public String getFace() {
		return face;
	}

	public String getSex() {
		return sex;
	}

	public String getIs_followed() {
		return is_followed;
	}

	/**
	 * Despite its name, this returns a list, through a TypeToken for ArrayList<SearchUser> and an
	 * unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<SearchUser> getTObject(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<SearchUser>>() {
				}.getType(), params);
	}
}
