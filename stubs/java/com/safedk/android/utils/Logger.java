// Stand-in for SafeDK's Logger: the call traces SafeDK's instrumentation leaves go to logcat.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
