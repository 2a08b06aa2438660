package com.lanralor.base.lib;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends SDK results to the game's "Main" object.
 */
public class GDMsgService {

	public static boolean isDebug = false;

	public static void sendMsgToGame(JSONObject msg) throws JSONException {
		// The game needs an object named "Main" with a GoodSDKtoGameMessage method; it receives
		// the message as JSON text.
		UnityPlayer.UnitySendMessage("Main", "GoodSDKtoGameMessage", msg.toString());
	}
}
