/*
 * Loads the gd_device_info native library when the class initializes and exposes one native static
 * int query.
 */
package com.lanralor.tool;

public class GDGetDeviceInfo {
    static{
        System.loadLibrary("gd_device_info");
    }

    public static native int GDGetGpuCoreNum();

}
