/*
 * One brand's screen checks. Cutout presence, round screen and cutout height are reported through
 * NotchPhoneUtils listeners, while isHideDisplayArea also returns its answer directly.
 */
package com.lanralor.tool.notch.notchInterface;

import android.app.Activity;

import com.lanralor.tool.NotchPhoneUtils;

/**
 * A brand's notch and screen checks; GDNotchFactory picks one.
 */
public interface GDINotch {

    void hasNotch(Activity activity, NotchPhoneUtils.OnCutoutListener listener);

    void hasRound(Activity activity, NotchPhoneUtils.OnRoundScreenListener listener);

    void getNotchHeight(Activity activity, NotchPhoneUtils.OnCutoutDetailListener listener);

    boolean isHideDisplayArea(Activity activity, NotchPhoneUtils.OnIsHideDisplayAreaListener listener);
}
