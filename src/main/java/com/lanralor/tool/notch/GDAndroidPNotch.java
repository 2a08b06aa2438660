/*
 * Detects display cutouts through the platform DisplayCutout API (API 28 and up) and reports
 * results through listener callbacks rather than return values. Each inset query posts a Runnable
 * to the activity's decor view so the root window insets are read once the view is attached, since
 * getRootWindowInsets returns null before that. getNotchHeight first works out a safe-inset size
 * and then calls hasNotch to decide whether to use the status bar height instead, so its answer
 * comes after two posted runnables. The vendor classes in this package hand off to this class when
 * their own check finds no notch on API 28 and up.
 */
package com.lanralor.tool.notch;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.lanralor.tool.GDNotchFactory;
import com.lanralor.tool.NotchPhoneUtils;
import com.lanralor.tool.notch.notchInterface.GDINotch;

import java.util.Arrays;
import java.util.List;

public class GDAndroidPNotch implements GDINotch {

    @Override
    public void hasNotch(Activity activity, final NotchPhoneUtils.OnCutoutListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        // Posting defers the read until the decor view is attached, so the listener is called
        // later from the view's message queue, not during this call.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                boolean isNotch = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> rectList = displayCutout.getBoundingRects();
                            // A notch is reported only when at least one bounding rect exists; a
                            // non-null cutout with an empty list counts as no notch.
                            if (rectList != null && rectList.size() > 0) {
                                isNotch = true;
                                // Detail listeners also receive one safe inset, the first nonzero
                                // one in the order top, bottom, left, right: for example top 0 and
                                // left 96 reports 96. If all four are zero, onCutout is skipped.
                                // Any onCutout call comes before isHasCutout.
                                if (listener instanceof NotchPhoneUtils.OnCutoutDetailListener) {
                                    if (displayCutout.getSafeInsetTop() != 0) {
                                        ((NotchPhoneUtils.OnCutoutDetailListener) listener).onCutout(displayCutout.getSafeInsetTop());
                                    } else if (displayCutout.getSafeInsetBottom() != 0) {
                                        ((NotchPhoneUtils.OnCutoutDetailListener) listener).onCutout(displayCutout.getSafeInsetBottom());
                                    } else if (displayCutout.getSafeInsetLeft() != 0) {
                                        ((NotchPhoneUtils.OnCutoutDetailListener) listener).onCutout(displayCutout.getSafeInsetLeft());
                                    } else if (displayCutout.getSafeInsetRight() != 0) {
                                        ((NotchPhoneUtils.OnCutoutDetailListener) listener).onCutout(displayCutout.getSafeInsetRight());
                                    }
                                }
                            }
                        }
                    }
                }
                // Every path through run reaches this line, including API below 28 and null insets
                // or cutout, so isHasCutout is called exactly once, with false as the default.
                listener.isHasCutout(isNotch);
            }
        });
    }


    /**
     * This check ignores the cutout API. It only tests whether Build.MODEL appears, by exact
     * case-sensitive match, in the list from LoadNotchConfig. A null list gives false, and the
     * listener is called synchronously.
     */
    @Override
    public void hasRound(Activity activity, final NotchPhoneUtils.OnRoundScreenListener listener) {
        boolean hasNotchInScreen = false;
        String model = Build.MODEL;
        Log.d("GOOD321_GDToolUtils", "其他品牌判断刘海,当前手机型号为：" + model);
        String[] models = NotchPhoneUtils.LoadNotchConfig(activity);
        if (models != null) {
            hasNotchInScreen = Arrays.asList(models).contains(model);
        }

        listener.isHasRound(hasNotchInScreen);
    }

    /**
     * The result is in pixels. In portrait it is the top safe inset. Otherwise it is the left
     * inset, or the right inset when left is zero: for example, landscape with left 0 and right 88
     * gives 88.
     */
    @Override
    public void getNotchHeight(final Activity activity, final NotchPhoneUtils.OnCutoutDetailListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                float top = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            if (activity.getResources()
                                    .getConfiguration().orientation
                                    == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                                top = displayCutout.getSafeInsetTop();


                            } else {
                                if (displayCutout.getSafeInsetLeft() == 0) {
                                    top = displayCutout.getSafeInsetRight();
                                } else {
                                    top = displayCutout.getSafeInsetLeft();
                                }
                            }

                        }
                    }
                }

                // A zero inset with a confirmed cutout means the chosen edge has no inset, so the
                // status bar height is reported instead. With no cutout, the zero is passed
                // through.
                final float finalTop = top;
                // hasNotch posts a second Runnable. It is given a plain OnCutoutListener, so its
                // own per-edge onCutout reporting is skipped and only isHasCutout fires here.
                hasNotch(activity, new NotchPhoneUtils.OnCutoutListener() {
                    @Override
                    public void isHasCutout(boolean hasCutout) {
                        if (finalTop == 0 && hasCutout) {
                            listener.onCutout(NotchPhoneUtils.getStatusBarHeight(activity));
                        } else {
                            listener.onCutout(finalTop);
                        }
                    }
                });
            }
        });
    }

    /**
     * The return value is true on every path, so callers must read the answer from the listener.
     * The listener is called synchronously on the two early exits and from a posted Runnable
     * otherwise.
     */
    @Override
    public boolean isHideDisplayArea(final Activity activity, final NotchPhoneUtils.OnIsHideDisplayAreaListener onIsHideDisplayAreaListener) {
        // When GDNotchFactory's vendor check passes and the secure setting is 1, the answer is
        // true without reading insets. A missing setting reads as 0.
        if (GDNotchFactory.getInstance().isHuawei() && (Settings.Secure.getInt(activity.getContentResolver(), "display_notch_status", 0) == 1)) {
            if (onIsHideDisplayAreaListener != null) {
                onIsHideDisplayAreaListener.isHideDisplayArea(true);
            }
            return true;
        }

        final View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            Log.e("GOOD321_GDToolUtils", "decorView为空");
            if (onIsHideDisplayAreaListener != null) {
                onIsHideDisplayAreaListener.isHideDisplayArea(false);
            }
            return true;
        }

        decorView.post(new Runnable() {
            @Override
            public void run() {
                DisplayCutout displayCutout = null;
                // Below API 28, displayCutout stays null and goes to the null branch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowInsets windowInsets = decorView.getRootWindowInsets();
                        displayCutout = windowInsets.getDisplayCutout();
                    }
                }

                // A null cutout is answered with true.
                if (displayCutout == null) {
                    Log.e("GOOD321_GDToolUtils", "displayCutout为空");
                    if (onIsHideDisplayAreaListener != null) {
                        onIsHideDisplayAreaListener.isHideDisplayArea(true);
                    }
                    return;
                }

                List<Rect> rects = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    rects = displayCutout.getBoundingRects();
                }
                //刘海区域
                if (rects != null && rects.size() != 0) {
                    {
                        // A non-empty bounding-rect list is answered with false. The loop below
                        // only logs each rect along with the four safe insets.
                        if (onIsHideDisplayAreaListener != null) {
                            onIsHideDisplayAreaListener.isHideDisplayArea(false);
                        }
                        Log.e("GOOD321_GDToolUtils", "刘海屏数量:" + rects.size());
                        for (Rect rect : rects) {
                            Log.e("GOOD321_GDToolUtils", "刘海屏区域：" + rect);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                Log.e("GOOD321_GDToolUtils", "安全区域距离屏幕左边的距离 SafeInsetLeft:" + displayCutout.getSafeInsetLeft());
                                Log.e("GOOD321_GDToolUtils", "安全区域距离屏幕右部的距离 SafeInsetRight:" + displayCutout.getSafeInsetRight());
                                Log.e("GOOD321_GDToolUtils", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + displayCutout.getSafeInsetTop());
                                Log.e("GOOD321_GDToolUtils", "安全区域距离屏幕底部的距离 SafeInsetBottom:" + displayCutout.getSafeInsetBottom());
                            }
                        }
                    }
                } else {
                    // An empty or missing rect list is also answered with false.
                    if (onIsHideDisplayAreaListener != null) {
                        onIsHideDisplayAreaListener.isHideDisplayArea(false);
                    }
                    Log.e("GOOD321_GDToolUtils", "不是刘海屏");
                }
            }
        });

        return true;
    }
}
