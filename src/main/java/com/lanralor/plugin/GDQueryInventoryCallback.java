/*
 * Single-method callback that receives a result as a String.
 */
package com.lanralor.plugin;

public interface GDQueryInventoryCallback {
	public void onCallback(String json);
}
