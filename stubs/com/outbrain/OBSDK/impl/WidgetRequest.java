// Stand-in for the Outbrain SDK's internal WidgetRequest (bundled as com.outbrain.OBSDK; no registry serves it), as the
// bundled tracking caches use it: the widget index and the page URL.
package com.outbrain.OBSDK.impl;

public class WidgetRequest {
    int idx;
    String url;

    public int getIdx() {
        return idx;
    }

    public String getUrl() {
        return url;
    }
}
