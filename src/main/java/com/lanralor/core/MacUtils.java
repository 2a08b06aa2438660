package com.lanralor.core;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The Wi-Fi interface's hardware address.
 */
public class MacUtils {

	/**
	 * "aa:bb:cc:dd:ee:ff" of wlan0, or "" when there is no such interface or it has no address.
	 */
	public static String getMac() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = nif.getHardwareAddress();
				// An interface without a hardware address gives "", and later interfaces are not
				// searched.
				if (mac == null) {
					return "";
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// Each byte is written as two hex digits plus ':', and the trailing colon is
					// dropped. Six bytes give 17 characters.
					sb.append(String.format("%02x:", b & 0xff));
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
