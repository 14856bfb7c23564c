package cn.dravefen.Activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: keeps the open ones so that exit() can close them all.
 */
public class BaseActivity extends Activity {
	private static final List<Activity> activities = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
	}

	@Override
	protected void onDestroy() {
		activities.remove(this);
		super.onDestroy();
	}

	/**
	 * Close every open screen of the app; the process keeps running.
	 */
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}
}
