/*
 * Looks up the host app's resource ids by name at runtime, using the Resources and package name
 * that init stores in static fields. The nested style and layout classes compute their ids with
 * getIdentifier when first touched, so init must run before then; otherwise getResources() returns
 * null and their static initialization fails. GetStyleable reads a field of the app's R styleable
 * class by reflection.
 */
package com.lanralor.core.http;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

/**
 * 资源id读取
 */
public class GDHttpResourceID {
    private static Resources mResources;
    private static String mPackageName;

    public static void init(Context context) {
        mResources = context.getResources();
        mPackageName = context.getPackageName();
    }

    public static Resources getResources() {
        return mResources;
    }

    public static String getPackageName() {
        return mPackageName;
    }

    /**
     * Loads the class named package name plus ".R", scans its nested classes for one named
     * styleable and returns the value of the field named key, or null when the class or field is
     * missing.
     */
    public static Object GetStyleable(String key) {
        Class<?>[] nestedClasses = null;
        try {
            Class<?> rClass = Class.forName(getPackageName() + ".R");
            nestedClasses = rClass.getDeclaredClasses();
            for (Class<?> nestedClass : nestedClasses) {
                if (nestedClass.getSimpleName().equals("styleable")) {
                    Field[] fields = nestedClass.getDeclaredFields();
                    for (Field field : fields) {
                        if (field.getName().equals(key)) {
                            try {
                                return field.get(null);
                            } catch (IllegalArgumentException | IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final class style {
        /**
         * getIdentifier returns 0 for a name not found in the package, so a missing style leaves
         * its field 0.
         */
        public static int AppBaseTheme = GDHttpResourceID.getResources().getIdentifier("AppBaseTheme", "style", getPackageName());

        public static int AppTheme = GDHttpResourceID.getResources().getIdentifier("AppTheme", "style", getPackageName());

        public static int LodingDialog = GDHttpResourceID.getResources().getIdentifier("LodingDialog", "style", getPackageName());
    }

    public static final class layout {

        public static int layout_progressbar = GDHttpResourceID.getResources().getIdentifier("layout_progressbar", "layout", getPackageName());
    }

    public static final class attr {

    }
}
