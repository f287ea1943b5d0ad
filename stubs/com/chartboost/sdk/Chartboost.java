// Stand-in for the Chartboost SDK's Chartboost class under the obfuscated names the app calls (no registry serves it):
// a/b/c/d/e/f(Activity) = onCreate/onStart/onResume/onPause/onStop/onDestroy, a(boolean) = setAutoCacheAds,
// a(String) = hasRewardedVideo, b(String) = showRewardedVideo. No ad service here: no rewarded video is ever
// cached, and showing one reports NO_AD_FOUND to the delegate.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
    static ChartboostDelegate delegate;
    static boolean autoCacheAds = true;

    public static void a(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void setLoggingLevel(com.chartboost.sdk.a.a_2.a_3 level) {
        com.chartboost.sdk.a.a_2.level = level;
    }

    public static void a(Activity activity) {
    }

    public static void b(Activity activity) {
    }

    public static void c(Activity activity) {
    }

    public static void d(Activity activity) {
    }

    public static void e(Activity activity) {
    }

    public static void f(Activity activity) {
    }

    public static boolean a(String location) {
        return false;
    }

    public static void b(String location) {
        if (delegate != null) {
            delegate.a(location, com.chartboost.sdk.Model.CBError.b_2.NO_AD_FOUND);
        }
    }
}
