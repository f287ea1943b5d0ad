// Stand-in for the Chartboost SDK's ChartboostDelegate, partly under the obfuscated names the app overrides (no
// registry serves it): shouldDisplayRewardedVideo, didFailToLoadRewardedVideo, b..g(String) = the rewarded-video
// cache/dismiss/close/click/display callbacks, didCompleteRewardedVideo(location, reward).
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
    public boolean shouldDisplayRewardedVideo(String location) {
        return true;
    }

    public void didFailToLoadRewardedVideo(String location, com.chartboost.sdk.Model.CBError.CBImpressionError error) {
    }

    public void b(String location) {
    }

    public void c(String location) {
    }

    public void d(String location) {
    }

    public void e(String location) {
    }

    public void f(String location) {
    }

    public void g(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }
}
