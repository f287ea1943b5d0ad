// Stand-in for the Outbrain SDK's OBRequest (bundled as com.outbrain.OBSDK; no registry serves it).
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {
    public final String url;
    public final String widgetId;

    public OBRequest(String url, String widgetId) {
        this.url = url;
        this.widgetId = widgetId;
    }
}
