/*
 * Builds signed, URL-encoded JSON requests for a payment server and sends each one through
 * GDHttpClient, which passes the reply to the caller's GDHttpCallBack. doPay places a charge
 * order, doVerify sends purchase data for checking to a URL the caller gives, and
 * getCallBackParams asks the server for parameters. All three read the static fields of
 * GDServerInfo, so those must be set before any call. Each request body is made by getUrlParam,
 * and doPay and getCallBackParams post to paths under GDServerInfo.serverIP.
 */
package com.lanralor.googlepay;

import android.app.Activity;
import android.util.Log;

import com.lanralor.core.GDMD5;
import com.lanralor.core.http.GDHttpCallBack;
import com.lanralor.core.http.GDHttpClient;
import com.lanralor.server.GDServerInfo;
import com.lanralor.server.log.GDLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GDGooglePayTools {
	/**
	 * Key put before the purchase strings when doVerify builds its MD5 sign.
	 */
	public static String MD5KEY="YOUR_MD5_KEY";

	/**
	 * Returns tag=URL-encoded JSON text, so tag "data" with {"a":1} gives data=%7B%22a%22%3A1%7D;
	 * a null object gives null.
	 */
	public static String getUrlParam(JSONObject param, String tag) {
		if (param == null) {
			return null;
		}

		String data = "";
		try {
			data = URLEncoder.encode(param.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tag + "=" + data;
	}

	// 充值
	public static void doPay(Activity currentActivity,JSONObject productInfo,String orderNo,String purchaseData,
			String accountId, String money, String text,
			String gameServerParam, final GDHttpCallBack callBack) {

		try {
			StringBuffer signData = new StringBuffer();
			// The fields are joined in this fixed order, and the MD5 of the joined text becomes
			// the "sign" field below, so the order must stay as it is.
			signData.append("publicKey=")
					.append(GDServerInfo.publicKey)
					.append("&")
					.append("gameId")
					.append("=")
					.append(GDServerInfo.gameId)
					.append("&")
					.append("platformId")
					.append("=")
					.append(GDServerInfo.platformId)
					.append("&")
					.append("accountId")
					.append("=")
					.append(accountId)
					.append("&")
					.append("chargeType")
					.append("=")
					.append(GDServerInfo.chargeType)
					.append("&")
					.append("payType")
					.append("=")
					.append(GDServerInfo.payType)
					.append("&")
					.append("param")
					.append("=")
					.append(text)
					.append("&")
					.append("gameServerParam")
					.append("=")
					.append(gameServerParam)

					.append("&")
					.append("act")
					.append("=")
					.append("1002")
					.append("&")
					.append("channel")
					.append("=")
					.append(GDServerInfo.channel)
					.append("&")
					.append("childChannel")
					.append("=")
					.append(GDServerInfo.childChannel);

			GDLog.log("充值签名前数据为" + GDLog.encryptLog(signData.toString()));
			JSONObject param = new JSONObject();

			// getString and getInt throw JSONException when a key is missing, so the catch below
			// stops the method and no request is sent.
			param.put("actorid", productInfo.getString("actorid"));
			param.put("actorlevel", productInfo.getString("actorlevel"));
			param.put("areaid", productInfo.getString("areaid"));
			param.put("opersys", "1");// 1表示安卓
			param.put("adchannel", productInfo.getInt("adchannel"));
			param.put("adsubchannel", productInfo.getString("adsubchannel"));
			param.put("logGameId", productInfo.getString("logGameId"));
			param.put("deviceid", productInfo.getString("deviceid"));
			param.put("edition", productInfo.getString("edition"));
			param.put("language", productInfo.getString("language"));
			param.put("bundleId", productInfo.getString("bundleId"));

			param.put("act", "1002");
			param.put("sign", GDMD5.toMD5(signData.toString()));
			param.put("param", text);
			param.put("accountId", accountId);
			param.put("chargeType", GDServerInfo.chargeType);
			param.put("gameId", GDServerInfo.gameId);
			param.put("platformId", GDServerInfo.platformId);
			param.put("payType", GDServerInfo.payType);
			param.put("gameServerParam", gameServerParam);
			param.put("channel", GDServerInfo.channel);
			param.put("money", money);
			param.put("version", GDServerInfo.sdkVersion);
			param.put("platformId", GDServerInfo.platformId);
			param.put("childChannel",
					GDServerInfo.childChannel);

			// Spaces are removed from the server address before the path is added.
			String url = GDServerInfo.serverIP.replace(" ", "")
					+ "/usercenter/chargeManager.do";

			GDLog.log(param.toString());
			String data = getUrlParam(param, "data");

			GDHttpClient client = new GDHttpClient();
			client.Ok(data, url, currentActivity, callBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void doVerify(Activity currentActivity,String signData
			,String purchaseData,String thisRoot,String orderNo,final GDHttpCallBack callBack) {
				
		try {
			// The three strings are joined with no separators before hashing.
			String sign=MD5KEY+signData+purchaseData;
			Log.d(GooglePayService.LOG_TAG,GDMD5.toMD5(sign));
			JSONObject param = new JSONObject();
			param.put("signdata", signData);

			param.put("signature", purchaseData);

			param.put("sign", GDMD5.toMD5(sign));

			// The order number is sent under the key "userId".
			param.put("userId", orderNo);

			param.put("platId", GDServerInfo.platformId);
			param.put("gameId", GDServerInfo.gameId);
			param.put("chargeType", GDServerInfo.chargeType);
			param.put("payType", GDServerInfo.payType);

			String data = getUrlParam(param, "notifyData");
			GDHttpClient client = new GDHttpClient();
			// The request goes to the URL passed in as thisRoot, not to serverIP.
			client.Ok(data, thisRoot, currentActivity, callBack);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 获得签名
	 */
	public static String getSign(String publicKey, JSONObject obj) {
		// 签名前数据：按键名排序拼接
		String signData = "publicKey=" + publicKey + "&";
		// The keys are copied into a list because the JSON key iterator has no set order, and
		// sorting gives a repeatable sign input.
		List<String> keys = new ArrayList<String>();
		Iterator<String> it = obj.keys();

		while (it.hasNext()) {
			keys.add(it.next());
		}
		// The natural String order is case-sensitive, so "payType" comes before "platformId"
		// because 'a' sorts before 'l'.
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			try {
				Object origin = obj.get(key);

				// Only Integer, Long, String, Double, Float and Boolean values are added; nested
				// objects, arrays and JSON null are left out of the sign input.
				if (origin instanceof Integer) {
					signData += key + "=" + origin + "&";
				} else if (origin instanceof Long) {
					signData += key + "=" + origin + "&";
				} else if (origin instanceof String) {
					signData += key + "=" + origin + "&";
				} else if (origin instanceof Double) {
					signData += key + "=" + origin + "&";
				} else if (origin instanceof Float) {
					signData += key + "=" + origin + "&";
				} else if (origin instanceof Boolean) {
					signData += key + "=" + origin + "&";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Removes the final '&'. The text always ends in one because it starts as
		// "publicKey=...&". For example, key K with {gameId:5, chargeType:2} gives
		// "publicKey=K&chargeType=2&gameId=5".
		signData = signData.substring(0, signData.length() - 1);
		return GDMD5.toMD5(signData);

	}

	public static void getCallBackParams(Activity currentActivity,
			final GDHttpCallBack callBack) {
		try {
			JSONObject param = new JSONObject();
			param.put("platformId", GDServerInfo.platformId);
			param.put("gameId", GDServerInfo.gameId);
			param.put("chargeType", GDServerInfo.chargeType);
			param.put("payType", GDServerInfo.payType);

			// The sign is computed before "sign" itself is put into param, so it is not part of
			// its own input.
			String sign = getSign(GDServerInfo.publicKey, param);
			param.put("sign", sign);
			String url = GDServerInfo.serverIP.replace(" ", "")
					+ "/usercenter/comm/getParams.do";

			String data = getUrlParam(param, "data");

			GDHttpClient client = new GDHttpClient();
			client.Ok(data, url, currentActivity, callBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
