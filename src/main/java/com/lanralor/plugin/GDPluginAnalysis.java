/*
 * Plugin channel that sets up the AppLog analytics SDK from manifest meta-data when the
 * application is created, reports activity resume and pause to it, and passes user ids and events
 * sent by the game to it as JSON. application_onCreate must run first, since it stores the
 * Application used by the meta-data readers, the permission check and the resume and pause
 * reports. activity_onCreate stores the activity that is later used to request permissions. The
 * appid and channel sit in static fields so other code can read them through static getters. The
 * channel actions login, logout, pay, exit, openUserCenter, updateUserInfo and setToolBarVisible
 * only log or do nothing.
 */
package com.lanralor.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.lanralor.base.lib.GDMsgService;
import com.lanralor.base.lib.IGDPluginChannel;
import com.lanralor.server.GDPluginChannelBase;
import com.lanralor.server.GDServerInfo;

import java.util.List;

import org.json.JSONObject;

public class GDPluginAnalysis extends GDPluginChannelBase implements IGDPluginChannel {

    private static final String TAG = "GDPluginAnalysis";
    /**
     * Request code sent with the ad permission request; activity_onRequestPermissionsResult here
     * only hands results on to the base class.
     */
    private static final int CODE_REQ_AD_PERMISSION = 10001;
    /**
     * 客户AppID
     */
    private static String mApplogAppid;

    /**
     * 渠道Id
     */
    private static String mApplogChannel;

    /**
     * Application saved in application_onCreate; read by the meta-data lookups, the AppLog resume
     * and pause calls and the permission check.
     */
    private Application mContext;//Application
    /**
     * Used only to request permissions; null until activity_onCreate has run.
     */
    private Activity mActivity;//Activity

    @Override
    public void application_onCreate(Application app) {
        super.application_onCreate(app);
        mContext = app;

        // The appid is stored in meta-data as an int and turned into text; when the key is missing
        // or unreadable getMetaInt gives 0, so the appid becomes "0".
        mApplogAppid = String.valueOf(getMetaInt("applog_appid"));
        mApplogChannel = getMetaStr("applog_channel");
        // Passed to setUriConfig; 0 when the key is missing.
        int domainNameIndex = getMetaInt("applog_domain_name_id");

        if (GDMsgService.isDebug) {
            Log.d(TAG, "applog_channel = " + mApplogChannel + ",applog_appid = " + mApplogAppid);
        }

        InitConfig config = new InitConfig(mApplogAppid, mApplogChannel);
        config.setUriConfig(domainNameIndex);
        // SDK log lines are routed to logcat only while isDebug is set.
        if (GDMsgService.isDebug) {
            config.setLogger(new ILogger() {
                @Override
                public void log(String s, Throwable throwable) {
                    Log.d(TAG, s, throwable);
                }
            });
        }
        config.setEnablePlay(true);
        config.setAbEnable(true);
        // Encryption and compression of reports are switched off exactly when isDebug is set.
        AppLog.setEncryptAndCompress(!GDMsgService.isDebug);
        config.setAutoStart(true);
        // init comes last so every option set above is already in the config when the SDK starts.
        AppLog.init(mContext, config);
    }

    @Override
    public void activity_onCreate(Activity act, Bundle savedInstanceState) {
        super.activity_onCreate(act, savedInstanceState);
        mActivity = act;
        // needInitSvr is a shared static flag that this plugin clears on every activity create.
        GDServerInfo.needInitSvr = false;
    }

    @Override
    public void activity_onDestroy() {
        super.activity_onDestroy();
    }

    @Override
    public void activity_onResume() {
        super.activity_onResume();
        // AppLog gets the Application, not the activity, as its context, so resume and pause both
        // depend on application_onCreate having run.
        AppLog.onResume(mContext);
    }

    @Override
    public void activity_onPause() {
        super.activity_onPause();
        AppLog.onPause(mContext);
    }

    @Override
    public void activity_onStop() {
        super.activity_onStop();
    }

    @Override
    public void activity_onBackPressed() {
        super.activity_onBackPressed();
    }

    @Override
    public void activity_onRequestPermissionsResult(Object[] objArr) {
        super.activity_onRequestPermissionsResult(objArr);
    }

