// Stand-in for the anti-fake library's EmulatorCheckService: a bound service whose
// IEmulatorCheck answers from android.os.Build's fields (under Robolectric FINGERPRINT is
// "robolectric", so it answers true).
package com.snail.antifake.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.snail.antifake.IEmulatorCheck;

public class EmulatorCheckService extends Service {

    private final IEmulatorCheck.Stub binder = new IEmulatorCheck.Stub() {
        @Override
        public boolean isEmulator() {
            return checkBuild();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static boolean checkBuild() {
        String fingerprint = text(Build.FINGERPRINT);
        String model = text(Build.MODEL);
        String product = text(Build.PRODUCT);
        String hardware = text(Build.HARDWARE);
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || fingerprint.contains("robolectric")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || text(Build.MANUFACTURER).contains("Genymotion")
                || (text(Build.BRAND).startsWith("generic") && text(Build.DEVICE).startsWith("generic"))
                || product.equals("sdk")
                || product.equals("google_sdk")
                || product.equals("sdk_x86")
                || product.equals("vbox86p")
                || product.startsWith("sdk_gphone")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu")
                || hardware.contains("robolectric");
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
