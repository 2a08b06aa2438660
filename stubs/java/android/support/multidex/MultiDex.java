// Stand-in for the support library's MultiDex: every class is on one class path here, so there
// are no secondary dex files to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    public static void install(Context context) {
    }
}
