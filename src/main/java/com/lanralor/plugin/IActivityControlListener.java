/*
 * Declares hooks for dispatched generic motion and key events, each returning a boolean.
 */
package com.lanralor.plugin;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface IActivityControlListener {
	public boolean dispatchGenericMotionEvent(MotionEvent event);
	public boolean dispatchKeyEvent(KeyEvent event);
}
