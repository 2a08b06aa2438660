/*
 * Requests runtime permissions through a headless fragment and reports the outcome as JSON to a
 * static callback. newInstance stores a semicolon-separated permission list in the arguments.
 * onStart splits that list and asks the Unity activity for the permissions using the shared
 * request code. onRequestPermissionsResult builds the denied list, hands it to
 * RequestPermissionCallBackToUnity and removes the fragment. The callback field is shared by every
 * instance and is cleared after each report, so it has to be set again before the next request.
 */
package com.lanralor.tool.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanralor.tool.GDToolUtils;
import com.lanralor.tool.OnGDToolCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GDRequestPermissionsFragment extends Fragment{
    public static OnGDToolCallback mRequestPermissionCallBack;
    public static GDRequestPermissionsFragment newInstance(String permissions){
        // A null list produces no fragment, so the caller gets null instead of an instance.
        if(null == permissions){
            return null;
        }

        GDRequestPermissionsFragment fragment  = new GDRequestPermissionsFragment();
        Bundle args = new Bundle();
        args.putString("permissions", permissions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Bundle args = getArguments();
            String permissionsStr = args.getString("permissions");
            String[] permissions = permissionsStr.split(";");
            // Below API 23 nothing is requested, so no result arrives and no report is made.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                UnityPlayer.currentActivity.requestPermissions(permissions, GDToolUtils.GAME_PERMISSION_REST_CODE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored, and the fragment stays attached.
        if(requestCode != GDToolUtils.GAME_PERMISSION_REST_CODE)
            return;
        try {
            String deniedPermissions = "";
            // Empty result arrays mean the request was cancelled: every permission asked for is
            // reported as denied.
            if(grantResults.length > 0) {
                // Permissions and results are matched by index. For example, A;B with results
                // granted then denied gives "B;".
                for (int i = 0, len = grantResults.length; i < len; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        //如果该权限没有被允许
                        deniedPermissions += permission + ";";
                    }
                }
            } else {
                // The stored string gets a trailing semicolon so the strip below treats both
                // branches alike; for example, A;B becomes A;B;.
                deniedPermissions = getArguments().getString("permissions") + ";";
            }
            // An empty list means every permission was granted, so the report is status true with
            // an empty denied string.
            if(("").equals(deniedPermissions)){
                RequestPermissionCallBackToUnity(true,"");
            }else{
                //去除最后一个;
                RequestPermissionCallBackToUnity(false,deniedPermissions.substring(0,deniedPermissions.length() -1));
            }

            // Removal goes through the Unity activity's fragment manager and runs only after the
            // report has been made.
            FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds {"status":..,"deniedPermissions":..}, for example false with "A;B". The JSON is
     * logged even when no callback is set.
     */
    public static void RequestPermissionCallBackToUnity(boolean status,String deniedPermissions){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status",status);
            jsonObject.put("deniedPermissions",deniedPermissions);
            Log.d("GOOD321_GDToolUtils",jsonObject.toString());

            if(null != mRequestPermissionCallBack) {
                mRequestPermissionCallBack.onCallback(jsonObject.toString());
            }

            // Cleared after every report, so each assignment of the callback receives at most one
            // result.
            mRequestPermissionCallBack = null;
        }catch (JSONException exception){
            exception.printStackTrace();
        }
    }
}
