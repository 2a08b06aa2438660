/*
 * Callback that receives a payment result as a single string.
 */
package com.lanralor.plugin;

public interface GDPayCallback {
    void onCallback(String result);
}
