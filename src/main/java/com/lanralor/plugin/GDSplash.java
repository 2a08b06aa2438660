/*
 * Launch activity that picks the real game activity, starts it and finishes itself. It reads the
 * boolean meta-data "use.good.splash"; when true, it sends the launch intent to GDGameActivity,
 * otherwise to GDActivity. If the task was only brought to the front, it just finishes.
 */
package com.lanralor.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

public class GDSplash extends Activity{
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        final Intent intent = getIntent();
        // Only continue when the task was not merely brought to the front
        if (intent.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) || ((intent.getFlags()& Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)==0)){
        	Class<?> activityToUse = null;
    	    try{
    			// Any failure here, such as missing meta-data or the class not loading, is caught
    			// and leaves activityToUse null, which falls back to GDActivity.
    			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    			if (applicationInfo!=null){
    				if (applicationInfo.metaData.containsKey("use.good.splash") 
    						&& applicationInfo.metaData.getBoolean("use.good.splash")){
    					activityToUse = Class.forName("com.lanralor.splash.activity.GDGameActivity");
    				}
    			}
	    	 }catch (Exception e){
	    		 e.printStackTrace();
	    	 }
            
            Intent appIntent = new Intent();
            
    	    if (activityToUse != null){
    	    	// Reusing the launch intent keeps its extras and data, and setClass only changes
    	    	// its target.
    	    	appIntent =getIntent()!=null ? getIntent() : appIntent;
    	    	appIntent.setClass(this, activityToUse);
    	    }else{
    	    	// The launch intent is kept only when it has a data URI; otherwise a fresh empty
    	    	// intent is used and any extras are dropped.
    	    	appIntent = getIntent()!=null && getIntent().getData()!=null ? getIntent() : appIntent;
    	    	appIntent.setClass(this, GDActivity.class);
    	    }
        	
        	safedk_GDSplash_startActivity_71f66b25ea545c5a7aae5bf624da740d(this, appIntent);
            // Finishing removes the launcher from the back stack.
            finish();
        } else {
        	finish();
        }
    }
    
    // SafeDK wrapper around startActivity that skips a null intent
    public static void safedk_GDSplash_startActivity_71f66b25ea545c5a7aae5bf624da740d(GDSplash instance, Intent intent)
    {
        // The call is logged before the null check, so it is logged even when nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanralor/plugin/GDSplash;->startActivity(Landroid/content/Intent;)V");
    	if(intent == null){
    		return;
    	}
        instance.startActivity(intent);
    }
}
