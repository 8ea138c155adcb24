/*
 * Keeps strings in one private preferences file; get gives "" for a missing key.
 */
package net.talveren.gamelib.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value strings kept in the app's preferences, so they outlive a restart.
 */
public class LocalStorage {
    private static final String PREFERENCES_NAME = "gamelib";

    public static String get(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void put(Context context, String key, String value) {
        // apply updates memory at once, so a get right after sees the value, while the write to
        // disk happens later.
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
