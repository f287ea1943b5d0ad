/*
 * Sends fire-and-forget AdChoices viewability pings. reportViewability walks the recommendations
 * of a response, and for each one flagged for reporting it queues an asynchronous GET to every
 * viewability URL. The requests go through the shared client from OkHttpClientProvider. Outcomes
 * are only logged; nothing is returned or retried.
 */
package com.outbrain.OBSDK.tracking;

import android.content.Context;
import android.util.Log;

import com.outbrain.OBSDK.client.OkHttpClientProvider;
import com.outbrain.OBSDK.entities.OBRecommendation;
import com.outbrain.OBSDK.entities.RecommendationsResponse;
import com.outbrain.OBSDK.impl.OBRecommendationImpl;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class is used for reporting AdChoices viewability to the server.
 */
public class AdChoicesTracker {

    public static void reportViewability(RecommendationsResponse odbResponse, Context context) {
        List<OBRecommendation> recommendations = odbResponse.getRecommendations();

        for (OBRecommendation recommendation : recommendations) {
            // The cast requires every recommendation to be an OBRecommendationImpl; any other type
            // throws ClassCastException.
            OBRecommendationImpl adItem = (OBRecommendationImpl) recommendation;

            if (adItem.shouldReportViewability()) {
                // Report ADC viewability
                String[] urls = adItem.getViewabilityUrls();
                for (String url : urls) {
                    sendViewabilityPing(url, context);
                }
            }
        }
    }

    private static void sendViewabilityPing(String url, Context context) {
        OkHttpClient okHttp = OkHttpClientProvider.getClient(context);

        Request req = new Request.Builder().url(url).build();

        // enqueue runs the call on OkHttp's dispatcher threads, so this method returns at once and
        // the callbacks run off the caller's thread.
        okHttp.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("AdsChoicesManager", "Error in sendAdChoicesViewabilityDataToServer: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Codes outside 200 to 299 are only logged with their status.
                if (!response.isSuccessful()) {
                    android.util.Log.e("AdsChoicesManager", "Error in sendAdChoicesViewabilityDataToServer Unexpexted response code: " + response.code());
                }
            }
        });
    }
}
