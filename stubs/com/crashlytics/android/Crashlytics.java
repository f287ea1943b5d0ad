// Stand-in for the Crashlytics SDK, which no registry serves: nothing is reported; log lines go to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        // Logcat only; Crashlytics also keeps the line for crash reports.
        Log.println(priority, tag, msg);
    }
}