    @Override
    public void exit(String msg) {
        Log.d(TAG, "Game Exit");
    }

    @Override
    public void openUserCenter(String msg) {
        Log.d(TAG, "Open User Center");
    }

    @Override
    public void updateUserInfo(String msg) {
        Log.d(TAG, "update User Info msg:" + msg);
    }

    @Override
    public void setToolBarVisible(String msg) {
        Log.d(TAG, "Set Tool BarVisible ");
    }

    @Override
    public void login(String msg) {

    }

    @Override
    public void logout(String msg) {

    }

    @Override
    public void onPayOrderSuccess(JSONObject orderInfo, JSONObject appStoreProductInfo) {
        super.onPayOrderSuccess(orderInfo, appStoreProductInfo);
        // Expects a non-null appStoreProductInfo; it is logged only after the base class has
        // handled the order.
        Log.d(TAG, "beginPay : " + appStoreProductInfo.toString());
    }

    @Override
    public void pay(String msg) {

    }

    /**
     * Expects JSON with a user_id field, e.g. {"user_id":"42"}; that id becomes AppLog's unique
     * user id, then any missing ad permissions are requested. A parse error or missing key is
     * printed and skips both steps.
     */
    public void setUserId(String json) {
        try {
            if (GDMsgService.isDebug) {
                Log.d(TAG, "\u6536\u5230\u6e38\u620f\u8bbe\u7f6e\u7528\u6237id json = " + json);
            }
            JSONObject jsonObject = new JSONObject(json);
            String userId = jsonObject.getString("user_id");
            AppLog.setUserUniqueID(userId);
            List<String> needRequestPermissions = AdPermissionHelper.getAdNeedRequestPermissions(mContext);
            // Nothing is requested when every permission is already granted.
            if (!needRequestPermissions.isEmpty()) {
                String[] permissions = new String[needRequestPermissions.size()];
                for (int i = 0; i < needRequestPermissions.size(); i++) {
                    permissions[i] = needRequestPermissions.get(i);
                }
                // Below M no request is made, since permissions are granted at install there; on M
                // and above mActivity must already be set by activity_onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mActivity.requestPermissions(permissions, CODE_REQ_AD_PERMISSION);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Expects event_name and an optional event_json whose text is parsed again as a JSON object,
     * e.g. event_name level_up with event_json holding {"level":3}; without event_json the event
     * is sent with no parameters.
     */
    public void trackEvent(String json) {
        try {
            if (GDMsgService.isDebug) {
                Log.d(TAG, "\u6536\u5230\u6e38\u620f\u4e0a\u62a5\u4e8b\u4ef6 json = " + json);
            }
            JSONObject event = new JSONObject(json);
            String eventName = event.getString("event_name");
            String eventJson = null;
            if (event.has("event_json")) {
                eventJson = event.getString("event_json");
            }
            // An event_json that is not a JSON object makes the second parse throw, and the whole
            // event is dropped with a printed stack trace.
            if (eventJson == null) {
                AppLog.onEventV3(eventName);
            } else {
                if (GDMsgService.isDebug) {
                    Log.d(TAG, "reportEvent event_json = " + eventJson);
                }
                AppLog.onEventV3(eventName, new JSONObject(eventJson));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until application_onCreate has run.
     */
    public static String getApplogAppid() {
        return mApplogAppid;
    }

    public static String getApplogChannel() {
        return mApplogChannel;
    }

    /**
     * Reads google_aid from AppLog's header values, with an empty string as the default when it is
     * absent.
     */
    public static String getGoogleaid() {
        return AppLog.getHeaderValue("google_aid", "", String.class);
    }

    /**
     * Returns the string stored under key in the app's manifest meta-data, or "" when the key is
     * missing or the lookup fails; a package with no meta-data has a null bundle, and the
     * resulting exception is caught.
     */
    public String getMetaStr(String key) {
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData.containsKey(key)) {
                    return applicationInfo.metaData.getString(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same lookup as getMetaStr, but it returns 0 on a missing key or failure, and a value stored
     * under another type also yields Bundle.getInt's default of 0.
     */
    public int getMetaInt(String key) {
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData.containsKey(key)) {
                    return applicationInfo.metaData.getInt(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
