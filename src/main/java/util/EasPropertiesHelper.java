/*
 * Reads this app's own package info and puts its first-install and last-update times, in
 * milliseconds since the epoch, into a new JSON object.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/** The install properties sent along with a purchase for attribution. */
public class EasPropertiesHelper {
    public static JSONObject getProperties(Context context) throws PackageManager.NameNotFoundException, JSONException {
        // Flags 0 asks for no extra sections; callers must handle both the not-found and the JSON
        // exception.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject properties = new JSONObject();
        properties.put("firstInstallTime", info.firstInstallTime);
        properties.put("lastUpdateTime", info.lastUpdateTime);
        return properties;
    }
}
