/*
 * Calls a vendor feature class, loaded by name through reflection, passing a flag to its static
 * isFeatureSupport(int). VIVO_NOTCH is used for notch detection and VIVO_ROUND for the
 * round-screen query. Reflection failures are logged and treated as unsupported. hasRound does its
 * own lookup instead of reusing hasNotch, and it has no platform fallback. The height query
 * returns a fixed value.
 */
package com.lanralor.tool.notch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.lanralor.tool.NotchPhoneUtils;
import com.lanralor.tool.notch.notchInterface.GDINotch;

import java.lang.reflect.Method;

public class GDVivoNotch implements GDINotch {

    /**
     * These flags are passed as the int argument of isFeatureSupport, VIVO_NOTCH by hasNotch and
     * VIVO_ROUND by hasRound.
     */
    private static final int VIVO_NOTCH = 0x00000020;
    private static final int VIVO_ROUND = 0x00000008;

    @Override
    public void hasNotch(Activity activity, final NotchPhoneUtils.OnCutoutListener listener) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            @SuppressLint("PrivateApi") Class<?> ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // A static method ignores the Class receiver. The result is unboxed to boolean.
            ret = (boolean) get.invoke(ftFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtVivo Exception");
        } finally {
            // A false result on API 28+, whether returned or caused by a failed lookup, is
            // rechecked with the platform cutout API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !ret) {
                GDAndroidPNotch androidPNotch = new GDAndroidPNotch();
                androidPNotch.hasNotch(activity, listener);
            } else {
                listener.isHasCutout(ret);
            }
        }
    }

    @Override
    public void hasRound(Activity activity, NotchPhoneUtils.OnRoundScreenListener listener) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            @SuppressLint("PrivateApi") Class<?> ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(ftFeature, VIVO_ROUND);
        } catch (ClassNotFoundException e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("GOOD321_GDToolUtils", "hasNotchAtVivo Exception");
        } finally {
            // Reports exactly once, with false on any failure, on every API level.
            listener.isHasRound(ret);
        }
    }

    @Override
    public void getNotchHeight(Activity activity, NotchPhoneUtils.OnCutoutDetailListener listener) {
        // A fixed height, the same for every device and orientation.
        listener.onCutout(32);
    }

    @Override
    public boolean isHideDisplayArea(Activity activity, NotchPhoneUtils.OnIsHideDisplayAreaListener onIsHideDisplayAreaListener) {
        // The result is always false and the listener is not called.
        Log.d("GOOD321_GDToolUtils", "其他品牌未提供接口暂时无法判断");
        return false;
    }
}
