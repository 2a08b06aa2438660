/*
 * Passes each Application and Activity callback to the plugins that GDPluginService built, in
 * registry order, and dispatches game messages to plugin methods by reflection. The shared
 * lifecycle callbacks go to every plugin implementing IGDComponentLifeCircle, with their arguments
 * packed into Object[]. Save, restore, configuration and focus callbacks go only to
 * IGDPluginLifeCircle plugins. The Activity is kept from onCreate until onDestroy so that
 * permission results can also reach GDRequestPermissionsFragment. If GDPluginService.init has not
 * filled the registry, every loop finds no plugins.
 */
package com.lanralor.base.lib;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.lanralor.base.utils.GDPluginService;
import com.lanralor.tool.GDToolUtils;
import com.lanralor.tool.fragment.GDRequestPermissionsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the Application and Activity lifecycle to every registered plugin, in registry order,
 * and routes the game's messages to the plugin method their "type" names.
 */
public class GDGameService {

	private static final String TAG = "GDGameService";

	/**
	 * Set by activity_onCreate and cleared at the end of activity_onDestroy. Only the
	 * permission-result routing reads it, and that routing skips fragments while it is null.
	 */
	private static Activity _activity;

	public static void application_onCreate(Application app) {
		for (IGDComponentLifeCircle component : components()) {
			component.application_onCreate(new Object[] { app });
		}
	}

	public static void activity_onCreate(Activity activity, Bundle bundle) throws JSONException {
		_activity = activity;
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onCreate(new Object[] { activity, bundle });
		}
	}

	public static void activity_onStart() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onStart();
		}
	}

	public static void activity_onRestart() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onRestart();
		}
	}

	public static void activity_onResume() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onResume();
		}
	}

	public static void activity_onPause() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onPause();
		}
	}

	public static void activity_onStop() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onStop();
		}
	}

	public static void activity_onDestroy() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onDestroy();
		}
		// This is cleared after the plugins have run, so a permission result that arrives later no
		// longer walks this Activity's fragments.
		_activity = null;
	}

	public static void activity_onNewIntent(Intent intent) {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onNewIntent(intent);
		}
	}

	public static void activity_onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IGDComponentLifeCircle component : components()) {
			// requestCode and resultCode are autoboxed to Integer inside the array, so
			// implementers cast params[0] and params[1] to Integer.
			component.activity_onActivityResult(new Object[] { requestCode, resultCode, data });
		}
	}

	/**
	 * GDRequestPermissionsFragment asks through the activity, so its result is handed on here.
	 */
	public static void activity_onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onRequestPermissionsResult(new Object[] { requestCode, permissions, grantResults });
		}
		// Plugins see every permission result first. Only results that carry
		// GAME_PERMISSION_REST_CODE are also handed to each attached GDRequestPermissionsFragment,
		// and never when no Activity is held.
		if (requestCode == GDToolUtils.GAME_PERMISSION_REST_CODE && _activity != null) {
			for (Fragment fragment : _activity.getFragmentManager().getFragments()) {
				if (fragment instanceof GDRequestPermissionsFragment) {
					fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}

	public static void activity_onBackPressed() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onBackPressed();
		}
	}

	public static void activity_onLowMemory() {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onLowMemory();
		}
	}

	public static void activity_onTrimMemory(int level) {
		for (IGDComponentLifeCircle component : components()) {
			component.activity_onTrimMemory(level);
		}
	}

	public static void activity_onSaveInstanceState(Bundle outState) {
		// IGDPluginLifeCircle extends IGDComponentLifeCircle, so plugins() is a subset of
		// components(). A plugin that implements only the component interface never sees these
		// four callbacks.
		for (IGDPluginLifeCircle plugin : plugins()) {
			plugin.activity_onSaveInstanceState(outState);
		}
	}

	public static void activity_onRestoreInstanceState(Bundle savedInstanceState) {
		for (IGDPluginLifeCircle plugin : plugins()) {
			plugin.activity_onRestoreInstanceState(savedInstanceState);
		}
	}

	public static void activity_onConfigurationChanged(Configuration newConfig) {
		for (IGDPluginLifeCircle plugin : plugins()) {
			plugin.activity_onConfigurationChanged(newConfig);
		}
	}

	public static void activity_onWindowFocusChanged(boolean hasFocus) {
		for (IGDPluginLifeCircle plugin : plugins()) {
			plugin.activity_onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * Calls the public one-String method that the message's "type" names, with the whole message.
	 * Bad JSON or an unknown type is logged and dropped.
	 */
	public static void gameSendMsgToSDKBy(String msg) {
		try {
			String type = new JSONObject(msg).getString("type");
			// The id is resolved through the registry's "SimpleClassName.method" keys. For
			// example, a key GDPluginChannel.login with value 7 maps type "7" to the registered
			// GDPluginChannel instance and, below, to its login method.
			Object plugin = GDPluginService.getPluginByMethodID(type);
			if (plugin == null) {
				Log.e(TAG, "no plugin method for type " + type + ": " + msg);
				return;
			}
			// getMethod finds only public methods that take exactly one String. A missing method
			// raises NoSuchMethodException, and an exception thrown inside the plugin comes back
			// wrapped in InvocationTargetException; both are caught below.
			plugin.getClass().getMethod(GDPluginService.getMethodName(type), String.class).invoke(plugin, msg);
		} catch (JSONException e) {
			Log.e(TAG, "message dropped, not a JSON object with a type: " + msg);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "message dropped: " + msg, e);
		}
	}

	/**
	 * A new list is built on each call, keeping registry order and skipping objects that do not
	 * implement IGDComponentLifeCircle. An empty registry yields an empty list.
	 */
	private static List<IGDComponentLifeCircle> components() {
		List<IGDComponentLifeCircle> list = new ArrayList<IGDComponentLifeCircle>();
		for (Object plugin : GDPluginService.getPlugins()) {
			if (plugin instanceof IGDComponentLifeCircle) {
				list.add((IGDComponentLifeCircle) plugin);
			}
		}
		return list;
	}

	private static List<IGDPluginLifeCircle> plugins() {
		List<IGDPluginLifeCircle> list = new ArrayList<IGDPluginLifeCircle>();
		for (Object plugin : GDPluginService.getPlugins()) {
			if (plugin instanceof IGDPluginLifeCircle) {
				list.add((IGDPluginLifeCircle) plugin);
			}
		}
		return list;
	}
}
