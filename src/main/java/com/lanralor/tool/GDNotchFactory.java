/*
 * Picks the notch handler for the running device. A lazily created shared factory tests the
 * lowercased manufacturer or brand strings in a fixed order and builds a new handler on each call.
 */
package com.lanralor.tool;

import android.os.Build;

import com.lanralor.tool.notch.GDAndroidPNotch;
import com.lanralor.tool.notch.GDHuaweiNotch;
import com.lanralor.tool.notch.GDOppoNotch;
import com.lanralor.tool.notch.GDOtherNotch;
import com.lanralor.tool.notch.GDVivoNotch;
import com.lanralor.tool.notch.GDXiaomiNotch;
import com.lanralor.tool.notch.notchInterface.GDINotch;

public class GDNotchFactory {
    private static GDNotchFactory mInstance = null;

    public static GDNotchFactory getInstance() {
        if (mInstance == null) {
            mInstance = new GDNotchFactory();
        }
        return mInstance;
    }

    public GDINotch getBrandNotch() {
        // Brands are checked in the order Xiaomi, Huawei, Oppo, Vivo. Only a device matching none
        // of them falls through to the API level test, so a Xiaomi phone on Android P still gets
        // the Xiaomi handler.
        return isXiaomi() ? new GDXiaomiNotch() : isHuawei() ? new GDHuaweiNotch() : isOppo() ? new GDOppoNotch() : isVivo() ? new GDVivoNotch() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new GDAndroidPNotch() : new GDOtherNotch();
    }

    private boolean isXiaomi() {
        // Xiaomi is matched on MANUFACTURER, while the other brands are matched on BRAND.
        return Build.MANUFACTURER.toLowerCase().contains("xiaomi");
    }

    private boolean isVivo() {
        // Either substring counts, so a brand string containing bbk also selects the Vivo handler.
        return Build.BRAND.toLowerCase().contains("vivo")||Build.BRAND.toLowerCase().contains("bbk");
    }

    private boolean isOppo() {
        return Build.BRAND.toLowerCase().contains("oppo");
    }

    public boolean isHuawei() {
        return Build.BRAND.toLowerCase().contains("huawei") || Build.BRAND.toLowerCase().contains("honor");
    }
}
