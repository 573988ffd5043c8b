// Stand-in for the AppLovin MAX SDK settings: keeps what the app sets before the SDK starts.
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinSdkSettings {
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings =
            new AppLovinTermsAndPrivacyPolicyFlowSettings();
    private final Map<String, String> extraParameters = new HashMap<>();
    private List<String> initializationAdUnitIds = new ArrayList<>();
    /**
     * The exception-handler and creative-debugger flags are only stored here. Nothing reads them,
     * unlike in the MAX SDK.
     */
    private boolean exceptionHandlerEnabled = true;
    private boolean creativeDebuggerEnabled = true;

    public AppLovinSdkSettings(Context context) {
    }

    public void setExceptionHandlerEnabled(boolean enabled) {
        exceptionHandlerEnabled = enabled;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public void setInitializationAdUnitIds(List<String> adUnitIds) {
        initializationAdUnitIds = new ArrayList<>(adUnitIds);
    }

    public List<String> getInitializationAdUnitIds() {
        return Collections.unmodifiableList(initializationAdUnitIds);
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return Collections.unmodifiableMap(extraParameters);
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }
}
