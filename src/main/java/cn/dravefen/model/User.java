/*
 * Holds one user's profile values, all as strings, and fetches a single profile for a request act
 * and its parameters.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import org.json.JSONException;

/**
 * A user's profile as the server gives it (login, own and other profiles, friends).
 */
public class User {
	private String uid;
	private String uname;
	private String sex;
	private String country;
	private String location;
	private String location_en;
	/**
	 * brith is kept next to the separate b_year, b_month and b_day values; nothing in this class
	 * ties them together.
	 */
	private String brith;
	private String b_year;
	private String b_month;
	private String b_day;
	private String face;

	public String getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getSex() {
		return sex;
	}

	public String getCountry() {
		return country;
	}

	public String getLocation() {
		return location;
	}

	public String getLocation_en() {
		return location_en;
	}

	public String getBrith() {
		return brith;
	}

	public String getB_year() {
		return b_year;
	}

	public String getB_month() {
		return b_month;
	}

	public String getB_day() {
		return b_day;
	}

	public String getFace() {
		return face;
	}

	/**
	 * A single object needs only the class literal, and the cast to User is checked at runtime.
	 */
	public static User getTObject(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		return (User) new JsonDataGetApi().getTObject(era, User.class, params);
	}
}
