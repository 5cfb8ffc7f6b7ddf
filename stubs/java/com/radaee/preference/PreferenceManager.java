// Stand-in for the Radaee SDK's PreferenceManager: one in-memory store reached through Companion and Companion_2.
package com.radaee.preference;

import java.util.HashMap;
import java.util.Map;

public class PreferenceManager {

    public static final PreferenceManager Companion = new PreferenceManager();
    public static final PreferenceManager Companion_2 = Companion;

    private final Map<String, Object> values = new HashMap<String, Object>();

    public PreferenceManager getInstance() {
        return this;
    }

    public String getString(String key, String defValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defValue;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }
}
