package com.outbrain.OBSDK.tracking;

import com.outbrain.OBSDK.entities.OdbResponse;
import com.outbrain.OBSDK.impl.WidgetRequest;

import java.util.HashMap;

/**
 * ResponseCache should manage the ODBRec responses from the server.
 * A cache map Key-Value is used to store the targeting url and the matching response.
 */
public class ResponseCache {

    private final HashMap<String, String> responses = new HashMap<>();

    /**
     * Requests with idx 0 always miss, so they go to the server; later indexes reuse the stored
     * body for the same URL.
     */
    public String getResponse(WidgetRequest widgetReqNode) {
        if (widgetReqNode.getIdx() == 0) return null;

        if (responses.containsKey(widgetReqNode.getUrl())) {
            return responses.get(widgetReqNode.getUrl());
        }

        return null;
    }

    /**
     * An existing body for a URL is replaced only by an idx 0 response; others keep the first
     * stored one. Example: idx 0 body A, idx 2 body B, then A stays.
     */
    public void putResponse(OdbResponse odbResponse) {
        WidgetRequest widgetReqNode = odbResponse.getRequest();
        String body = odbResponse.getResult().getBody().getText();

        if (responses.containsKey(widgetReqNode.getUrl())) {

            if (widgetReqNode.getIdx() == 0) {
                responses.put(widgetReqNode.getUrl(), body);
            }

        } else {
            responses.put(widgetReqNode.getUrl(), body);
        }
    }
}
