/*
 * Stand-in for the tray library's AppPreferences (not served by the registries here): a small
 * working key-value store kept in SharedPreferences, with the members this project calls.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values sit in one SharedPreferences file, unlike Tray's multi-process content-provider store.
 */
public class AppPreferences {
    /** The SharedPreferences file that holds the tray values. */
    public static final String PREFS_NAME = "tray_app_preferences";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }
}
