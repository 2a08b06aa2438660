// Stand-in for the Unity engine's UnityPlayerActivity: an Activity that makes itself the
// current activity, as Unity's does, without starting the engine or its view.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
