package com.lanralor.base.utils;

import android.app.Application;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Plugin registry, built once from assets/gdplugins.properties: the plugin classes in the order
 * of "plugins", and a method id for each "SimpleClassName.method" key.
 */
public class GDPluginService {

	private static final String TAG = "GDPluginService";
	private static final String CONFIG_FILE = "gdplugins.properties";

	/**
	 * Live list handed out by getPlugins(); a later init clears and refills it in place.
	 */
	private static final List<Object> plugins = new ArrayList<Object>();
	private static final Properties methodIds = new Properties();

	public static void init(Application app) {
		// Both are cleared so that a repeated init does not add a second instance of each plugin.
		plugins.clear();
		methodIds.clear();
		try {
			InputStream stream = app.getAssets().open(CONFIG_FILE);
			methodIds.load(stream);
			stream.close();
			// A missing "plugins" key splits "" into [""], which fails in Class.forName and leaves
			// no plugins. A failing class stops the loop: earlier plugins stay, later ones are
			// never created.
			for (String className : methodIds.getProperty("plugins", "").split(",")) {
				// Each plugin class needs an accessible no-argument constructor.
				plugins.add(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
			}
		} catch (Exception e) {
			Log.e(TAG, "plugin registry not built: " + e);
		}
	}

	public static List<Object> getPlugins() {
		return plugins;
	}

	/**
	 * The id of a plugin method, e.g. ("GDPluginChannel", "login"); null when it has none.
	 */
	public static String getPluginMethodID(String pluginName, String method) {
		return methodIds.getProperty(pluginName + "." + method);
	}

	/**
	 * The plugin whose method carries this id, or null.
	 */
	public static Object getPluginByMethodID(String id) {
		String key = getMethodKey(id);
		if (key == null) {
			return null;
		}
		// getMethodKey only returns keys with a dot. The split is at the first dot, so "A.b.c"
		// gives plugin "A" and method "b.c".
		String pluginName = key.substring(0, key.indexOf('.'));
		for (Object plugin : plugins) {
			// Plugins are matched by simple class name, and the first match wins.
			if (plugin.getClass().getSimpleName().equals(pluginName)) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * The method name that carries this id, or null.
	 */
	public static String getMethodName(String id) {
		String key = getMethodKey(id);
		return key == null ? null : key.substring(key.indexOf('.') + 1);
	}

	private static String getMethodKey(String id) {
		// Properties has no fixed order, so ids must be unique. If two keys share an id, which one
		// is found is not fixed. The "plugins" key has no dot and is skipped.
		for (String key : methodIds.stringPropertyNames()) {
			if (key.contains(".") && methodIds.getProperty(key).equals(id)) {
				return key;
			}
		}
		return null;
	}
}
