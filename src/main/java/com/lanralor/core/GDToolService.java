package com.lanralor.core;

import android.app.Activity;
import android.provider.Settings;

import com.lanralor.tool.GDToolUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Device facts the SDK sends with its requests. Init must run before ANDROID_ID is read.
 */
public class GDToolService {

	/**
	 * Created on first use; ANDROID_ID stays null until Init runs.
	 */
	private static GDToolService _instance;

	public String ANDROID_ID;

	public static GDToolService getInstance() {
		if (_instance == null) {
			_instance = new GDToolService();
		}
		return _instance;
	}

	public void Init(Activity activity) {
		ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getMobileOS() {
		return "android";
	}

	public static String getMobileLanguage() {
		// This is the language code only, e.g. "en" for en_US, with no region.
		return Locale.getDefault().getLanguage();
	}

	public static String getPkName(Activity activity) {
		return activity.getPackageName();
	}

	/**
	 * The first IPv4 address of an interface that is up and not loopback, or "" when none.
	 */
	public static String getIp(Activity activity) {
		try {
			// Any failure while listing the interfaces also ends in "".
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					// IPv6 addresses are skipped. Enumeration order decides which interface's IPv4
					// address is returned.
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Apps may no longer read the IMEI, so ANDROID_ID stands in for it.
	 */
	public static String getIMEI(Activity activity) {
		// This is null if Init has not run.
		return getInstance().ANDROID_ID;
	}

	public static void showTip(Activity activity, String msg) {
		GDToolUtils.showToast(activity, msg);
	}
}
