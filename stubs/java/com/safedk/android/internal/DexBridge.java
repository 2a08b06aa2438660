// Stand-in for SafeDK's DexBridge: no SDK is monitored here, so the hook does nothing.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
    }
}
