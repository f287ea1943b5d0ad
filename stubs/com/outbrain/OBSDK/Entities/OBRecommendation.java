// Stand-in for the Outbrain SDK's OBRecommendation (bundled as com.outbrain.OBSDK; no registry serves it).
package com.outbrain.OBSDK.Entities;

public class OBRecommendation {
    public static class OBThumbnail {
        String url;

        public String getUrl() {
            return url;
        }
    }

    String content;
    String url;
    OBThumbnail thumbnail = new OBThumbnail();

    public String getContent() {
        return content;
    }

    public OBThumbnail getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }
}
