package cn.dravefen.application;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application: holds the map in which screens hand each other values
 * ("user", "currentNewsFeed", "currentInboxMessage").
 */
public class DraveFenApplication extends Application {
	private Map<String, Object> data = new HashMap<String, Object>();

	public Map<String, Object> getData() {
		return data;
	}
}
