/*
 * Builds and posts the user-center requests for init, third-party login and third-party account
 * binding. Each path puts act, gameId and platformId into the caller's JSONObject in place, signs
 * it, logs it encrypted, and posts it as the "data" parameter through GDHttpClient with the
 * caller's callback.
 */
package com.lanralor.server;

import android.app.Activity;

import com.lanralor.core.http.GDHttpCallBack;
import com.lanralor.core.http.GDHttpClient;
import com.lanralor.googlepay.GDGooglePayTools;
import com.lanralor.server.log.GDLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User-center requests to GDServerInfo.serverIP + /usercenter/login.do: the caller's params plus
 * act, gameId and platformId, signed with the public key and sent as data=<JSON>.
 */
public class GDServerConnect {

	private static final String ACT_INIT = "1000";
	private static final String ACT_THIRD_LOGIN = "1010";
	private static final String ACT_BIND_THIRD_ACCOUNT = "1011";

	public static void Init(Activity activity, GDHttpCallBack callBack) throws JSONException {
		send(activity, new JSONObject(), ACT_INIT, callBack);
	}

	public static void thirdLogin(Activity activity, JSONObject params, GDHttpCallBack callBack) throws JSONException {
		send(activity, params, ACT_THIRD_LOGIN, callBack);
	}

	public static void bindThirdAccount(Activity activity, JSONObject params, GDHttpCallBack callBack) throws JSONException {
		send(activity, params, ACT_BIND_THIRD_ACCOUNT, callBack);
	}

	private static void send(Activity activity, JSONObject params, String act, GDHttpCallBack callBack) throws JSONException {
		params.put("act", act);
		params.put("gameId", GDServerInfo.gameId);
		params.put("platformId", GDServerInfo.platformId);
		// The sign is computed after the three fields are put and before the sign itself is added,
		// so moving these lines changes what is signed.
		params.put("sign", GDGooglePayTools.getSign(GDServerInfo.publicKey, params));
		GDLog.log("user center request act " + act + ": " + GDLog.encryptLog(params.toString()));

		String url = GDServerInfo.serverIP.replace(" ", "") + "/usercenter/login.do";
		new GDHttpClient().Ok(GDGooglePayTools.getUrlParam(params, "data"), url, activity, callBack);
	}
}
