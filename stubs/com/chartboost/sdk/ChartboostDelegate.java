// Stand-in for the Chartboost SDK's ChartboostDelegate under the obfuscated names the app overrides (no registry
// serves it): a(String) = shouldDisplayRewardedVideo, a(String, error) = didFailToLoadRewardedVideo, b..g(String) =
// the rewarded-video cache/dismiss/close/click/display callbacks, didCompleteRewardedVideo(location, reward).
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
    public boolean a(String location) {
        return true;
    }

    public void a(String location, com.chartboost.sdk.Model.CBError.b_2 error) {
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
