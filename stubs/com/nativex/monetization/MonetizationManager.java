// Stand-in for the NativeX monetization SDK's MonetizationManager (no registry serves it). No ad service here:
// sessions report failure, no ad is ever ready, fetching or showing one reports ERROR.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

public class MonetizationManager {
    static RewardListener rewardListener;

    public static void createSession(Context context, String appId, SessionListener listener) {
        if (listener != null) {
            listener.createSessionCompleted(false, false, "No ad service");
        }
    }

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void fetchAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
        if (listener != null) {
            listener.onEvent(AdEvent.ERROR, new AdInfo(placement), "No ad available");
        }
    }

    public static boolean isAdReady(NativeXAdPlacement placement) {
        return false;
    }

    public static void showReadyAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
        fetchAd(activity, placement, listener);
    }
}
