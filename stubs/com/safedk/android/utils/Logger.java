// Stand-in for SafeDK's injected logger (no package exists; AppLovin's build plugin injects it).
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
