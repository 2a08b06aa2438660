/*
 * Unity player activity that forwards each lifecycle, result, state and configuration callback to
 * GDGameService, calling super first so the service acts after the base activity has handled the
 * event. A static field exposes the live activity to other code while it exists. Key and generic
 * motion events can be taken first by an optional control listener. Messages from Unity enter
 * through a static method and are passed on to the game service unchanged.
 */
package com.lanralor.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanralor.base.lib.GDGameService;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;

public class GDActivity extends UnityPlayerActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the first create and after
     * destroy; static readers must allow for that.
     */
    public static Activity currentActivity;

    /**
     * Static entry point for messages from Unity; the string is logged and handed to the game
     * service without parsing.
     */
    public static void GameSendMessageToSDK(String msg) {
        Log.i("Good321", "Android \u6536\u5230\u6765\u81ea Unity \u7684\u6d88\u606f\uff1a" + msg);
        GDGameService.gameSendMsgToSDKBy(msg);
    }

    /**
     * Opens the home screen with a main/home intent in a new task, which sends the game to the
     * background; this activity is not finished.
     */
    public void CallHomeKey(){
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        safedk_GDActivity_startActivity_e2aefa1b1090fd3954978e51bbfcc631(this, i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the service sees onCreate, so code reached from it can already read
        // currentActivity.
        currentActivity = this;
        try {
            GDGameService.activity_onCreate(this, savedInstanceState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GDGameService.activity_onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is told first: its plugins may still need the activity (GDLog is created
        // from it). The static reference is dropped after.
        GDGameService.activity_onDestroy();
        currentActivity = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GDGameService.activity_onStart();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        GDGameService.activity_onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        GDGameService.activity_onTrimMemory(level);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GDGameService.activity_onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GDGameService.activity_onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for every request code are forwarded unfiltered; picking out a particular
        // request code is left to the service.
        GDGameService.activity_onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GDGameService.activity_onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GDGameService.activity_onRestart();
        super.onResume();
        super.onWindowFocusChanged(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GDGameService.activity_onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GDGameService.activity_onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GDGameService.activity_onWindowFocusChanged(hasFocus);
    }

    /**
     * Optional input hook; while it is null every event goes straight to the base class.
     */
    private IActivityControlListener mControlListener;

    public void setControlListener(IActivityControlListener listener) {
        mControlListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees the event first; when it returns true the event is consumed and the
        // base activity never receives it.
        if (mControlListener != null && mControlListener.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Same rule as for key events: a true result from the listener stops the base class from
        // handling the motion event.
        if (mControlListener != null && mControlListener.dispatchGenericMotionEvent(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GDGameService.activity_onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        GDGameService.activity_onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GDGameService.activity_onConfigurationChanged(newConfig);
    }

    // SafeDK wrapper: logs the call and skips a null intent
    public static void safedk_GDActivity_startActivity_e2aefa1b1090fd3954978e51bbfcc631(GDActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanralor/plugin/GDActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
