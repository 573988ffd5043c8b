// Stand-in for SafeDK's injected bridge (no package exists; AppLovin's build plugin injects it): notes the application's start.
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
        Log.d("SafeDK", "onCreate " + application.getClass().getName());
    }
}
