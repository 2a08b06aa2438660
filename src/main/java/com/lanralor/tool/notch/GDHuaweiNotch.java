/*
 * Answers the notch queries for one vendor by calling the static methods hasNotchInScreen and
 * getNotchSize on a vendor utility class, which is loaded by name through reflection, and by
 * reading the display_notch_status secure setting. Reflection failures are logged, and the default
 * result is used. hasRound reuses hasNotch, so both share its fallback to GDAndroidPNotch on API
 * 28 and up.
 */
package com.lanralor.tool.notch;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lanralor.tool.NotchPhoneUtils;
import com.lanralor.tool.notch.notchInterface.GDINotch;

import java.lang.reflect.Method;

public class GDHuaweiNotch implements GDINotch {

    @Override
    public void hasNotch(Activity activity, final NotchPhoneUtils.OnCutoutListener listener) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class<?> hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The Class object is passed as the receiver, which a static method ignores. The
            // result is unboxed to boolean.
            ret = (boolean) get.invoke(hwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtHuawei Exception");
        } finally {
            // Runs after success or any caught exception. On API 28 and up, a false result is
            // rechecked with the platform cutout API, which answers asynchronously. Otherwise the
            // listener is called synchronously.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !ret) {//华为适配
                GDAndroidPNotch androidPNotch = new GDAndroidPNotch();
                androidPNotch.hasNotch(activity, listener);
            } else {
                listener.isHasCutout(ret);
            }
        }
    }

    @Override
    public void hasRound(Activity activity, final NotchPhoneUtils.OnRoundScreenListener listener) {
        hasNotch(activity, new NotchPhoneUtils.OnCutoutListener() {
            @Override
            public void isHasCutout(boolean hasCutout) {
                listener.isHasRound(hasCutout);
            }
        });
    }

    @Override
    public void getNotchHeight(Activity activity, NotchPhoneUtils.OnCutoutDetailListener listener) {
        // Defaults to {0, 0} so that index 1 still exists when reflection fails, giving a height
        // of 0.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = activity.getClassLoader();
            Class<?> hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(hwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("GOOD321_GDToolUtils", "getNotchSizeAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("GOOD321_GDToolUtils", "getNotchSizeAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("GOOD321_GDToolUtils", "getNotchSizeAtHuawei Exception");
        } finally {
            // Element 1 of the returned array is reported as the height.
            listener.onCutout(ret[1]);
        }
    }

    @Override
    public boolean isHideDisplayArea(Activity activity, NotchPhoneUtils.OnIsHideDisplayAreaListener onIsHideDisplayAreaListener) {
        // Only a setting value of 1 gives true. Any other value, a missing setting (default 0) or
        // an exception gives false. The listener argument is not called.
        boolean ret = false;
        try {
            int result = Settings.Secure.getInt(activity.getContentResolver(),
                    "display_notch_status",
                    0);
            Log.d("GOOD321_GDToolUtils", "华为获取系统是否隐藏显示区域:" + result);
            if (result == 1) {
                ret = true;
            }
        } catch (Exception e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtHuawei Exception:" + e);
        } finally {
            return ret;
        }
    }

}
