// Stand-in for the Chartboost SDK's logging class under its obfuscated name a.a_2 (no registry serves it): a_3 is
// the logging level, a(tag, message) logs to logcat unless the level is NONE.
package com.chartboost.sdk.a;

import android.util.Log;

public class a_2 {
    public enum a_3 { NONE, INTEGRATION, ALL }

    public static a_3 level = a_3.INTEGRATION;

    public static void a(String tag, String message) {
        if (level != a_3.NONE) {
            Log.d(tag, message);
        }
    }
}
