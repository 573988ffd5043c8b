/*
 * Writes messages to the Android log under the tag "NativeAd". Debug and info output appear only
 * when enabled is set or force is passed, while warnings always appear.
 */
package app.filter;

import android.util.Log;

abstract class NativeAdLog {
  /**
   * Set once when the class loads, so a later change to the property is not seen unless this field
   * is assigned.
   */
  static boolean enabled = "1".equals(SystemProperties.get("debug.nativead.log"));

  public static void debug(String message) {
    if (enabled) {
      Log.d("NativeAd", message);
    }
  }

  public static void info(String message) {
    log(message, false);
  }

  /**
   * force lets a caller write at info level even while logging is disabled.
   */
  public static void log(String message, boolean force) {
    if (enabled || force) {
      Log.i("NativeAd", message);
    }
  }

  public static void warn(String message) {
    Log.w("NativeAd", message);
  }
}
