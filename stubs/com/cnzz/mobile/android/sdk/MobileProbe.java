// Stand-in for the CNZZ MobileProbe analytics SDK (com.cnzz.mobile.android.sdk), which
// can't be had: the screens report their lifecycle to it, and it does nothing.
package com.cnzz.mobile.android.sdk;

import android.app.Activity;

public class MobileProbe {
	public static void onCreate(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
