package com.lanralor.base.lib;

import android.content.Intent;

/**
 * Lifecycle of a registered component. GDGameService hands each Application and Activity
 * callback on; the arguments of the Object[] forms are {app}, {activity, bundle},
 * {requestCode, resultCode, data} and {requestCode, permissions, grantResults}.
 */
public interface IGDComponentLifeCircle {

	/**
	 * params[0] is the Application.
	 */
	void application_onCreate(Object[] params);

	void activity_onCreate(Object[] params);

	void activity_onStart();

	void activity_onRestart();

	void activity_onResume();

	void activity_onPause();

	void activity_onStop();

	void activity_onDestroy();

	void activity_onNewIntent(Intent intent);

	/**
	 * requestCode and resultCode arrive boxed as Integer, followed by the Intent, which may be
	 * null.
	 */
	void activity_onActivityResult(Object[] params);

	/**
	 * Elements are a boxed Integer, the String[] permissions and the int[] grantResults.
	 */
	void activity_onRequestPermissionsResult(Object[] params);

	void activity_onBackPressed();

	void activity_onLowMemory();

	void activity_onTrimMemory(int level);
}
