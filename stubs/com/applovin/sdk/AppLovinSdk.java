// Stand-in for the AppLovin MAX SDK entry point: one instance per process, initialised on the main thread with its settings.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings;
    private final Context context;
    private String mediationProvider;
    private AppLovinSdkConfiguration configuration;

    private AppLovinSdk(AppLovinSdkSettings settings, Context context) {
        this.settings = settings;
        this.context = context.getApplicationContext();
    }

    /** The first call's settings stay in force for the process. */
    public static synchronized AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        if (instance == null) instance = new AppLovinSdk(settings, context);
        return instance;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        return getInstance(new AppLovinSdkSettings(context), context);
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    /** Answers on the main thread, as the SDK does, once the user's consent-flow geography is known. */
    public void initializeSdk(SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (configuration == null) {
                configuration = new AppLovinSdkConfiguration(settings.getTermsAndPrivacyPolicyFlowSettings(), context);
            }
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }

    /** The mediation debugger: the ad units and parameters the SDK runs with, written to the log. */
    public void showMediationDebugger() {
        // This writes one log line instead of opening the MAX SDK's mediation debugger screen.
        Log.i("AppLovinSdk", "provider=" + mediationProvider + " initialized=" + isInitialized()
                + " adUnits=" + settings.getInitializationAdUnitIds() + " extras=" + settings.getExtraParameters());
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
