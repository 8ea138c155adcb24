/*
 * Passes info-level messages straight to Android's Log under the caller's tag.
 */
package net.talveren.gamelib.core;

import android.util.Log;

/**
 * Library log output.
 */
public class GLog {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
