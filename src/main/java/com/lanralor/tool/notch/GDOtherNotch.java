/*
 * Handles devices with no vendor-specific check. A notch is found through a model list, or failing
 * that through the platform cutout API on API 28 and up. The status bar height is used as the
 * notch height, and the hidden-area query always answers false.
 */
package com.lanralor.tool.notch;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.lanralor.tool.NotchPhoneUtils;
import com.lanralor.tool.notch.notchInterface.GDINotch;

import java.util.Arrays;

public class GDOtherNotch implements GDINotch {

    @Override
    public void hasNotch(Activity activity, final NotchPhoneUtils.OnCutoutListener listener) {
        boolean hasNotchInScreen = false;
        String model = Build.MODEL;
        Log.d("GOOD321_GDToolUtils", "其他品牌判断刘海,当前手机型号为：" + model);
        // Matching uses List.contains, so it is exact and case-sensitive. A null config yields
        // false.
        String[] models = NotchPhoneUtils.LoadNotchConfig(activity);
        if (models != null) {
            hasNotchInScreen = Arrays.asList(models).contains(model);
        }

        // Only a model miss on API 28+ goes to GDAndroidPNotch, which answers asynchronously. A
        // hit, or a miss below API 28, answers synchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !hasNotchInScreen) {
            GDAndroidPNotch androidPNotch = new GDAndroidPNotch();
            androidPNotch.hasNotch(activity, listener);
        } else {
            listener.isHasCutout(hasNotchInScreen);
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
     * 其他品牌默认使用状态栏高度
     */
    @Override
    public void getNotchHeight(final Activity activity, final NotchPhoneUtils.OnCutoutDetailListener listener) {
        listener.onCutout(NotchPhoneUtils.getStatusBarHeight(activity));
    }

    @Override
    public boolean isHideDisplayArea(Activity activity, NotchPhoneUtils.OnIsHideDisplayAreaListener onIsHideDisplayAreaListener) {
        // The listener is not called.
        Log.d("GOOD321_GDToolUtils", "其他品牌未提供接口暂时无法判断");
        return false;
    }
}
