/*
 * Application class that installs MultiDex as soon as the base context is attached, then on create
 * runs a SafeDK hook before a static wrapper. The wrapper calls the framework onCreate, publishes
 * the instance and initialises the plugin service and then the game service, in that order.
 */
package com.lanralor.plugin;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.lanralor.base.lib.GDGameService;
import com.lanralor.base.utils.GDPluginService;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class GDApplication extends Application {

    public static Application Instance;

    public static void safedk_GDApplication_onCreate_a07c5f74769f5f7149062e2c17a770f6(GDApplication application) {
        application.super$onCreate();
        Instance = application;
        GDPluginService.init(application);
        GDGameService.application_onCreate(application);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate runs, so classes in secondary dex files can be loaded
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/lanralor/plugin/GDApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_GDApplication_onCreate_a07c5f74769f5f7149062e2c17a770f6(this);
    }

    /**
     * Lets the static wrapper reach the framework onCreate, which a static method cannot call
     * through super.
     */
    private void super$onCreate() {
        super.onCreate();
    }
}
