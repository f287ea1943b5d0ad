// Stand-in for the Outbrain SDK's OBRequest under its obfuscated name b.d (bundled as com.outbrain.OBSDK; no
// registry serves it): (url, widgetId).
package com.outbrain.OBSDK.b;

public class d {
    public final String url;
    public final String widgetId;

    public d(String url, String widgetId) {
        this.url = url;
        this.widgetId = widgetId;
    }
}
