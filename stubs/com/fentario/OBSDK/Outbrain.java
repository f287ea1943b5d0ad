// Stand-in for the Outbrain SDK's entry class (bundled as com.fentario.OBSDK; no registry serves it). Registration
// keeps the partner key in the bundled SdkConfig; there is no recommendation service here, so every fetch reports
// failure on the main thread, as the SDK does when it gets nothing back.
package com.fentario.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.config.SdkConfig;
import com.fentario.OBSDK.entities.SdkSettings;

public class Outbrain {
    public static void register(Context context, String partnerKey) {
        if (!SdkConfig.initialized) {
            SdkConfig.getInstance().setSettings(new SdkSettings());
        }
        SdkConfig.getInstance().setPartnerKey(partnerKey);
    }

    public static void fetchRecommendations(OBRequest request, final RecommendationsListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOutbrainRecommendationsFailure(new OutbrainException("No recommendations"));
            }
        });
    }

    public static String getUrl(OBRecommendation recommendation) {
        return recommendation.getUrl();
    }
}
