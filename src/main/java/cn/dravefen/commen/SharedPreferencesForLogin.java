package cn.dravefen.commen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in one SharedPreferences file (the login's user name, password, state).
 */
public class SharedPreferencesForLogin {
	private SharedPreferences sharedPreferences;

	public SharedPreferencesForLogin(Context context, String name) {
		sharedPreferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}

	/**
	 * The value kept under key, null when unset.
	 */
	public String getValue(String key) {
		return sharedPreferences.getString(key, null);
	}

	public void putValue(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
	}
}
