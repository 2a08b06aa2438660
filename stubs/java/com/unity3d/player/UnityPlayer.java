// Stand-in for the Unity engine's UnityPlayer: the plugin only reads the current activity and
// sends messages to game objects. Here a message is printed where the game would receive it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("unity " + gameObject + "." + method + " " + message);
    }
}
