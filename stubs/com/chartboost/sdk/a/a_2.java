// Stand-in for the Chartboost SDK's logging class under its obfuscated name a.a_2 (no registry serves it): Level is
// the logging level, a(tag, message) logs to logcat unless the level is NONE.
package com.chartboost.sdk.a;

import android.util.Log;

public class a_2 {
    public enum Level { NONE, INTEGRATION, ALL }

    public static Level level = Level.INTEGRATION;

    public static void a(String tag, String message) {
        if (level != Level.NONE) {
            Log.d(tag, message);
        }
    }
}
