// Stand-in for the Outbrain SDK's entry class (bundled as com.outbrain.OBSDK; no registry serves it). Registration
// keeps the partner key in the bundled SdkConfig; there is no recommendation service here, so every fetch reports
// failure on the main thread, as the SDK does when it gets nothing back.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Viewability.OBTextView;
import com.outbrain.OBSDK.config.SdkConfig;
import com.outbrain.OBSDK.entities.SdkSettings;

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

    public static String getOutbrainAboutURL(Context context) {
        return "https://www.outbrain.com/what-is/";
    }

    /**
     * Empty in this stub; the real SDK registers the title view so it can track and report the
     * widget's viewability.
     */
    public static void registerOBTextView(OBTextView titleView, String widgetId, String url) {
    }
}
