/*
 * Static helpers that a Unity game calls to query the device and drive Android screens, all using
 * UnityPlayer.currentActivity as the shared context. Queries such as network type, Wi-Fi level,
 * battery level, storage writability and asset listing return their answer directly. Screen-shape
 * checks, the notification permission dialog and emulator detection answer later, either through a
 * passed OnGDToolCallback or by sending a JSON string with "function" and "status" keys to the
 * "Main" object in Unity. Static fields hold the pending emulator callback, the open notification
 * dialog, and the loading dialog with its timer, so only one of each is tracked at a time. Each
 * activity launch made in this class goes through the wrapper at the end, which skips a null
 * intent.
 */
package com.lanralor.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.lanralor.tool.fragment.GDRequestPermissionsFragment;
import com.safedk.android.utils.Logger;
import com.snail.antifake.IEmulatorCheck;
import com.snail.antifake.jni.EmulatorCheckService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GDToolUtils {

    public static final String TAG = "GOOD321_GDToolUtils";
    public static final int GAME_PERMISSION_REST_CODE = 1001;

    /**
     * UnitySendMessage targets the object "Main". Permission and gallery results go to
     * UNITY_RECEIVE_METHOD, while screen-shape results go to UNITY_TOOL_RECEIVE_METHOD, so Unity
     * must expose both methods on that object.
     */
    private static final String UNITY_RECEIVE_OBJ = "Main";
    private static final String UNITY_RECEIVE_METHOD = "GoodSDKtoGameMessage";
    private static final String UNITY_TOOL_RECEIVE_METHOD = "UnityTooltoGameMessage";

    /**
     * Plain codes that getNetworkState returns when no carrier-tagged code applies. NET_NONE (0)
     * covers both no connection and a non-Wi-Fi, non-mobile network.
     */
    private static final int NET_UNKNOWN = -1;
    private static final int NET_NONE = 0;
    private static final int NET_WIFI = 1;
    private static final int NET_2G = 2;
    private static final int NET_3G = 3;
    private static final int NET_4G = 4;
    private static final int NET_5G = 5;

    /**
     * Carrier-tagged codes. The thousands digit tells the three groups apart, and the last digit
     * steps 1 to 4 for 2G, 3G, 4G and 5G. For example, 2001 is the 2G code of the second group.
     */
    private static final int CUCC_NET_2G = 1001;
    private static final int CUCC_NET_3G = 1002;
    private static final int CUCC_NET_4G = 1003;
    private static final int CUCC_NET_5G = 1004;

    private static final int CMCC_NET_2G = 2001;
    private static final int CMCC_NET_3G = 2002;
    private static final int CMCC_NET_4G = 2003;
    private static final int CMCC_NET_5G = 2004;

    private static final int CTCC_NET_2G = 3001;
    private static final int CTCC_NET_3G = 3002;
    private static final int CTCC_NET_4G = 3003;
    private static final int CTCC_NET_5G = 3004;

    /**
     * Set by isEmulator and read when the service connects. A later isEmulator call replaces it
     * before an earlier result arrives, so only the latest callback is answered.
     */
    private static OnGDToolCallback _isEmulatorCallback;
    /**
     * Built lazily on the first getBatteryLevel call and reused by every later call.
     */
    private static IntentFilter batteryFilter;


    /**
     * Reports the active network as one code. It returns 0 when there is no manager, no active
     * network, or the network is neither available nor connecting. Wi-Fi gives 1, and mobile
     * subtypes go through the switch. Any other network type reaches the final NET_NONE. For
     * example, an EDGE connection returns 2001, which getNetworkStateName turns into "2G".
     */
    public static int getNetworkState() {

        // UnityPlayer.currentActivity must already be set; every helper here that reads it has the
        // same precondition.
        ConnectivityManager manager = (ConnectivityManager) UnityPlayer.currentActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager==null){
            return NET_NONE;
        }

        NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
        // isConnectedOrConnecting lets a network that is still connecting count as present rather
        // than as NET_NONE.
        if (activeNetInfo == null || !activeNetInfo.isAvailable()
                || !activeNetInfo.isConnectedOrConnecting()) {
            return NET_NONE;
        }
        int netType = activeNetInfo.getType();
        if (netType == ConnectivityManager.TYPE_WIFI) {
            return NET_WIFI;
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            // Some subtypes map to a carrier-tagged code and others to a plain generation code. No
            // case here yields a carrier 4G code or any 5G code, so LTE only ever gives NET_4G
            // (4).
            switch (activeNetInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return CUCC_NET_2G;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return CMCC_NET_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return CUCC_NET_3G;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return CTCC_NET_2G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return CTCC_NET_3G;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NET_2G;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NET_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NET_4G;
                // An unmatched subtype is still counted as 3G when its name is one of these three
                // standards, compared without regard to case. Any other name gives NET_UNKNOWN
                // (-1).
                default:
                    String subtypeName = activeNetInfo.getSubtypeName();
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                            || subtypeName.equalsIgnoreCase("WCDMA")
                            || subtypeName.equalsIgnoreCase("CDMA2000")) {
                        return NET_3G;
                    }
                    return NET_UNKNOWN;
            }
        }
        // Reached for a connected network that is neither Wi-Fi nor mobile, which is reported the
        // same as no network.
        return NET_NONE;
    }

    /**
     * Turns the numeric code into the label Unity shows. For example, HSDPA gives 1002, which
     * matches the 3G branch and returns "3G". NET_UNKNOWN (-1) from the default subtype branch
     * returns "UnKnown".
     */
    public static String getNetworkStateName() {
        String networkStatus = "NotReachable";
        // The carrier codes are named by their generation; the 5G values, which getNetworkState
        // never gives, fall through to "NotReachable", just as no connection does.
        int status = getNetworkState();
        if (status == NET_WIFI) {
            networkStatus = "WIFI";
        }else if(status == NET_2G || status == CUCC_NET_2G || status == CMCC_NET_2G || status == CTCC_NET_2G){
            networkStatus = "2G";
        } else if (status == NET_3G || status == CUCC_NET_3G || status == CMCC_NET_3G || status == CTCC_NET_3G) {
            networkStatus = "3G";
        } else if (status == NET_4G || status == CUCC_NET_4G || status == CMCC_NET_4G || status == CTCC_NET_4G) {
            networkStatus = "4G";
        } else if (status == NET_UNKNOWN) {
            networkStatus = "UnKnown";
        }
        return networkStatus;
    }

    /**
     * Returns a level from 0 to 100 from the connection's RSSI. A null BSSID, meaning no access
     * point is associated, also returns 0, so 0 covers both no Wi-Fi and the weakest signal.
     */
    @SuppressLint("MissingPermission")
    public static int getWifiSignalLevel() {

        // The Wi-Fi service is taken from the application context rather than from the activity
        // itself.
        WifiManager wifiManager=(WifiManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager == null){
            return 0;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if(wifiInfo.getBSSID() != null){
            //0-100 共101个等级
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
        }
        return 0;
    }

    /**
     * Returns 1 when the package manager finds the package and -1 otherwise. NameNotFoundException
     * is printed and then falls through to -1. The launch helpers below branch on this same value.
     */
    public static int isAppInstalled(String packageName){
        try {
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                //已安装
                return 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //未安装
        return -1;
    }

    /**
     * Opens the parsed URL with ACTION_VIEW, so whichever installed app handles the URL's scheme
     * receives it.
     */
    public static void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);
    }

    /**
     * The URL is opened only when packageName is installed. The intent is not tied to that
     * package, so any handler of the URL may open it. Returns the install status (1 or -1) whether
     * or not a launch happened.
     */
    public static int launchAppWithURL(String packageName,String url){
        int status = isAppInstalled(packageName);
        if(status == 1){

            // 存在
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);
        }
        return status;
    }

    /**
     * Launches the package's launcher activity when it is installed. getLaunchIntentForPackage
     * gives null for a package with no launcher entry, and the wrapper then skips the start.
     */
    public static int launchApp(String packageName) {
        int status = isAppInstalled(packageName);
        if(status == 1){

            // 存在

            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity,
                    UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(packageName));

        }
        return status;
    }

    /**
     * Opens the device's general settings screen. The permission dialog's OK button calls this
     * method.
     */
    public static void openSettings(){
        Intent intent =new Intent(Settings.ACTION_SETTINGS);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);
    }

    /**
     * Registering a null receiver does not subscribe to anything; it returns the last sticky
     * ACTION_BATTERY_CHANGED broadcast. The raw EXTRA_LEVEL is returned without dividing by
     * EXTRA_SCALE, and 0 is returned when no broadcast is available.
     */
    public static int getBatteryLevel() {
        if(batteryFilter == null){
            batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        }
        Intent batteryStatus = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(null, batteryFilter);

        if(batteryStatus != null){
            return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return 0;
    }

    public static String getMobileModel(){
        return Build.MODEL;
    }
    public static String getSystemVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the ANDROID_ID string from secure settings, read through the activity's content
     * resolver.
     */
    public static String getDeviceID() {
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    /**
     * Hands the current activity to NotchPhoneUtils, which does the actual window change.
     */
    public static void setFullScreen() {
        Log.d(TAG, "设置全面屏");
        NotchPhoneUtils.setFullScreen(UnityPlayer.currentActivity);
    }

    /**
     * The answer comes asynchronously through the listener. Unity receives
     * {"function":"hasRoundScreen","status":"1"} for a rounded screen and status "0" otherwise, on
     * UNITY_TOOL_RECEIVE_METHOD.
     */
    public static void hasRoundScreen(){

        NotchPhoneUtils.OnRoundScreenListener listener = new NotchPhoneUtils.OnRoundScreenListener() {
            @Override
            public void isHasRound(boolean isRound) {
                JSONObject objectInfo = new JSONObject();
                try {
                    Log.d("GOODSDK","是否有圆角屏结果："+isRound);
                    objectInfo.put("function",  "hasRoundScreen");
                    objectInfo.put("status",  isRound?"1":"0");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("GOODSDK","发送消息到unity："+objectInfo.toString());
                UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJ, UNITY_TOOL_RECEIVE_METHOD, objectInfo.toString());
            }
        };
        NotchPhoneUtils.hasRoundScreen(UnityPlayer.currentActivity, listener);
    }

    /**
     * Sends the hidden-display-area setting to Unity as function "IsHideDisplayArea" with status
     * "1" or "0". Note that the JSON function name differs from this method's name.
     */
    public static void GetSetIsHideDisplayArea(){
        NotchPhoneUtils.OnIsHideDisplayAreaListener listener = new NotchPhoneUtils.OnIsHideDisplayAreaListener() {
            @Override
            public void isHideDisplayArea(boolean isHide) {
                JSONObject objectInfo = new JSONObject();
                try {
                    Log.d(TAG,"系统是否设置隐藏显示区域："+isHide);
                    objectInfo.put("function",  "IsHideDisplayArea");
                    objectInfo.put("status",  isHide?"1":"0");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG,"发送消息到unity："+objectInfo.toString());
                UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJ, UNITY_TOOL_RECEIVE_METHOD,objectInfo.toString());
            }
        };
        NotchPhoneUtils.IsHideDisplayArea(UnityPlayer.currentActivity, listener);
    }

    /**
     * Builds the same JSON as the overload above, but hands it to callback instead of Unity. With
     * a null callback the result is only logged.
     */
    public static void GetSetIsHideDisplayArea(OnGDToolCallback callback){
        NotchPhoneUtils.OnIsHideDisplayAreaListener listener = new NotchPhoneUtils.OnIsHideDisplayAreaListener() {
            @Override
            public void isHideDisplayArea(boolean isHide) {
                JSONObject objectInfo = new JSONObject();
                try {
                    Log.d(TAG,"系统是否设置隐藏显示区域："+isHide);
                    objectInfo.put("function",  "IsHideDisplayArea");
                    objectInfo.put("status",  isHide?"1":"0");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG,"发送消息到unity："+objectInfo.toString());
                if(callback != null){
                    callback.onCallback(objectInfo.toString());
                }
            }
        };
        NotchPhoneUtils.IsHideDisplayArea(UnityPlayer.currentActivity, listener);
    }

    /**
     * Sends {"function":"hasNotch","status":"1"} or status "0" to Unity once NotchPhoneUtils
     * reports whether the screen has a cutout.
     */
    public static void hasNotch(){

        NotchPhoneUtils.OnCutoutListener listener = new NotchPhoneUtils.OnCutoutListener(){
            @Override
            public void isHasCutout(boolean isCutout) {
                JSONObject objectInfo = new JSONObject();
                try {
                    Log.d(TAG,"是否有刘海屏结果："+isCutout);
                    objectInfo.put("function",  "hasNotch");
                    objectInfo.put("status",  isCutout?"1":"0");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG,"发送消息到unity："+objectInfo.toString());
                UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJ, UNITY_TOOL_RECEIVE_METHOD, objectInfo.toString());
            }
        };
        NotchPhoneUtils.hasNotch(UnityPlayer.currentActivity, listener);
    }

    /**
     * Callback form of hasNotch with the same JSON payload. Nothing is delivered when callback is
     * null.
     */
    public static void hasNotch(OnGDToolCallback callback){
        NotchPhoneUtils.OnCutoutListener listener = new NotchPhoneUtils.OnCutoutListener(){
            @Override
            public void isHasCutout(boolean isCutout) {
                JSONObject objectInfo = new JSONObject();
                try {
                    Log.d(TAG,"是否刘海屏结果："+isCutout);
                    objectInfo.put("function",  "hasNotch");
                    objectInfo.put("status",  isCutout?"1":"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(callback != null){
                    callback.onCallback(objectInfo.toString());
                }
            }
        };
        NotchPhoneUtils.hasNotch(UnityPlayer.currentActivity, listener);
    }

    /**
     * Returns height divided by width in pixels for the current orientation. For example, 2340 by
     * 1080 in portrait gives about 2.167, and the same screen in landscape gives about 0.46.
     */
    public static float getRate(){

        DisplayMetrics metric = UnityPlayer.currentActivity.getApplicationContext().getResources().getDisplayMetrics();
        float width = metric.widthPixels;     //屏幕实际宽度，单位为px
        float height = metric.heightPixels;  //屏幕实际高度，单位为px
        return height/width;
    }

    /**
     * Height in pixels from the application context's display metrics, logged before it is
     * returned.
     */
    private static float getScreenHeight(){
        DisplayMetrics metric = UnityPlayer.currentActivity.getApplicationContext().getResources().getDisplayMetrics();
        float height = metric.heightPixels;  //屏幕实际高度，单位为px
        Log.d("GOODSDK","屏幕高度："+height);

        return height;
    }
    /**
     * Width in pixels. The notch helpers divide the cutout height by this value to get their
     * ratio.
     */
    private static float getScreenWidth(){
        DisplayMetrics metric = UnityPlayer.currentActivity.getApplicationContext().getResources().getDisplayMetrics();
        float width = metric.widthPixels;     //屏幕实际宽度，单位为px
        Log.d("GOODSDK","屏幕宽度："+width);

        return width;
    }

    /**
     * Reports cutout height as a fraction of screen width through callback. If isHasCutout reports
     * false, status "0" is sent. A true report sends nothing by itself, and the ratio comes only
     * from onCutout. For example, an 80 px cutout on a 1080 px wide screen gives a status of about
     * 0.074 as a string.
     */
    public static void getNotchScale(OnGDToolCallback callback){
        NotchPhoneUtils.OnCutoutDetailListener listener = new NotchPhoneUtils.OnCutoutDetailListener() {
            @Override
            public void isHasCutout(boolean isCutout) {
                Log.d("GOODSDK", "getscale是否有刘海屏结果：" + isCutout);
                if(!isCutout){
                    JSONObject objectInfo = new JSONObject();
                    try {

                        objectInfo.put("function", "getScale");
                        objectInfo.put("status", "0");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onCallback(objectInfo.toString());
                    }
                }
            }

            @Override
            public void onCutout(float height) {

                JSONObject objectInfo = new JSONObject();
                try {

                    objectInfo.put("function",  "getScale");
                    // The ratio is float division. If getScreenWidth returned 0, the result would
                    // be infinity or NaN rather than an exception.
                    objectInfo.put("status",  String.valueOf(height /getScreenWidth()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(callback != null){
                    callback.onCallback(objectInfo.toString());
                }

            }
        };

        NotchPhoneUtils.getNotchScreenHeight(UnityPlayer.currentActivity, listener);

    }

    /**
     * Same logic as getNotchScale, but the JSON, still tagged "getScale", goes to Unity's
     * UNITY_TOOL_RECEIVE_METHOD instead of a callback.
     */
    public static void getScale(){
        NotchPhoneUtils.OnCutoutDetailListener listener = new NotchPhoneUtils.OnCutoutDetailListener() {
            @Override
            public void isHasCutout(boolean isCutout) {
                Log.d("GOODSDK", "getscale是否有刘海屏结果：" + isCutout);
                if(!isCutout){
                    JSONObject objectInfo = new JSONObject();
                    try {

                        objectInfo.put("function", "getScale");
                        objectInfo.put("status", "0");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("GOODSDK", "发送消息到unity：" + objectInfo.toString());
                    UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJ, UNITY_TOOL_RECEIVE_METHOD, objectInfo.toString());
                }
            }

            @Override
            public void onCutout(float height) {
                Log.d("GOODSDK", "刘海屏高度宽度：" + height);

                JSONObject objectInfo = new JSONObject();
                try {

                    objectInfo.put("function",  "getScale");
                    objectInfo.put("status",  String.valueOf(height /getScreenWidth()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("GOODSDK","发送消息到unity："+objectInfo.toString());

                UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJ, UNITY_TOOL_RECEIVE_METHOD, objectInfo.toString());
            }
        };

        NotchPhoneUtils.getNotchScreenHeight(UnityPlayer.currentActivity, listener);

    }
    /**
     * Holds the notification dialog while it is shown, so requestNotificationAuthorization cannot
     * stack a second one. It is reset to null on dismiss.
     */
    private static PermissionDialog dialog = null;

    /**
     * Shows a non-cancelable dialog asking the user to enable notifications. The OK button opens
     * settings and sends nothing to Unity. The cancel button sends status "false" for
     * requestNotificationAuthorization on UNITY_RECEIVE_METHOD. A call made while a dialog is
     * already held returns at once.
     */
    public static void requestNotificationAuthorization() {
        if(dialog != null)return;

        dialog = PermissionDialog.newInstance();
        dialog.setTitle("权限不足");
        dialog.setCancelable(false);
        dialog.setMsg("请在手机的权限设置页面打开通知权限");
        // Clearing the static field on dismiss lets a later call show the dialog again. Without
        // this, every later request would return at the null check.
        dialog.dismissListener = new PermissionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                dialog = null;
            }
        };
        dialog.cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject objectInfo = new JSONObject();
                try {

                    objectInfo.put("function",  "requestNotificationAuthorization");
                    objectInfo.put("status",  "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJ, UNITY_RECEIVE_METHOD, objectInfo.toString());
            }
        };
        // The fragment is shown through the activity's framework FragmentManager under the tag
        // "PermissionDialog".
        dialog.show(UnityPlayer.currentActivity.getFragmentManager(), "PermissionDialog");
    }


    /**
     * A two-button alert whose title, message and listeners live in plain fields set by the caller
     * before show. The arguments Bundle stays empty. OK always opens settings, and the cancel
     * button defers to cancelListener.
     */
    public static class PermissionDialog extends DialogFragment {
        private String title = "提示";
        private String msg = "权限不足，请到手机设置里开启相应权限。" ;

        /**
         * A null title is ignored, so the default title is kept.
         */
        public void setTitle(String title) {
            if(title == null)return;
            this.title = title;
        }

        /**
         * A null message is ignored, so the default message is kept.
         */
        public void setMsg(String msg) {
            if(msg == null)return;
            this.msg = msg;
        }

        public static PermissionDialog newInstance() {
            Bundle args = new Bundle();
            PermissionDialog frag = new PermissionDialog();
            frag.setArguments(args);
            return frag;
        }

        interface DismissListener{
            public void onDismiss();
        }

        public DismissListener dismissListener = null;

        public DialogInterface.OnClickListener cancelListener = null;

        /**
         * Runs whenever the dialog closes, including after either button, because AlertDialog
         * dismisses itself on a button press. super runs first, then the optional listener.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            if(dismissListener != null) {
                dismissListener.onDismiss();
            }
        }

        /**
         * The builder uses UnityPlayer.currentActivity rather than the fragment's own activity.
         * Fragment-level setCancelable(false) is what blocks back and outside touches.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
            dialogBuilder.setTitle(title)
                    .setMessage(msg);


            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openSettings();

                }
            });

            // Without a cancelListener, the cancel button only closes the dialog and reports
            // nothing.
            dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(cancelListener != null) {
                        cancelListener.onClick(dialog, which);
                    }
                }
            });
            return dialogBuilder.create();
        }

    }

    /**
     * A storage variant of the permission dialog. Unlike the notification one, it is not tracked
     * in a static field, so repeated calls can stack dialogs. Cancel sends saveImageToGallery with
     * cause PERMISSION_DENIED and status "false".
     */
    private static void StoragePermissionAlert() {
        PermissionDialog dialog = PermissionDialog.newInstance();
        dialog.setTitle("权限不足");
        dialog.setCancelable(false);
        dialog.setMsg("请在手机的权限设置页面打开存储权限");
        dialog.dismissListener = new PermissionDialog.DismissListener() {
            @Override
            public void onDismiss() {
            }
        };
        dialog.cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject objectInfo = new JSONObject();
                try {
                    objectInfo.put("function",  "saveImageToGallery");
                    objectInfo.put("cause",  "PERMISSION_DENIED");
                    objectInfo.put("status",  "false");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJ, UNITY_RECEIVE_METHOD, objectInfo.toString());
            }
        };
        dialog.show(UnityPlayer.currentActivity.getFragmentManager(), "PermissionDialog");
    }

    /**
     * Probes write access by creating and then deleting the file good_tmp at the external storage
     * root. It returns 1 only when every step succeeds. A leftover file from an earlier run is
     * deleted first, and any exception returns 0.
     */
    public static int checkStoragePermission() {

        try {
            File file = Environment.getExternalStorageDirectory();
            if (file == null) {
                return 0;
            }
            String path = file.getAbsolutePath() + File.separator + "good_tmp";
            File tmpFile = new File(path);
            if (tmpFile.exists()) {
                boolean b = tmpFile.delete();
                if (!b)
                    return 0;
            }
            // Once the delete above succeeds, the file is normally gone, so this branch runs and
            // performs the real write test.
            if (!tmpFile.exists()) {
                try {
                    boolean b = tmpFile.createNewFile();

                    if (b) {
                        b = tmpFile.delete();

                        if (!b) return 0;
                    } else {
                        return 0;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return 0;
                }
            }
            return 1;
        } catch (Exception e1) {
            e1.printStackTrace();
            return 0;
        }
    }

    /**
     * Same create-then-delete probe as checkStoragePermission, but inside the app's OBB directory.
     * mkdir's result is ignored; if the directory is still missing, createNewFile throws and the
     * catch returns 0.
     */
    public static int checkObbDirRW() {
        try{
            String path = UnityPlayer.currentActivity.getObbDir().getAbsolutePath() + File.separator + "good_tmp";
            File dirFile = new File(UnityPlayer.currentActivity.getObbDir().getAbsolutePath());
            if(!dirFile.exists()){
                dirFile.mkdir();
            }
            File tmpFile = new File(path);
            if (tmpFile.exists()) {
                boolean b = tmpFile.delete();
                if(!b)
                    return 0;
            }
            if (!tmpFile.exists()) {
                boolean b = tmpFile.createNewFile();
                if (b) {
                    b = tmpFile.delete();
                    if(!b)return 0;
                } else {
                    return 0;
                }
            }
            return 1;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Passes the bytes and name straight to GDPictureUtils and returns its result unchanged.
     */
    public static int saveImageToGallery(byte[] data, String fileName){
        return GDPictureUtils.saveImageToGallery(data, fileName);
    }

    // 读取文件内容
    public static byte[] LoadFromAssets(String filePath) {
        // The buffer is sized from available() and filled with a single read. Any exception, such
        // as a missing asset, is logged and returns null.
        try {
            AssetManager assetManager = UnityPlayer.currentActivity.getResources().getAssets();
            InputStream is = assetManager.open(filePath);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (Exception ex) {
            Log.e("LoadFromAssets error:", ex.getMessage());
            return null;
        }
    }
    // 文件路径检查
    public static boolean FileExists(String folder, String filePath) {
        try {
            String[] list = UnityPlayer.currentActivity.getAssets().list(folder);
            for (int i = 0; i < list.length; i++) {
                if (list[i].equals(filePath.trim())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e("FileExists error:", ex.getMessage());
            return false;
        }
        System.out.println(filePath + "文件不存在" + "folder = " + folder);
        return false;
    }
    // 返回文件列表
    public static String[] GetFileList(String folder){
        try {
            return UnityPlayer.currentActivity.getAssets().list(folder);
        } catch (Exception ex) {
            Log.e("FileExists error:", ex.getMessage());
            return null;
        }
    }
    // 复制文件
    public static void CopyAssetFilesToSDCard(String destPath, String sourcePath) {
        try {
            if (sourcePath.contains(".")) {
                //是一个文件
                String newFileName = sourcePath.substring(
                        sourcePath.lastIndexOf("/") + 1, sourcePath.length());
                copyAssetFile(sourcePath, new File(destPath + newFileName));
            } else {
                //是一个文件夹
                String[] filePaths = UnityPlayer.currentActivity.getAssets().list(sourcePath);
                for (String filePath : filePaths) {
                    copyAssetFile(sourcePath + "/" + filePath, new File(destPath + filePath));
                }
            }

        } catch (Exception ex) {
            Log.e("FileExists error:", ex.getMessage());
        }
    }
    // 复制一个资源文件，需要时先建好目录
    private static void copyAssetFile(String assetPath, File file) throws IOException {
        // Missing parent directories are created first, so a nested destPath works.
        if (!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        // Try-with-resources closes both streams even when a read or write throws. The loop keeps
        // copying until read returns 0 or less.
        try (InputStream myInput = UnityPlayer.currentActivity.getAssets().open(assetPath);
             OutputStream myOutput = new FileOutputStream(file)) {
            byte[] buffer = new byte[myInput.available()];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
        }
    }
    // 复制到剪切板
    public static void setTextToClipboard(final String content) {

        ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        //第一个参数是label，用于显示名字！第二个参数是要复制的文本。
        ClipData clip = ClipData.newPlainText(null, content);
        //调用剪贴板所有类的setPrimaryClip方法。
        clipboard.setPrimaryClip(clip);

    }
    // 读取剪切板内容
    public static String getTextFromClipboard() {

        ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null) return "";
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) return "";
        CharSequence text = item.getText();
        if (text == null) return "";
        return text.toString();

    }

    // 模拟器检测服务连接，检测完成后解绑
    private static final ServiceConnection isEmulatorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {

            // asInterface wraps the bound binder. Status "1" means the service reported an
            // emulator and "0" means it did not. The JSON goes to the stored callback, not to
            // Unity.
            IEmulatorCheck emulatorCheck = IEmulatorCheck.Stub
                    .asInterface(service);
            if (emulatorCheck != null) {
                try {
                    String status = "0";
                    if (emulatorCheck.isEmulator()) {
                        status = "1";
                    }

                    JSONObject objectInfo = new JSONObject();
                    try {
                        objectInfo.put("function", "isEmulator");
                        objectInfo.put("status", status);

                        if(_isEmulatorCallback != null){
                            _isEmulatorCallback.onCallback(objectInfo.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (RemoteException e) {
                    JSONObject objectInfo = new JSONObject();
                    try {
                        objectInfo.put("function", "isEmulator");
                        objectInfo.put("status", "-1");

                        if(_isEmulatorCallback != null){
                            _isEmulatorCallback.onCallback(objectInfo.toString());
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                    Log.e("GDTool isEmulator:","模拟器检测失败");
                } finally {
                    Log.e("hjc",
                            "UnityPlayer.currentActivity.unbindService");
                    // Running in finally means the binding ends after both a result and a
                    // RemoteException.
                    UnityPlayer.currentActivity.unbindService(this);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }


    };
    /**
     * Stores callback, then binds the check service with BIND_AUTO_CREATE. The result arrives
     * later through the connection's onServiceConnected, not as a return value.
     */
    public static void isEmulator(OnGDToolCallback callback) {

        _isEmulatorCallback = callback;
        Intent intent = new Intent(UnityPlayer.currentActivity, EmulatorCheckService.class);
        UnityPlayer.currentActivity.bindService(intent, isEmulatorServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void ReviewOnGooglePlay() {
        AppReviewHelper.reviewAppOnGooglePlay(UnityPlayer.currentActivity);
    }

    /**
     * On Lollipop and later, the in-app review flow is tried. Older versions go to the store page,
     * the same as ReviewOnGooglePlay.
     */
    public static void Review(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppReviewHelper.displayInAppReview(UnityPlayer.currentActivity);
        } else {
            AppReviewHelper.reviewAppOnGooglePlay(UnityPlayer.currentActivity);
        }
    }

    /**
     * Before Android 6.0 permissions are granted at install, so true is returned. From 6.0 on, the
     * package manager's grant state for this app's own package is checked.
     */
    public static boolean checkPermission(String permission) {
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (UnityPlayer.currentActivity.getPackageManager().checkPermission(
                    permission, UnityPlayer.currentActivity.getPackageName())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Only ORIENTATION_PORTRAIT counts, so landscape or an undefined orientation returns false.
     */
    public static boolean isScreenOriatationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The callback is stored in GDRequestPermissionsFragment's static field before anything else,
     * because both paths report through it. Before Android 6.0 it is answered at once with granted
     * true and an empty string. From 6.0 on, a fragment built for the permission is added without
     * a container and does the request. A null permission returns without calling callback.
     */
    public static void requestPermission(String permission,OnGDToolCallback callback){
        if(permission == null)return;

        try {
            GDRequestPermissionsFragment.mRequestPermissionCallBack = callback;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                GDRequestPermissionsFragment.RequestPermissionCallBackToUnity(true, "");
                return;
            }

            Fragment fragment = GDRequestPermissionsFragment.newInstance(permission);
            FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(0, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Both fields are changed only inside runOnUiThread blocks. The timer thread reaches them only
     * through hideLoading, which posts back to the UI thread.
     */
    private static Dialog _loadingDialog = null;
    private static Timer _loadingTimer = null;

    /**
     * interval is in seconds. For example, 3 schedules an automatic hideLoading after 3000 ms, and
     * 0 or less keeps the dialog until hideLoading is called. Nothing happens when there is no
     * activity or it is finishing.
     */
    public static void showLoading(final int interval) {
        final Activity context = UnityPlayer.currentActivity;
        if(context == null )
            return;
        if(context.isFinishing())return;
        context.runOnUiThread(new Runnable(){

            @Override
            public void run(){
                // Called from the UI thread, runOnUiThread runs its block at once. Any old dialog
                // and timer are therefore cleared before the new dialog is built, and the old
                // timer cannot close the new dialog.
                hideLoading();
                // The layout and style are found by name at runtime in the app's package.
                // getIdentifier returns 0 when a name is missing.
                int id  = context.getResources().getIdentifier("gdtool_loading", "layout", context.getPackageName());
                int style  = context.getResources().getIdentifier("gdtool_LoadingDialog", "style", context.getPackageName());
                _loadingDialog =  new Dialog(context, style);

                _loadingDialog.setContentView(id);
                _loadingDialog.setCancelable(false);
                _loadingDialog.show();

                if(interval > 0){
                    _loadingTimer = new Timer();
                    _loadingTimer.schedule( new TimerTask(){
                        public void run() {
                            hideLoading();
                        }
                    }, interval * 1000);
                }

            }
        });
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. Cancelling the
     * timer stops a pending auto-hide. A finishing activity returns early and leaves both fields
     * set.
     */
    public static void hideLoading() {
        final Activity context = UnityPlayer.currentActivity;
        if(context == null ) {
            return;
        }
        if(context.isFinishing())return;
        context.runOnUiThread(new Runnable() {

            @Override
            public void run(){
                if(_loadingDialog != null){
                    _loadingDialog.dismiss();
                    _loadingDialog = null;
                }

                if(_loadingTimer != null){
                    _loadingTimer.cancel();
                    _loadingTimer= null;
                }
            }
        });
    }

    /**
     * Shows a short toast on the given context rather than on the Unity activity.
     */
    public static void showToast(final Context context, final String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends subject and text with ACTION_SEND and type text/plain. No chooser is added, so the
     * system decides how the target app is picked.
     */
    public static void shareText(String title,String content){
        if(UnityPlayer.currentActivity == null)
            return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");

        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);

    }

    public static void shareImage(String imgBase64,String title, String content){
        Log.d(TAG,"imageBase64:"+imgBase64);
        if(UnityPlayer.currentActivity == null || TextUtils.isEmpty(imgBase64))
            return;

        try {
            byte[] buffer = Base64.decode(imgBase64, Base64.DEFAULT);
            Bitmap bitmap =  BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

            Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(),bitmap, null, null));

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putExtra(Intent.EXTRA_STREAM, uri);// uri 是一个图片的Uri
            intent.setType("image/*");

            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);
        }catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * Always returns 1.
     */
    public static int getOperatingSystem(){
        return 1;
    }

    // 启动Activity前记录调用，intent 为空时直接忽略
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // launchApp relies on this check: a package without a launcher activity gives a null
        // intent, and the call ends here instead of reaching startActivity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
