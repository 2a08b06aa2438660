package com.lanralor.unity;

/**
 * Receives the login result as a JSON string.
 */
public interface GDLoginCallback {
	/**
	 * The result is JSON text, which the receiver must parse itself.
	 */
	void onCallback(String result);
}
