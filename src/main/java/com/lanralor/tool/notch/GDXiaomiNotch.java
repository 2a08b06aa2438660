/*
 * Detects a notch from a read-only system property, falling back to GDAndroidPNotch on API 28 and
 * up when the property is not 1. hasRound reuses hasNotch, the height is the status bar height,
 * and a global setting tells whether the display area is hidden.
 */
package com.lanralor.tool.notch;

import android.app.Activity;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.lanralor.tool.NotchPhoneUtils;
import com.lanralor.tool.notch.notchInterface.GDINotch;

public class GDXiaomiNotch implements GDINotch {
    @Override
    public void hasNotch(Activity activity, final NotchPhoneUtils.OnCutoutListener listener) {
        boolean isNotch = false;
        // A missing property reads as 0, so only an explicit 1 counts as a notch.
        int result = SystemProperties.getInt("ro.miui.notch", 0);
        if (result == 1) {
            isNotch = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isNotch) {
            GDAndroidPNotch androidPNotch = new GDAndroidPNotch();
            androidPNotch.hasNotch(activity, listener);
        } else {
            listener.isHasCutout(isNotch);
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

    /**
     * 小米默认使用状态栏高度
     */
    @Override
    public void getNotchHeight(Activity activity, NotchPhoneUtils.OnCutoutDetailListener listener) {
        listener.onCutout(NotchPhoneUtils.getStatusBarHeight(activity));
    }

    @Override
    public boolean isHideDisplayArea(Activity activity, NotchPhoneUtils.OnIsHideDisplayAreaListener onIsHideDisplayAreaListener) {
        boolean ret = false;
        // Settings.Global exists only from API 17, so older devices always get false. A missing
        // force_black setting reads as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            if (Settings.Global.getInt(activity.getContentResolver(),
                    "force_black", 0) == 1) {
                ret = true;
            }
        Log.d("GOOD321_GDToolUtils", "小米获取系统是否隐藏显示区域:" + ret);
        // The answer is returned synchronously, and the listener argument is not called.
        return ret;
    }
}
