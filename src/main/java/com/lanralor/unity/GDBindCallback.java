package com.lanralor.unity;

/**
 * Receives the bind result as a JSON string.
 */
public interface GDBindCallback {
	/**
	 * The result is JSON text, which the receiver must parse itself.
	 */
	void onCallback(String result);
}
