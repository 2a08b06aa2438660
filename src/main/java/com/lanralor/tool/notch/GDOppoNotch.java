/*
 * Detects a notch for one vendor from a package-manager system feature, and falls back to
 * GDAndroidPNotch on API 28 and up when the feature is absent. The height and hidden-area queries
 * give fixed answers.
 */
package com.lanralor.tool.notch;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.lanralor.tool.NotchPhoneUtils;
import com.lanralor.tool.notch.notchInterface.GDINotch;

public class GDOppoNotch implements GDINotch {

    @Override
    public void hasNotch(Activity activity, final NotchPhoneUtils.OnCutoutListener listener) {
        // hasSystemFeature is false when the feature is not declared, which sends API 28+ devices
        // to the platform check below.
        boolean ret = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !ret) {
            GDAndroidPNotch androidPNotch = new GDAndroidPNotch();
            androidPNotch.hasNotch(activity, listener);
        } else {
            listener.isHasCutout(ret);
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
        // A fixed height, the same for every device and orientation.
        listener.onCutout(80);
    }

    @Override
    public boolean isHideDisplayArea(Activity activity, NotchPhoneUtils.OnIsHideDisplayAreaListener onIsHideDisplayAreaListener) {
        // No hidden-area check exists here: the result is always false and the listener is not
        // called.
        Log.d("GOOD321_GDToolUtils", "其他品牌未提供接口暂时无法判断");
        return false;
    }
}
