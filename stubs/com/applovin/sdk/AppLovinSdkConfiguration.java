// Stand-in for the AppLovin MAX SDK configuration: the user's consent-flow geography (debug setting, else the device's country).
package com.applovin.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppLovinSdkConfiguration {
    /** The EEA, the UK and Switzerland: where the consent flow asks for GDPR consent. */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk", "ee",
            "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es",
            "se", "is", "li", "no", "gb", "ch");

    private final ConsentFlowUserGeography geography;

    AppLovinSdkConfiguration(AppLovinTermsAndPrivacyPolicyFlowSettings flow, Context context) {
        if (flow.getDebugUserGeography() != null) {
            geography = flow.getDebugUserGeography();
        } else {
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String country = phone == null ? "" : phone.getSimCountryIso();
            if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
            geography = country.isEmpty() ? ConsentFlowUserGeography.UNKNOWN
                    : GDPR_COUNTRIES.contains(country.toLowerCase(Locale.ROOT)) ? ConsentFlowUserGeography.GDPR
                    : ConsentFlowUserGeography.OTHER;
        }
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return geography;
    }

    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }
}
