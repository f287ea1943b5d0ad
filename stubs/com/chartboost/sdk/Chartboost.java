// Stand-in for the Chartboost SDK's Chartboost class (no registry serves it), with the one obfuscated name the app
// still calls: a(boolean) = setAutoCacheAds. No ad service here: no rewarded video is ever cached, and showing one
// reports NO_AD_FOUND to the delegate.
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

    public static void setLoggingLevel(com.chartboost.sdk.a.a_2.Level level) {
        com.chartboost.sdk.a.a_2.level = level;
    }

    /**
     * The lifecycle hooks do nothing here, while the SDK uses them to follow the host activity.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static boolean hasRewardedVideo(String location) {
        return false;
    }

    public static void showRewardedVideo(String location) {
        if (delegate != null) {
            delegate.didFailToLoadRewardedVideo(location, com.chartboost.sdk.Model.CBError.CBImpressionError.NO_AD_FOUND);
        }
    }
}
