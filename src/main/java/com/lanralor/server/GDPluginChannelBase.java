/*
 * Connects an Android game with the SDK server and the payment helper GDGooglePayTools. On
 * application create it loads two asset property files into static GDServerInfo fields. On
 * activity create it keeps the activity and may start server init, which retries on failure and
 * then shows a blocking retry dialog. Login, bind and pay requests go to GDServerConnect or
 * GDGooglePayTools, and results return to the game through GDMsgService as JSON with a "type" from
 * GDPluginService and a "status". State is static and shared: the activity, the last constructed
 * instance, the logged-in user id and optional callbacks.
 */
package com.lanralor.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.lanralor.base.lib.GDMsgService;
import com.lanralor.base.lib.IGDPluginLifeCircle;
import com.lanralor.base.utils.GDPluginService;
import com.lanralor.core.GDDES;
import com.lanralor.core.GDToolService;
import com.lanralor.core.MacUtils;
import com.lanralor.core.http.GDHttpCallBack;
import com.lanralor.core.http.GDHttpClient;
import com.lanralor.googlepay.GDGooglePayTools;
import com.lanralor.server.log.GDLog;
import com.lanralor.unity.GDBindCallback;
import com.lanralor.unity.GDLoginCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GDPluginChannelBase implements IGDPluginLifeCircle {
	
	/**
	 * Class name passed to GDPluginService.getPluginMethodID together with a method name such as
	 * "initial" or "login" to get the "type" id that most replies to the game carry.
	 */
	public static final String PLUGIN_CHANNEL_CLASS_NAME = "GDPluginChannel";

	/**
	 * Current activity, set by setActivity or activity_onCreate; dialogs, init retries, pay and
	 * login all read it, so it must be set before they run.
	 */
	private static Activity _activity;
	private static GDHttpCallBack initCallback;
	/**
	 * Automatic retries left after a failed init. It starts at 3, and each failure with a positive
	 * count decrements it and retries, so one initServer call makes up to four attempts before the
	 * dialog appears. Only a success resets it to 3, so after the dialog a retry that fails again
	 * goes straight back to the dialog.
	 */
	private static int initTimes = 3;
	/**
	 * Assigned by every constructor call, so it points at the most recently constructed instance;
	 * the static retry paths call initServer through it.
	 */
	public static GDPluginChannelBase instance;
	/**
	 * Button handler of the failure dialog: starts a fresh init with a null bundle, but only when
	 * both an instance and an activity exist.
	 */
	private static DialogInterface.OnClickListener reInitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(GDPluginChannelBase.instance != null && _activity != null) {
				try {
					instance.initServer(_activity, null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * User id from the last successful third-party login. In network edition, pay sends it as the
	 * role id, so there it is null until a login succeeds.
	 */
	protected static String _userID;

	public static void setActivity(Activity _act) {
		_activity = _act;
	}

	public GDPluginChannelBase() {
		instance = this;
	}

    /**
     * Optional; it hears each success, but a failure only once all automatic retries are spent.
     */
    public static void setInitCallback(GDHttpCallBack initCallback) {
		GDPluginChannelBase.initCallback = initCallback;
	}

	/**
	 * Optional; receives the raw server reply of each successful login before the game is told.
	 */
	protected static GDHttpCallBack loginSuccessCallback = null;
	public static void setLoginSuccessCallback(GDHttpCallBack loginSuccessCallback) {
		GDPluginChannelBase.loginSuccessCallback = loginSuccessCallback;
	}

	/**
	 * Optional; receives pay results, with the original request attached on success.
	 */
	private static GDHttpCallBack payCallback = null;
	public static void setPayCallback(GDHttpCallBack payCallback) {
		GDPluginChannelBase.payCallback = payCallback;
	}

	/**
	 * Channel config is read first so that the debug level it sets on GDLog is in place for the
	 * log line below. Each loader swallows its own exceptions, so a missing file leaves the
	 * GDServerInfo defaults.
	 */
	public static void initSdkClient(Context context) {
		LoadChannelConfig(context);
		LoadGoodParamConfig(context);

		GDLog.log("读取配置文件完成");
	}

	private static void LoadGoodParamConfig(Context context) {
		try {
			Properties pro = new Properties();
			try (InputStream assetsStream = context.getAssets().open("GoodParam.properties")) {
				pro.load(assetsStream);
			}

			GDServerInfo.gameId = pro.getProperty("GameId");
			// Integer.parseInt throws on a missing or non-numeric gameEdition, and the generic
			// catch swallows it. gameId is then already set, but serverIP, publicKey, gamelogid
			// and logPublicKey keep their earlier values.
			GDServerInfo.gameEdition = Integer.parseInt(pro.getProperty("gameEdition"));
			GDServerInfo.serverIP = pro.getProperty("serverIP",""); // 这个没有配置 默认是 ""
			String publicKey = pro.getProperty("publicKey");
			// The key is held encrypted in the file and stored here in decrypted form, using GDDES
			// with SECRET_GOODSDK.
			GDServerInfo.publicKey = GDDES.decrypt(publicKey, GDServerInfo.SECRET_GOODSDK);
			GDServerInfo.gamelogid = pro.getProperty("gamelogid");

			String logKey = pro.getProperty("logPublicKey"); // 这个属性可以为空
			// An absent or empty logPublicKey leaves GDServerInfo.logPublicKey at its current
			// value, "" by default.
			if(logKey != null && !logKey.equals("")) {
				GDServerInfo.logPublicKey = GDDES.decrypt(logKey, GDServerInfo.SECRET_GOODSDK);
			}
		} catch (IOException e1) {
			// A missing file only logs; every GoodParam field keeps its prior value.
			Log.e(GDServerInfo.LOG_TAG, "no GoodParam.properties file");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void LoadChannelConfig(Context context) {
		// 获取渠道相关信息
		try {
			Properties pro = new Properties();
			try (InputStream assetsStream = context.getAssets().open("channel.properties")) {
				pro.load(assetsStream);
			}

			GDServerInfo.sdkVersion = pro.getProperty("sdkVersion");
			GDServerInfo.platformId = pro.getProperty("platID");
			GDServerInfo.channel = pro.getProperty("Channel");
			GDServerInfo.childChannel = pro.getProperty("childChannel");
			GDServerInfo.payType = pro.getProperty("payType");
			GDServerInfo.chargeType = pro.getProperty("chargeType");
			// Same ordering rule as the GoodParam loader: a missing or non-numeric adchannel
			// throws here, so adsubchannel and isDebug are never read.
			GDServerInfo.adchannel = Integer.parseInt(pro.getProperty("adchannel"));
			GDServerInfo.adsubchannel = pro.getProperty("adsubchannel");
			// Only the exact value "1" turns debug on. A missing isDebug key makes get return null
			// and the call throw; the generic catch swallows that, and isDebugMode keeps its
			// previous value, true by default.
			GDServerInfo.isDebugMode = pro.get("isDebug").equals("1");
		} catch (IOException e) {
			Log.e(GDServerInfo.LOG_TAG, "no channel.properties file");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These lines sit outside the try, so the debug flag reaches GDMsgService, GDHttpClient
		// and GDLog even when the file failed to load.
		GDMsgService.isDebug = GDServerInfo.isDebugMode;
		GDHttpClient.isDebug = GDServerInfo.isDebugMode;
		GDLog.ChangeLevel(GDServerInfo.isDebugMode);
	}

    /**
     * Expects the Application as params[0]. The subclass hook runs before the config files are
     * read, so during the hook GDServerInfo still holds its defaults.
     */
    public final void application_onCreate(Object[] params) {
		Application app = (Application)params[0];
		application_onCreate(app);
		initSdkClient(app);
	}

	@Override
	public void application_onCreate(Application app) {
		
	}

    /**
     * Expects params[0] to be an Activity and params[1] a Bundle, which may be null. GDToolService
     * is initialised before the subclass hook, and _activity is assigned only after it, so the
     * hook cannot rely on the static activity yet. Server init runs only when
     * GDServerInfo.needInitSvr is true, and that flag defaults to false.
     */
    public final void activity_onCreate(Object[] params) {
		Activity activity = (Activity)params[0];
		Bundle bundle = (Bundle)params[1];

		GDToolService.getInstance().Init(activity);
		activity_onCreate(activity, bundle);
		_activity = activity;

		try {
			if(GDServerInfo.needInitSvr) {
				initServer(activity, bundle);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void activity_onCreate(Activity activity, Bundle bundle) {
    }

	/**
	 * Starts init through GDServerConnect.Init, and the result arrives in the callback below. On
	 * success the game gets status "0", the subclass hook onInitServerSuccess runs, the retry
	 * count resets and initCallback is told, in that order.
	 */
	public void initServer(Activity activity, Bundle bundle) throws JSONException {
        GDServerConnect.Init(activity, new GDHttpCallBack() {
            @Override
            public void onSuccess(JSONObject message) {
                GDLog.log("SDK服务器初始化成功");

                JSONObject retMsg = new JSONObject();
                try {
                    retMsg.put("type", GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME, "initial"));
                    retMsg.put("status", "0");
                    GDMsgService.sendMsgToGame(retMsg);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                onInitServerSuccess(message);
                initTimes = 3;
                if (initCallback != null) {
                    initCallback.onSuccess(message);
                }
            }

            @Override
            public void onFailure(String msg) {
                String type = GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME, "initial");
                JSONObject retMsg = new JSONObject();
                try {
                    retMsg.put("type", type);
                    retMsg.put("status", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Retries use the stored activity rather than the argument, and pass a null
                // bundle.
                if (initTimes > 0) {
                    initTimes --;

                    if (instance != null && _activity != null) {
                        try {
                            instance.initServer(_activity, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Once retries are spent, initCallback hears the failure first. A
                    // non-cancelable dialog then offers reInitListener as the only way on.
                    if (initCallback != null) {
                        initCallback.onFailure(msg);
                    }
                    showTips("网络异常，请重试!", reInitListener);
                    Log.e(GDServerInfo.LOG_TAG, "SDK服务器初始化失败,msg:" + msg);
                }
            }

        });

		// In stand-alone edition the device id is reported to the SDK server unless the local
		// boolean record "sendIDFAResult" is already true. A uuid is generated and stored under
		// "uuid" the first time, so later runs reuse it. This runs right after the init request
		// starts, without waiting for its result.
		if (GDServerInfo.isStandEdition()) {
			//通知服务器是否使用了IDFA
			//防止同一设备多次请求
			boolean isSent = GDLog.getInstance().GetLocalRecordBoolean("sendIDFAResult");
			if (!isSent) {
				String uuid = GDLog.getInstance().GetLocalRecordString("uuid");
				if (uuid==null)
				{
					uuid = GDLog.getUUID();
					GDLog.getInstance().SetLocalRecordString("uuid", uuid);
				}
				GDLog.getInstance().sendIDFAToSDKServer(uuid);
			}
		}
	}

	/**
	 * Needs a non-null _activity. Because the dialog cannot be cancelled, only the "确认" button
	 * closes it, and that button also fires the listener.
	 */
	private static void showTips(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setMessage(message);
		builder.setPositiveButton("确认", listener);
		builder.setCancelable(false);
		builder.show();
	}

	public void initial(final String jsonMsg) {
	
	}

	public void onInitServerSuccess(JSONObject userInfo) {
		
	}

	@Override
	public void activity_onRequestPermissionsResult(Object[] params) {
		
	}

    public void activity_onActivityResult(Object[] params) {
		// Unboxes params[0] and params[1] as Integer request and result codes and casts params[2]
		// to Intent, then forwards them to the typed overload that subclasses override.
		activity_onActivityResult((int)params[0],(int)params[1],(Intent)params[2]);
	}
	
	public void activity_onStart() {
        
	}

    public void activity_onRestart() {

    }

    public void activity_onResume() {
        
    }

    public void activity_onPause() {
     
    }

    public void activity_onStop() {

    }

    public void activity_onDestroy() {
		// The only lifecycle callback here with work of its own: it passes the destroy event to
		// the GDLog singleton.
		GDLog.getInstance().OnDestory();
    }

    public void activity_onSaveInstanceState(Bundle outState) {
        
    }

    public void activity_onRestoreInstanceState(Bundle savedInstanceState) {
        
    }

    public void activity_onConfigurationChanged(Configuration newConfig) {
        
    }

    public void activity_onBackPressed() {

    }
	
    public void activity_onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }

	public void activity_onNewIntent(Intent intent){
		
	}

	public void activity_onLowMemory() {
		
	}

	public void activity_onTrimMemory(int level) {
		
	}

	public void activity_onWindowFocusChanged(boolean hasFocus) {
		
	}

	/**
	 * Parses the game's JSON order and places it through GDGooglePayTools. actorid, actorlevel,
	 * areaid, edition and money are required; if any is missing, the method logs and returns
	 * without a reply to the game or to payCallback. Any other exception, including malformed
	 * JSON, is printed and swallowed the same way.
	 */
	public void pay(final String jsonMsg) {
        try {
        	final JSONObject payMsg = new JSONObject(jsonMsg);

			// 下单参数
			JSONObject params = new JSONObject();

			if(payMsg.has("actorid")) {
				params.put("actorid", payMsg.getString("actorid"));
			} else{
				GDLog.log("sdk调试日志，actorid找不到，不可以进行充值");
		        return;
			}

			if(payMsg.has("actorlevel")) {
				params.put("actorlevel", payMsg.getString("actorlevel"));
			} else{
				GDLog.log("sdk调试日志，actorlevel找不到，不可以进行充值");
		        return;
			}

			if(payMsg.has("areaid")) {
				params.put("areaid", payMsg.getString("areaid"));
			} else{
				GDLog.log("sdk调试日志，areaid找不到，不可以进行充值");
		        return;
			}

			// Fixed value "1" for the operating-system field; the remaining device and channel
			// fields come from GDServerInfo and GDToolService, not from the game.
			String opersys = "1";//操作系统
			params.put("opersys", opersys);
			params.put("adchannel", GDServerInfo.adchannel);
			params.put("adsubchannel", GDServerInfo.adsubchannel);
			params.put("logGameId", GDServerInfo.gamelogid);
			//配置语言
			String language = GDToolService.getMobileLanguage();
			//包名
			String bundleId = GDToolService.getPkName(_activity);
			params.put("language", language);
			params.put("bundleId", bundleId);

			// A null ANDROID_ID is sent as an empty deviceid, but androidId itself stays null for
			// the role-id choice below.
			String androidId = GDToolService.getInstance().ANDROID_ID;
			if(androidId != null) {
				params.put("deviceid", androidId);
			} else{
				params.put("deviceid", "");
			}

			if(payMsg.has("edition")) {
				params.put("edition", payMsg.getString("edition"));
			} else{
				GDLog.log("sdk调试日志，edition找不到，不可以进行充值");
				return;
			}

			// Role id by edition: network uses _userID from login, which is null if there is none
			// yet. Stand-alone uses ANDROID_ID, or a fresh GDLog UUID when that is null. Any other
			// gameEdition, including the default -1, sends null.
			String roleId=androidId;
			if(GDServerInfo.isNetEdition()){
				roleId=_userID;
				GDLog.log("存储的userid"+roleId);
			}
			else if(GDServerInfo.isStandEdition()){
				if(androidId==null)
				{
					roleId=GDLog.getUUID();
				}
			}
			else{
				roleId=null;
			}

			String roleName = "";
			if(payMsg.has("roleName")) {
				roleName = payMsg.getString("roleName");
			}

			String gameName = "";
			if(payMsg.has("gameName")) {
				gameName = payMsg.getString("gameName");
			}

			String money = "";
			if(payMsg.has("money")) {
				money = payMsg.getString("money");
			} else{
				GDLog.log("sdk调试日志，money找不到，不可以进行充值" + payMsg.toString());
				return;
			}

			// Both spellings are accepted. "gameServerParame" wins when both are present, and if
			// neither is present the value stays an empty string.
			String gameServerParame = "";
            if(payMsg.has("gameServerParame")) {
                gameServerParame = payMsg.getString("gameServerParame");
            } else if (payMsg.has("gameServerParam")){
                gameServerParame = payMsg.getString("gameServerParam");
            }

			String exParams = getPayParame(payMsg);
			// On success, the subclass hook onPayOrderSuccess sees the original request and the
			// reply before payCallback gets the reply with the request attached under
			// "payCallbackMsg". On failure, only payCallback and the log are told.
			GDGooglePayTools.doPay(_activity, params, roleName, gameName, roleId, money, exParams, gameServerParame, new GDHttpCallBack() {
				@Override
				public void onSuccess(JSONObject message) {
					Log.e(GDServerInfo.LOG_TAG, "GDSDK Pay success");
					onPayOrderSuccess(payMsg, message);

					if (payCallback != null) {
						try {
							message.put("payCallbackMsg", payMsg);
							payCallback.onSuccess(message);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(String msg) {
					if (payCallback != null) {
						payCallback.onFailure(msg);
					}

					Log.e(GDServerInfo.LOG_TAG, "SDK服务器下单失败");
				}
			});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void onPayOrderSuccess(JSONObject msg, JSONObject message) {

	}

	public void handleSetUserInfo(final JSONObject msg) {

	}

	/**
	 * Shared reply path for login and bind results. A null message is ignored, and a JSON error
	 * while sending is only printed.
	 */
	public void sendLoginResultToGame(JSONObject retMsg) {
		if (retMsg == null) {
			return;
		}
		try {
			GDMsgService.sendMsgToGame(retMsg);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds the extra-parameter string for the order. optString yields "" for absent keys, so a
	 * request with productid "p1" and no productType gives
	 * {"version":sdkVersion,"productId":"p1","productType":""}. It reads "productid" from the game
	 * but writes "productId".
	 */
	private static String getPayParame(JSONObject msg) {
		JSONObject exParams = new JSONObject();

		String productId = msg.optString("productid");
		String productType = msg.optString("productType");

		try {
			exParams.put("version", GDServerInfo.sdkVersion);
			exParams.put("productId", productId);
			exParams.put("productType", productType);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return exParams.toString();
	}

	/**
	 * Third-party login. On success it stores _userID, which network-edition pay needs, notifies
	 * loginSuccessCallback, then the game. Any missing token, message, userId or username is
	 * reported as a failed login.
	 */
	public void postClientLoginParame(final JSONObject params) throws JSONException {
		GDServerConnect.thirdLogin(_activity, params, new GDHttpCallBack() {
			
			@Override
			public void onSuccess(JSONObject message) {
				GDLog.log("login sdk succ:" + message.toString());
				try {
					String token = message.getString("token");
					JSONObject retMsg = new JSONObject();
					retMsg.put("type", GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME,"login"));
					retMsg.put("token", token);

					JSONObject loginMsg = new JSONObject(message.getString("message"));
					String userId = loginMsg.getString("userId");
					String username = loginMsg.getString("username");
					String mac = MacUtils.getMac();
					retMsg.put("macAddress",mac);
					retMsg.put("userId", userId);
					retMsg.put("username", username);

					retMsg.put("status", "0");
					// The user id is stored before any callback runs, so by the time
					// loginSuccessCallback and the game are told, pay can already use it.
					_userID = userId;

					if (loginSuccessCallback != null) {
						loginSuccessCallback.onSuccess(message);
					}
					sendLoginResultToGame(retMsg);
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e.getMessage());
				}
			}
			
			@Override
			public void onFailure(String msg) {
				Log.e(GDServerInfo.LOG_TAG, "login sdk fail");
				String type = GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME, "login");
				JSONObject retMsg = new JSONObject();
				try {
					retMsg.put("type", type);
					retMsg.put("status", "1");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				sendLoginResultToGame(retMsg);
				GDToolService.showTip(_activity,msg);
			}
		});
	}

	/**
	 * Same flow as postClientLoginParame, but it also hands the JSON reply string to callback. On
	 * success that happens after loginSuccessCallback and before the game message; on failure it
	 * happens before the game message and the tip. A JSONException while reading the reply
	 * reroutes to onFailure, so callback then receives status "1".
	 */
	public void postClientLoginParameWithCallback(final JSONObject params, final GDLoginCallback callback) throws JSONException {
		GDServerConnect.thirdLogin(_activity, params, new GDHttpCallBack() {
			@Override
			public void onSuccess(JSONObject message) {
				GDLog.log("login sdk succ:" + message.toString());
				try {
					String token = message.getString("token");
					JSONObject retMsg = new JSONObject();
					retMsg.put("type", GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME, "login"));
					retMsg.put("token", token);

					JSONObject loginMsg = new JSONObject(message.getString("message"));
					String userId = loginMsg.getString("userId");
					String username = loginMsg.getString("username");
					String mac = MacUtils.getMac();
					retMsg.put("macAddress", mac);
					retMsg.put("userId", userId);
					retMsg.put("username", username);

					retMsg.put("status", "0");
					_userID = userId;

					if (loginSuccessCallback != null) {
						loginSuccessCallback.onSuccess(message);
					}
					if (callback != null) {
						callback.onCallback(retMsg.toString());
					}
					sendLoginResultToGame(retMsg);
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e.getMessage());
				}
			}

			@Override
			public void onFailure(String msg) {
				Log.e(GDServerInfo.LOG_TAG, "login sdk fail");
				String type = GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME, "login");
				JSONObject retMsg = new JSONObject();
				try {
					retMsg.put("type", type);
					retMsg.put("status", "1");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (callback != null) {
					callback.onCallback(retMsg.toString());
				}
				sendLoginResultToGame(retMsg);
				GDToolService.showTip(_activity, msg);
			}
		});
	}

	/**
	 * Binds a third-party account through GDServerConnect.bindThirdAccount and reports the outcome
	 * under the "bindPhone" method id, using the same reply path as login.
	 */
	public void postClientBindParameWithCallback(final JSONObject params, final GDBindCallback callback) throws JSONException {
		GDServerConnect.bindThirdAccount(_activity, params, new GDHttpCallBack() {
			@Override
			public void onSuccess(JSONObject message) {
				GDLog.log("bind succ:" + message.toString());
				try {
					// Status is the server's integer "result", copied as is rather than mapped to
					// "0" or "1", and the server "message" is passed through when present. A
					// JSONException here, such as a missing "result", is only printed, so neither
					// callback nor the game hears anything.
					int status = message.getInt("result");
					JSONObject retMsg = new JSONObject();
					retMsg.put("type", GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME, "bindPhone"));
					retMsg.put("status", status);
					if (message.has("message")) {
						retMsg.put("message", message.getString("message"));
					}
					if (callback != null) {
						callback.onCallback(retMsg.toString());
					}
					sendLoginResultToGame(retMsg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String msg) {
				Log.e(GDServerInfo.LOG_TAG, "bind fail");
				String type = GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME, "bindPhone");
				JSONObject retMsg = new JSONObject();
				try {
					retMsg.put("type", type);
					// Failures report the string "1", while successes carry the integer taken from
					// the reply.
					retMsg.put("status", "1");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (callback != null) {
					callback.onCallback(retMsg.toString());
				}
				sendLoginResultToGame(retMsg);
				GDToolService.showTip(_activity, msg);
			}
		});
	}

	/**
	 * Lets platform code tell the game that a logout happened; the status is always "0".
	 */
	public final void sdkLogout() {
		JSONObject retMsg = new JSONObject();
		try {
			retMsg.put("type", GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME,"logout"));
			retMsg.put("status", "0");
			GDMsgService.sendMsgToGame(retMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards a status chosen by the caller under the "loginSDKResult" method id.
	 */
	public final void sdkLoginSDKResult(String status) {
		JSONObject retMsg = new JSONObject();
		try {
			retMsg.put("type", GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME,"loginSDKResult"));
			retMsg.put("status", status);
			GDMsgService.sendMsgToGame(retMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as sdkLoginSDKResult, using the "exit" method id.
	 */
	public final void sdkExit(String status) {
		JSONObject retMsg = new JSONObject();
		try {
			retMsg.put("type", GDPluginService.getPluginMethodID(PLUGIN_CHANNEL_CLASS_NAME,"exit"));
			retMsg.put("status", status);
			GDMsgService.sendMsgToGame(retMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the "action" field: "set" goes to handleSetUserInfo, which is empty here, and
	 * "get" goes to handleGetUserInfo. Any other value is ignored, and malformed JSON or a missing
	 * action is printed and swallowed.
	 */
	public void handleUserInfo(String jsonMsg) {
        try {
	        JSONObject msg = new JSONObject(jsonMsg);
	        String action = msg.getString("action");
			if (action.equals("set")) {
				handleSetUserInfo(msg);
			} else if (action.equals("get")) {
				handleGetUserInfo(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
    }

	/**
	 * Adds platformId, gameId, channel and childChannel to the game's own message and sends it
	 * back. Other keys the game sent return unchanged, while keys with these four names are
	 * overwritten.
	 */
	public void handleGetUserInfo(final JSONObject msg) {
		try {
			msg.put("platformId", GDServerInfo.platformId);
			msg.put("gameId", GDServerInfo.gameId);
			msg.put("channel", GDServerInfo.channel);
			msg.put("childChannel", GDServerInfo.childChannel);
			GDMsgService.sendMsgToGame(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void doSendCustomLog(JSONObject jsonObject) {
		GDLog.getInstance().doSendCustomLog(jsonObject);
	}

	/**
	 * Replies with the fixed type 1007 instead of a GDPluginService id. Channel and child channel
	 * are sent as integers, so a non-numeric value, including the "" default, throws
	 * NumberFormatException, which the JSONException catch does not cover. ANDROID_ID fills both
	 * deviceid and imei.
	 */
	public void getDeviceInfo(String jsonMsg) {
		try {
			JSONObject retMsg = new JSONObject();
			retMsg.put("type", 1007);
			retMsg.put("channel", Integer.parseInt(GDServerInfo.channel));	
			retMsg.put("subchannel", Integer.parseInt(GDServerInfo.childChannel));	
			retMsg.put("deviceid", GDToolService.getInstance().ANDROID_ID);
			retMsg.put("ip", GDToolService.getIp(_activity));
			retMsg.put("imei", GDToolService.getInstance().ANDROID_ID);
			retMsg.put("language", GDToolService.getMobileLanguage());
			retMsg.put("adchannel", GDServerInfo.adchannel);
			retMsg.put("adsubchannel", GDServerInfo.adsubchannel);
			retMsg.put("gamelogid", GDServerInfo.gamelogid);
			String bundleId = GDToolService.getPkName(_activity);
			retMsg.put("bundleId", bundleId);

			GDMsgService.sendMsgToGame(retMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
