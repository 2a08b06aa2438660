package com.lanralor.base.lib;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A plugin's lifecycle: the component callbacks, their Application and Activity forms, and the
 * Activity callbacks that only plugins receive.
 */
public interface IGDPluginLifeCircle extends IGDComponentLifeCircle {

	void application_onCreate(Application app);

	void activity_onCreate(Activity activity, Bundle bundle);

	/**
	 * GDGameService delivers these four only to IGDPluginLifeCircle implementers and passes each
	 * argument on unchanged.
	 */
	void activity_onSaveInstanceState(Bundle outState);

	void activity_onRestoreInstanceState(Bundle savedInstanceState);

	void activity_onConfigurationChanged(Configuration newConfig);

	void activity_onWindowFocusChanged(boolean hasFocus);
}
