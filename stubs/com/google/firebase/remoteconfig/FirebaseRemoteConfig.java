// Stand-in for Firebase Remote Config: no service behind it. The app sets no defaults, so every key answers
// false, as the real service does with nothing configured, unless values were set with setConsoleValues
// (what the console would set); those count as already fetched and activated.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> consoleValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /**
     * What the console would set: replaces all values with the given key/value texts (null clears them all).
     * A boolean key is true for the value "true" or "1" (any case).
     */
    public static void setConsoleValues(Map<String, String> values) {
        synchronized (consoleValues) {
            consoleValues.clear();
            if (values != null) consoleValues.putAll(values);
        }
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    public void fetchAndActivate() {
    }

    public boolean getBoolean(String key) {
        String value;
        synchronized (consoleValues) {
            value = consoleValues.get(key);
        }
        if (value == null) return false;
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }
}
