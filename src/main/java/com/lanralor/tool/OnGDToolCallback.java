/*
 * A single-method callback that carries a string result; the permission fragment passes it JSON
 * text.
 */
package com.lanralor.tool;

public interface OnGDToolCallback{
    void onCallback(String data);
}
