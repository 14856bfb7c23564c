package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A notice for the user: a friend request ("weibo_follow") or another event, with the
 * user who caused it.
 */
public class SystemNotice {
	private String notify_id;
	private String type;
	private String ctime;
	private User userInfo;
	private Data data;
	private String event_title;
	private String event_lyt;
	private String event_ly;
	private String replay_name;

	/**
	 * Extra values of a notice: the number of invitation codes given.
	 */
	public static class Data {
		private String num;

		public String getNum() {
			return num;
		}
	}

	public String getNotify_id() {
		return notify_id;
	}

	public String getType() {
		return type;
	}

	public String getCtime() {
		return ctime;
	}

	public User getUserInfo() {
		return userInfo;
	}

	public Data getData() {
		return data;
	}

	public String getEvent_title() {
		return event_title;
	}

	public String getEvent_lyt() {
		return event_lyt;
	}

	public String getEvent_ly() {
		return event_ly;
	}

	public String getReplay_name() {
		return replay_name;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<SystemNotice> getTObjectArray(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<SystemNotice>>() {
				}.getType(), params);
	}
}
