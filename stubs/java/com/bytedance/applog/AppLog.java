// Stand-in for ByteDance AppLog (analytics). It keeps the config, the user id and the header
// values, and logs each event with its params through the config's ILogger (or logcat); nothing
// is uploaded.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppLog {

    private static InitConfig config;
    private static boolean encryptAndCompress = true;
    private static final Map<String, Object> header = new HashMap<String, Object>();

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        header.put("aid", initConfig.appId);
        header.put("channel", initConfig.channel);
        header.put("package", context.getPackageName());
        log("init aid=" + initConfig.appId + " channel=" + initConfig.channel + " uri=" + initConfig.uriConfig
                + " encrypt=" + encryptAndCompress);
    }

    public static void onResume(Context context) {
        log("session resume");
    }

    public static void onPause(Context context) {
        log("session pause");
    }

    public static void setUserUniqueID(String id) {
        header.put("user_unique_id", id);
        log("user_unique_id=" + id);
    }

    public static void onEventV3(String event) {
        log("event " + event);
    }

    public static void onEventV3(String event, JSONObject params) {
        log("event " + event + " " + params);
    }

    /**
     * A header value of the given type, or defaultValue when it is unset or of another type.
     */
    public static <T> T getHeaderValue(String key, T defaultValue, Class<T> type) {
        Object value = header.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    private static void log(String msg) {
        if (config != null && config.logger != null) {
            config.logger.log("AppLog " + msg, null);
        } else {
            Log.d("AppLog", msg);
        }
    }
}
