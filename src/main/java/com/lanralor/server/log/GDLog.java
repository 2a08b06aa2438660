/*
 * Builds signed JSON log records, queues them in a local SQLite table, and uploads them one at a
 * time to the server's log endpoint on a background timer. doSendCustomLog and doSendGoodUILog
 * each key a record by a dash-free random UUID and insert it. startSendLog schedules a task that
 * takes the first stored record, sets act to 1005, posts it as a form field, and deletes the row
 * by guid on a successful reply. The same singleton also posts device identifier details through
 * GDHttpClient, wraps preference reads and writes, and offers static level-filtered wrappers over
 * android.util.Log. getInstance must first run while GDActivity.currentActivity holds an Activity,
 * because the constructor casts it.
 */
package com.lanralor.server.log;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanralor.core.GDDES;
import com.lanralor.core.GDMD5;
import com.lanralor.core.GDToolService;
import com.lanralor.core.PreferencesHelper;
import com.lanralor.core.http.GDHttpCallBack;
import com.lanralor.core.http.GDHttpClient;
import com.lanralor.plugin.GDActivity;
import com.lanralor.server.GDServerInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GDLog {

	/**
	 * private data field define
	 */
	private static GDLog _Instance;

	/**
	 * Preferences named "GDLocalRecoed"; a successful sendIDFAToSDKServer reply sets
	 * "sendIDFAResult" to true here.
	 */
	private PreferencesHelper _localRecordMap;
	/**
	 * Pending upload queue: the doSend methods insert into it, and the timer task reads and
	 * deletes from it.
	 */
	private LogLocalDatabaseHelper _localLogDatabase;

	/**
	 * Non-null once startSendLog has scheduled uploads; OnDestory cancels it and sets it back to
	 * null so uploads can be started again.
	 */
	private Timer _sendLogTimer;
	private TimerTask _sendLogTask;

	// 定义log 级别 begin
	public static final String BASE_TAG = "GOODSDK";
	/**
	 * Levels rise from 1 to 3; printLog prints a message only if its level is at least currLevel,
	 * so with currLevel 3 both log (1) and warn (2) are dropped.
	 */
	public static final int LEVEL_ALL = 1;
	public static final int LEVEL_WARNING = LEVEL_ALL + 1;
	public static final int LEVEL_ERROR = LEVEL_WARNING + 1;
	public static int currLevel = LEVEL_ALL;
	// 定义log 级别 end

	private Activity _activity;

	/**
	 * private constructor to implement singleton
	 */
	private GDLog(Context context) {
		// Throws ClassCastException if the context is not an Activity.
		_activity = (Activity) context;
		_localRecordMap = new PreferencesHelper(context, "GDLocalRecoed");
		_localLogDatabase = new LogLocalDatabaseHelper(context);
	}

	/**
	 * public interface
	 */
	public static GDLog getInstance() {
		// Created on the first call with the activity current at that moment; later calls reuse it
		// even if that activity changes.
		if (null == _Instance) {
			_Instance = new GDLog(GDActivity.currentActivity);
		}
		return _Instance;
	}

	/**
	 * Lets the upload task wipe the table at most once, the first time it finds no stored record.
	 */
	private boolean needClearTable = true;

	public void doSendCustomLog(JSONObject jsonObj) {
		try {
			// A missing key throws JSONException, which is caught below, so the log is dropped.
			String content = (String) jsonObj.get("CustomGameLog");

			String sdkGameId = GDServerInfo.gameId;

			String guid = getUUID();

			JSONObject sendJsonObj = new JSONObject();
			sendJsonObj.put("gameLog", content);
			sendJsonObj.put("act", 1005);
			sendJsonObj.put("guid", guid);
			sendJsonObj.put("idfa", "");
			sendJsonObj.put("platId", "");
			sendJsonObj.put("sdkGameId", sdkGameId);

			// Signed over the same values placed in the JSON, with empty idfa and platId, using
			// the log public key.
			String sign = getSign(content, guid, "", 1005, "", sdkGameId);
			sendJsonObj.put("sign", sign);

			// The row is stored before the timer starts, so the first run one second later can
			// already find it.
			_localLogDatabase.insert(guid, sendJsonObj.toString());

			startSendLog();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void doSendGoodUILog(JSONObject logObj) {
		try {
			String publickey = GDServerInfo.publicKey;

			String contentStr = logObj.toString();
			String guid = getUUID();
			String sdkGameId = GDServerInfo.gameId;

			JSONObject logJson = new JSONObject();
			logJson.put("act", 1006);
			logJson.put("gameLog", contentStr);
			logJson.put("guid", guid);
			// The Android ID goes into the idfa field; null becomes "" so the JSON and the signed
			// string hold the same value.
			String idfa = GDToolService.getInstance().ANDROID_ID;
			if (idfa == null) {
				idfa = "";
			}
			logJson.put("idfa", idfa);
			logJson.put("platId", "140");
	  		logJson.put("sdkGameId", sdkGameId);

			// Same key=value&... layout as getSign, but signed with GDServerInfo.publicKey and the
			// real idfa and platId "140"; the values are not URL-encoded before hashing.
			StringBuilder sb = new StringBuilder();
			sb.append("publicKey=").append(publickey);
			sb.append("&act=").append(1006);
			sb.append("&gameLog=").append(contentStr);
			sb.append("&guid=").append(guid);
			sb.append("&idfa=").append(idfa);
			sb.append("&platId=").append("140");
			sb.append("&sdkGameId=").append(sdkGameId);

			String md5 = GDMD5.toMD5(sb.toString());

			logJson.put("publicKey", publickey);
			logJson.put("sign", md5);

			// Only stored; it is uploaded once some call to startSendLog has the timer running.
			_localLogDatabase.insert(guid, logJson.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * For content "x", guid "ab" and act 1005 the hashed text is
	 * "publicKey=<key>&act=1005&gameLog=x&guid=ab&idfa=&platId=&sdkGameId=<id>".
	 */
	private String getSign(String content, String guid, String idfa, int act,
			String platId, String sdkGameId) {
		StringBuilder sb = new StringBuilder();
		sb.append("publicKey=").append(GDServerInfo.logPublicKey);
		sb.append("&act=").append(act);
		sb.append("&gameLog=").append(content);
		sb.append("&guid=").append(guid);
		sb.append("&idfa=").append(idfa);
		sb.append("&platId=").append(platId);
		sb.append("&sdkGameId=").append(sdkGameId);

		return GDMD5.toMD5(sb.toString());
	}

	/**
	 * 开启上传数据线程
	 */
	public void startSendLog() {

		// Prevents a second timer while one is already scheduled.
		if (null == _sendLogTimer) {
			// Daemon thread, so the timer does not keep the process alive.
			_sendLogTimer = new Timer(true);
			_sendLogTask = new TimerTask() {

				@Override
				public void run() {
					sendLogToSDKServer();
				}
			};
			// First run after 1000 ms, then every 10000 ms; each run sends at most one record, so
			// 6 queued records need about a minute when every send succeeds.
			_sendLogTimer.schedule(_sendLogTask, 1000L, 10000L);
		}
	}

	private void sendLogToSDKServer() {
		try {
			// 从数据库获取日志信息的json串
			String str = _localLogDatabase.query();
			log("数据库数据:" + str);
			// 获取为空表示数据库信息已经发送完成，首次时清空数据表
			if (str == null) {
				// A null result means the table has no rows.
				if (needClearTable) {
					_localLogDatabase.delete();
					needClearTable = false;
				}
				return;
			}
			// 数据不为空说明数据库有数据需要发送给sdk服务器
			String guid = _localLogDatabase.query(str);
			JSONObject jsonObj = new JSONObject(str);
			// 修改log为发送给中心服务器
			jsonObj.put("act", 1005);

			// 发送数据
			String logUrl = getLogUrl();
			str = beginRequest(logUrl, jsonObj);

			// A null or empty reply, as after an IOException, keeps the row so the next run
			// retries it.
			if (TextUtils.isEmpty(str)) {
				return;
			}
			JSONObject resultObj = new JSONObject(str);
			int code = resultObj.getInt("code");

			// The row is deleted only when the reply has code 0 and a non-empty guid; the reply
			// guid is not compared with the local one. A reply without "code" throws JSONException
			// and the row stays.
			if (code == 0 && resultObj.has("guid")) {
				String resultGuid = (String) resultObj.get("guid");
				if (!TextUtils.isEmpty(resultGuid)) {
					_localLogDatabase.delete(guid);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the parameters and returns the response body, or null when an IOException occurs.
	 */
	private String beginRequest(String logUrl, JSONObject object) {
		String res = null;
		HttpURLConnection urlConn = null;
		try {
			String parame = getGDParame(object);

			log("网络请求网址:" + logUrl);
			// 创建一个url对象
			URL url = new URL(logUrl);
			// 创建一个http连接
			urlConn = (HttpURLConnection) url
					.openConnection();
			// 使用IO流获取数据
			urlConn.setDoInput(true);

			urlConn.setDoOutput(true);
			urlConn.setConnectTimeout(GDHttpClient.TIME_OUT);
			urlConn.setReadTimeout(GDHttpClient.TIME_OUT);
			urlConn.setRequestMethod("POST");
			urlConn.setUseCaches(false);
			// Redirect replies are not followed, so their body is read as the result or the read
			// fails.
			urlConn.setInstanceFollowRedirects(false);
			urlConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConn.connect();

			// Null only when the object is null; otherwise the form body "data=..." is written.
			if (parame != null) {
				DataOutputStream out = new DataOutputStream(
						urlConn.getOutputStream());
				// writeBytes keeps only the low byte of each char, which is enough because URL
				// encoding leaves only ASCII.
				out.writeBytes(parame); // 发送的请求参数
				out.flush();
				out.close();
			}

			// 获得返回流
			InputStream inStream = urlConn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inStream));
			String ss = "";
			String inputLine = "";
			// Lines are joined without their line breaks.
			while ((inputLine = reader.readLine()) != null) {
				ss += inputLine;
			}
			inStream.close();
			reader.close();

			res = new String(ss.getBytes(), "utf-8");
			log("服务器数据来临:" + res);
			return res;
		} catch (IOException e) {
			log("msg = " + e.getMessage());
		} finally {
			if (urlConn != null) {
				// Runs on both success and failure, so the connection is released in either case.
				urlConn.disconnect();
			}
		}
		return res;
	}

	String getGDParame(JSONObject object) {
		if (object == null)
			return null;

		String logStr = "";
		try {
			// If encoding fails, logStr stays "" and the body is just "data=".
			logStr = URLEncoder.encode(object.toString(), "UTF-8");
			log("上传 sdk 服务器参数:" + object.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return "data=" + logStr;
	}

	/**
	 * A random UUID's 36 characters minus its 4 dashes give 32 hex characters.
	 */
	public static String getUUID() {
		String id = UUID.randomUUID().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c != '-') {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	private String getLogUrl() {
		// The trailing "?" adds no query; parameters travel in the POST body.
		return GDServerInfo.serverIP + "/usercenter/logger.do?";
	}

	// IDFA
	/**
	 * 上传idfa
	 * 
	 * @param userId
	 */
	public void sendIDFAToSDKServer(String userId) {
		String url = GDServerInfo.serverIP + "/usercenter/cpAddIdfa.do";

		try {
			JSONObject data = new JSONObject();
			JSONObject idfaInfor = new JSONObject();
			String idfa = GDToolService.getInstance().ANDROID_ID;

			idfaInfor.put("bundleId",
					GDToolService.getPkName(_activity));
			idfaInfor.put("gameId", GDServerInfo.gameId);
			if (idfa == null)
				idfaInfor.put("idfa", "");
			else
				idfaInfor.put("idfa", idfa);
			idfaInfor.put("logGameId", GDServerInfo.gamelogid);
			idfaInfor.put("platId", GDServerInfo.platformId);
			idfaInfor.put("userId", userId);
			idfaInfor.put("adChannelId", GDServerInfo.adchannel);
			idfaInfor.put("adSubChannelId", GDServerInfo.adsubchannel);

			String publicKey = GDServerInfo.publicKey;
			// The sign is MD5 of the public key directly followed by the idfaInfor JSON text, with
			// no separator.
			String str = publicKey + idfaInfor.toString();
			String sign = GDMD5.toMD5(str);
			log("str = " + idfaInfor.toString() + " , sign = " + sign);

			// Nested as a string, so the server receives exactly the text that was signed.
			data.put("idfaInfor", idfaInfor.toString());
			data.put("handset", 2);
			data.put("sign", sign);

			String end = "";
			try {
				end = URLEncoder.encode(data.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String requestParams = "data=" + end;

			// Asynchronous; failures are ignored, and only a success reply is inspected.
			new GDHttpClient().Ok(requestParams, url, _activity,
					new GDHttpCallBack() {

						@Override
						public void onFailure(String msg) {
						}

						@Override
						public void onSuccess(JSONObject resultObj) {
							try {
								int result = resultObj.getInt("result");
								// Only result 0 records success;
								// GetLocalRecordBoolean("sendIDFAResult") can read it later.
								if (result == 0) {
									_localRecordMap.setBoolean(
											"sendIDFAResult", true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							log("cpAddIdfa result = " + resultObj.toString());
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * false shows errors only; true shows every level.
	 */
	public static void ChangeLevel(boolean bFlag) {
		if (!bFlag) { // 非debug
			currLevel = LEVEL_ERROR;
		} else { // debug
			currLevel = LEVEL_ALL;
		}
	}

	public static String encryptLog(String message) {
		// Encrypts with GDDES keyed by GDServerInfo.SECRET_GOODSDK; none of the log methods here
		// call it.
		return GDDES.encrypt(message, GDServerInfo.SECRET_GOODSDK);
	}

	public static void log(String message) {
		printLog(message, LEVEL_ALL);
	}

	public static void warn(String message) {
		printLog(message, LEVEL_WARNING);
	}

	public static void error(String message) {
		printLog(message, LEVEL_ERROR);
	}

	private static void printLog(String message, int level) {
		if (currLevel > level) {
			return;
		}

		if (level == LEVEL_ALL) {
			Log.d(BASE_TAG, message);
		} else if (level == LEVEL_WARNING) {
			Log.w(BASE_TAG, message);
		} else if (level == LEVEL_ERROR) {
			Log.e(BASE_TAG, message);
		}
	}

	public String GetLocalRecordString(String key) {
		// A missing key yields "".
		return _localRecordMap.getString(key, "");
	}

	public void SetLocalRecordString(String key, String value) {
		_localRecordMap.setString(key, value);
	}

	public Boolean GetLocalRecordBoolean(String key) {
		// A missing key yields false.
		return _localRecordMap.getBoolean(key, false);
	}

	public void OnDestory() {
		if (_sendLogTimer != null) {
			// Cancelling stops future runs, but a run already in progress finishes.
			_sendLogTimer.cancel();
			_sendLogTimer = null;
		}
	}
}
