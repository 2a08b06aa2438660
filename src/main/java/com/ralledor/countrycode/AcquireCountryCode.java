/*
 * Reports the country of the first locale in the configuration of the Unity player's current
 * activity, which is found by reflection and then kept in a field.
 */
package com.ralledor.countrycode;

import android.app.Activity;

import java.lang.reflect.Field;

public class AcquireCountryCode {
    private Activity _unityActivity;

    public AcquireCountryCode() {
    }

    public String getCountryCode() {
        // If no activity was found, getActivity returns null and this chain throws
        // NullPointerException.
        return getActivity().getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    private Activity getActivity() {
        // A failed lookup leaves the field null, so the lookup is tried again on the next call.
        if (_unityActivity == null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field activityField = unityPlayerClass.getDeclaredField("currentActivity");
                _unityActivity = (Activity)activityField.get(unityPlayerClass);
            } catch (ClassNotFoundException e) {
                // Unity player is not available; the activity stays unset
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }

}
