/*
 * Tracks per URL whether the server reported APV for a widget request. The flag resets on the
 * request with index 0 and is then only raised to true by updateForResponse.
 */
package com.outbrain.OBSDK.tracking;

import android.util.Log;

import com.outbrain.OBSDK.entities.ResponseSettings;
import com.outbrain.OBSDK.impl.WidgetRequest;

import java.util.HashMap;

public class ApvCache {
    private final static HashMap<String, Boolean> apvFlags = new HashMap<>();

    public static boolean isViewed(WidgetRequest widgetReqNode) {
        // Index 0 starts a fresh cycle, so the URL's flag drops back to false; any later index
        // keeps the stored value.
        if (widgetReqNode.getIdx() == 0) {
            apvFlags.put(widgetReqNode.getUrl(), false);
        }
        // The URL must already have been seen with index 0; otherwise get returns null and
        // unboxing it throws.
        return apvFlags.get(widgetReqNode.getUrl());
    }

    public static void updateForResponse(ResponseSettings widgetAdAresponse, WidgetRequest widgetReqNode) {
        String url = widgetReqNode.getUrl();

        // No need to update further if apvFlag is already set to true.
        if (apvFlags.get(widgetReqNode.getUrl())) return;

        if (url == null) {
            Log.e("OBSDK", "updateAPVCacheForResponse - url is null...");
            return;
        }

        if (widgetAdAresponse.isApv()) {
            apvFlags.put(widgetReqNode.getUrl(), true);  // next calls to "isViewed" will now return true.
        }
    }
}
