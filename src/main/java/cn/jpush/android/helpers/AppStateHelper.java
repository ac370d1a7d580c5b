/*
 * Asks the package manager whether a package is installed with a version code no lower than a
 * given minimum.
 */
package cn.jpush.android.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppStateHelper {

    private AppStateHelper() {
    }

    /** Whether the app is installed in at least the given version code. */
    public static boolean isAppInstalled(String packageName, int minVersion, Context context) {
        // A null or empty name counts as not installed, and the package manager is not queried.
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
