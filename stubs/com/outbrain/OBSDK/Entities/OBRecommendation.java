// Stand-in for the Outbrain SDK's OBRecommendation (bundled as com.outbrain.OBSDK; no registry serves it).
package com.outbrain.OBSDK.Entities;

/**
 * Nothing here sets the fields, so each getter gives null or false; thumbnail and disclosure are
 * empty objects, never null.
 */
public class OBRecommendation {
    public static class OBThumbnail {
        String url;

        public String getUrl() {
            return url;
        }
    }

    public static class OBDisclosure {
        String clickUrl;
        String iconUrl;

        public String getClickUrl() {
            return clickUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    String content;
    String url;
    OBThumbnail thumbnail = new OBThumbnail();
    boolean paid;
    String sourceName;
    boolean displayDisclosureIcon;
    OBDisclosure disclosure = new OBDisclosure();

    public String getContent() {
        return content;
    }

    public OBThumbnail getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPaid() {
        return paid;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean shouldDisplayDisclosureIcon() {
        return displayDisclosureIcon;
    }

    public OBDisclosure getDisclosure() {
        return disclosure;
    }
}
