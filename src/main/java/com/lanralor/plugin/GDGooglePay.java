/*
 * Adapts one lazily created GooglePayService to the plugin lifecycle interface and to static
 * login, logout, inventory and payment calls. Every lifecycle method and static entry goes through
 * getGPServiceInstance, so the service is built on first use and the same object serves both the
 * lifecycle callbacks and the static callers. Arguments, intents and callbacks are passed through
 * unchanged, and nothing is returned from the payment calls.
 */
package com.lanralor.plugin;

import android.content.Intent;

import com.lanralor.base.lib.IGDComponentLifeCircle;
import com.lanralor.googlepay.GooglePayService;

public class GDGooglePay implements IGDComponentLifeCircle {

    /**
     * Shared by all instances of this class and by the static methods; null until the first call
     * to getGPServiceInstance.
     */
    private static GooglePayService _instance;

    /**
     * Creates the service on the first call and returns that same object on every later call.
     */
    public static GooglePayService getGPServiceInstance() {
        if (_instance == null) {
            _instance = new GooglePayService();
        }
        return _instance;
    }

    @Override
    public void application_onCreate(Object[] o) {
        getGPServiceInstance().application_onCreate(o);
    }

    @Override
    public void activity_onCreate(Object[] o) {
        getGPServiceInstance().activity_onCreate(o);
    }

    @Override
    public void activity_onDestroy() {
        getGPServiceInstance().activity_onDestroy();
    }

    @Override
    public void activity_onPause() {
        getGPServiceInstance().activity_onPause();
    }

    @Override
    public void activity_onActivityResult(Object[] o) {
        getGPServiceInstance().activity_onActivityResult(o);
    }

    @Override
    public void activity_onRequestPermissionsResult(Object[] o) {
        getGPServiceInstance().activity_onRequestPermissionsResult(o);
    }

    @Override
    public void activity_onNewIntent(Intent intent) {
        getGPServiceInstance().activity_onNewIntent(intent);
    }

    @Override
    public void activity_onBackPressed() {
        getGPServiceInstance().activity_onBackPressed();
    }

    @Override
    public void activity_onLowMemory() {
        getGPServiceInstance().activity_onLowMemory();
    }

    @Override
    public void activity_onStart() {
        getGPServiceInstance().activity_onStart();
    }

    @Override
    public void activity_onRestart() {
        getGPServiceInstance().activity_onRestart();
    }

    @Override
    public void activity_onResume() {
        getGPServiceInstance().activity_onResume();
    }

    @Override
    public void activity_onStop() {
        getGPServiceInstance().activity_onStop();
    }

    @Override
    public void activity_onTrimMemory(int i) {
        getGPServiceInstance().activity_onTrimMemory(i);
    }

    public static void onLogin(String userId) {
        getGPServiceInstance().onLogin(userId);
    }

    public static void onLogout() {
        getGPServiceInstance().onLogout();
    }

    /**
     * itemSkus arrives as one string and is not split or checked here; the result is delivered
     * through the callback.
     */
    public static void queryInventory(String itemSkus, GDQueryInventoryCallback callback) {
        getGPServiceInstance().queryInventory(itemSkus, callback);
    }

    /**
     * orderInfo is passed through as given; the payment outcome reaches the caller only through
     * the callback, never a return value.
     */
    public static void pay(String orderInfo, GDPayCallback callback) {
        getGPServiceInstance().pay(orderInfo, callback);
    }
}
