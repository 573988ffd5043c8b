/*
 * Reads versionName from this app's own package info; the catch covers only a missing package, and
 * versionName itself can be null when the manifest sets none.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {
    /** The app's version name, or "" when the package can't be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
