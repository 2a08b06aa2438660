/*
 * Connects the game to the server for guest-bind checks, third-party login and account binding,
 * and forwards every activity lifecycle event to GDPluginChannelBase. activity_onCreate stores the
 * Activity in a static field, and the static request methods later use it for HTTP calls and tips,
 * so they rely on it having run. Each request turns the server reply into a JSON string with
 * status "0" for success or "1" for failure. The login and bind results go both to the optional
 * callback and to the game through GDMsgService. configSDK can replace the server address and game
 * id that the later requests read.
 */
package com.lanralor.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanralor.base.lib.GDMsgService;
import com.lanralor.base.lib.IGDPluginChannel;
import com.lanralor.base.utils.GDPluginService;
import com.lanralor.core.GDMD5;
import com.lanralor.core.GDToolService;
import com.lanralor.core.MacUtils;
import com.lanralor.core.http.GDHttpCallBack;
import com.lanralor.core.http.GDHttpClient;
import com.lanralor.googlepay.GDGooglePayTools;
import com.lanralor.server.GDPluginChannelBase;
import com.lanralor.server.GDServerConnect;
import com.lanralor.server.GDServerInfo;
import com.lanralor.server.log.GDLog;
import com.lanralor.unity.GDBindCallback;
import com.lanralor.unity.GDLoginCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class GDPluginChannel extends GDPluginChannelBase implements IGDPluginChannel {

	/**
	 * Static, so it is shared by all instances and by the static request methods; it stays null
	 * until activity_onCreate runs.
	 */
	private static Activity mActivity;

	/**
	 * The channel entry points from here through setToolBarVisible accept a parameter string but
	 * do nothing in this channel.
	 */
	public void login(String channelParams) {

	}

	public void updateUserInfo(String channelParams) {

	}

	public void logout(String channelParams) {

	}

	public void pay(String channelParams) {

	}

	public void openUserCenter(String channelParams) {

	}

	public void exit(String channelParams) {

	}

	public void setToolBarVisible(String channelParams) {

	}

	public void activity_onCreate(Activity context, Bundle savedInstanceState) {
		super.activity_onCreate(context, savedInstanceState);
		mActivity = context;

		// Set after the super call, so the base onCreate still runs with the previous value.
		GDServerInfo.needInitSvr = false;
		// Logs "true" when the stored Activity is null.
		GDLog.log("--->activity_onCreate" + (mActivity == null));
	}

	/**
	 * The lifecycle hooks from here to activity_onRequestPermissionsResult only forward to the
	 * base class; dropping a super call would hide that event from the base.
	 */
	public void activity_onDestroy() {
		super.activity_onDestroy();
	}

	public void activity_onResume() {
		super.activity_onResume();
	}

	public void activity_onStart() {
		super.activity_onStart();

	}

	public void activity_onPause() {
		super.activity_onPause();
	}

	public void activity_onRestart() {
		super.activity_onRestart();

	}

	public void activity_onStop() {
		super.activity_onStop();

	}

	public void activity_onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.activity_onActivityResult(requestCode, resultCode, data);
	}

	public void activity_onBackPressed() {
		super.activity_onBackPressed();

	}

	public void activity_onNewIntent(Intent intent) {
		super.activity_onNewIntent(intent);

	}

	public void activity_onRequestPermissionsResult(Object[] params) {
		super.activity_onRequestPermissionsResult(params);
	}

	@Override
	public void onPayOrderSuccess(JSONObject orderJson, JSONObject payJson) {
		super.onPayOrderSuccess(orderJson, payJson);
	}

	/**
	 * Asks the server about terminalId with act 1012; the callback always gets a JSON string,
	 * either status "0" with the raw reply under "response" or status "1" with "errorMsg", and
	 * nothing is sent to the game.
	 */
	public static void postClientIsBindGuestWithCallback(String terminalId,
			final GDBindCallback callback) throws JSONException {
		try {
			JSONObject sendJson = new JSONObject();
			sendJson.put("act", "1012");
			// The MD5 sign covers exactly this string in this order, and publicKey appears only
			// here and never in the body; for terminalId "abc" the string ends
			// "&act=1012&terminalId=abc".
			String signData = ("publicKey=" + GDServerInfo.publicKey
					+ "&gameId=" + GDServerInfo.gameId + "&platformId="
					+ GDServerInfo.platformId + "&act=1012&terminalId=" + terminalId);
			GDLog.log("SDK调试日志,登录请求 签名后数据:" + GDLog.encryptLog(signData));

			sendJson.put("sign", GDMD5.toMD5(signData));
			sendJson.put("platformId", GDServerInfo.platformId);
			sendJson.put("gameId", GDServerInfo.gameId);
			sendJson.put("terminalId", terminalId);
			// Spaces are removed from the configured server address before "/usercenter/login.do"
			// is appended, so a trailing space in serverIP does no harm.
			String bindGuestURL = GDServerInfo.serverIP.replace(" ", "") + "/usercenter/login.do";

			new GDHttpClient().Ok(
					GDGooglePayTools.getUrlParam(sendJson, "data"), bindGuestURL,
					mActivity, new GDHttpCallBack() {

						@Override
						public void onSuccess(JSONObject json) {
							JSONObject response = new JSONObject();
							try {
								GDLog.log("login sdk succ response:"
										+ json.toString());
								response.put("status", "0");
								response.put("response", json);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (callback != null) {
								callback.onCallback(response.toString());
							}
						}

						@Override
						public void onFailure(String msg) {
							JSONObject response = new JSONObject();
							try {
								response.put("status", "1");
								response.put("errorMsg", msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (callback != null) {
								callback.onCallback(response.toString());
							}
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * param must be valid JSON, or the constructor's JSONException reaches the caller before any
	 * request is made.
	 */
	public static void postClientLoginParameWithCallback(String param,
			final GDLoginCallback callback) throws JSONException {
		JSONObject paramJson = new JSONObject(param);
		GDServerConnect.thirdLogin(mActivity, paramJson, new GDHttpCallBack() {

			@Override
			public void onSuccess(JSONObject json) {
				GDLog.log("login sdk succ:" + json.toString());
				try {
					// token and message are required. If either is missing, the catch below
					// reports the login as failed.
					String token = json.getString("token");
					JSONObject response = new JSONObject();
					response.put("type", GDPluginService.getPluginMethodID(
							"GDPluginChannel", "login"));
					response.put("token", token);

					// "message" holds JSON text inside a string, so it is parsed a second time to
					// read userId and username.
					JSONObject msgJson = new JSONObject(
							json.getString("message"));
					String uid = msgJson.getString("userId");
					String userName = msgJson.getString("username");

					String macAddress = MacUtils.getMac();
					response.put("macAddress", macAddress);
					response.put("userId", uid);
					response.put("username", userName);
					response.put("status", "0");
					// These two ints are copied only when the server sends them, so receivers must
					// handle their absence.
					if (msgJson.has("isBindAccount")) {
						response.put("isBindAccount",
								msgJson.getInt("isBindAccount"));
					}
					if (msgJson.has("bindAccountType")) {
						response.put("bindAccountType",
								msgJson.getInt("bindAccountType"));
					}
					// The user id is stored before any listener runs, so loginSuccessCallback, the
					// callback and the game message all see it.
					_userID = uid;
					if (loginSuccessCallback != null) {
						loginSuccessCallback.onSuccess(json);
					}
					if (callback != null) {
						callback.onCallback(response.toString());
					}
					GDMsgService.sendMsgToGame(response);
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e.getMessage());
				}
			}

			@Override
			public void onFailure(String msg) {
				// Also reached from onSuccess when the reply cannot be parsed. The failure JSON
				// carries only type and status "1", while msg is shown to the user as a tip.
				Log.e("Good321", "login sdk fail");
				String type = GDPluginService.getPluginMethodID(
						"GDPluginChannel", "login");
				JSONObject response = new JSONObject();
				try {
					response.put("type", type);
					response.put("status", "1");
					if (callback != null) {
						callback.onCallback(response.toString());
					}
					GDMsgService.sendMsgToGame(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				GDToolService.showTip(mActivity, msg);
			}
		});
	}

	/**
	 * Same flow as login, but the status is the server's "result" int turned into text; for
	 * example, result 2 gives "2".
	 */
	public static void postClientBindParameWithCallback(String param,
			final GDBindCallback callback) throws JSONException {
		JSONObject paramJson = new JSONObject(param);
		GDServerConnect.bindThirdAccount(mActivity, paramJson, new GDHttpCallBack() {

			@Override
			public void onSuccess(JSONObject json) {
				GDLog.log("bind succ:" + json.toString());
				try {
					int statusCode = json.getInt("result");

					JSONObject response = new JSONObject();
					response.put("type", GDPluginService.getPluginMethodID(
							"GDPluginChannel", "bindPhone"));
					response.put("status", statusCode + "");
					if (json.has("message")) {
						response.put("message", json.getString("message"));
					}
					if (json.has("data")) {
						JSONObject responseDataJson = new JSONObject(
								json.getString("data"));
						if (responseDataJson.has("bindAccountType")) {
							response.put("bindAccountType", responseDataJson.getInt("bindAccountType"));
						}
					}
					if (callback != null) {
						callback.onCallback(response.toString());
					}
					GDMsgService.sendMsgToGame(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String msg) {
				Log.e("Good321", "bind fail");
				String type = GDPluginService.getPluginMethodID(
						"GDPluginChannel", "bindPhone");
				JSONObject response = new JSONObject();
				try {
					response.put("type", type);
					response.put("status", "1");
					if (callback != null) {
						callback.onCallback(response.toString());
					}
					GDMsgService.sendMsgToGame(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				GDToolService.showTip(mActivity, msg);
			}
		});
	}

	/**
	 * Only keys that are present replace the current values; invalid JSON changes nothing. Call it
	 * before the requests, since they read these fields.
	 */
	public static void configSDK(String param) {
		try {
			JSONObject json = new JSONObject(param);
			if (json.has("serverIP")) {
				GDServerInfo.serverIP = json.getString("serverIP");
			}
			if (json.has("gameId")) {
				GDServerInfo.gameId = json.getString("gameId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
