/*
 * Mutable, Serializable holder for one campaign ad's ids, type, channel, image path, click URL,
 * title and sponsor name, filled field by field through setters. Only adId, campaignId,
 * campaignType and adClickUrl have getters; channelId, imagePath and sponsoredName are read back
 * only by toString, and title is never read.
 */
package app.seltera.campaign;

import java.io.Serializable;

public class CampaignData implements Serializable {
    private int adId;
    private int campaignId;
    private int campaignType;
    private int channelId;
    private String imagePath;
    private String adClickUrl;
    private String title;
    private String sponsoredName;

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(int campaignType) {
        this.campaignType = campaignType;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAdClickUrl() {
        return adClickUrl;
    }

    public void setAdClickUrl(String adClickUrl) {
        this.adClickUrl = adClickUrl;
    }

    public void setSponsoredName(String sponsoredName) {this.sponsoredName = sponsoredName;}

    /**
     * Builds a one-line dump for logging; title is left out, and sponsoredName follows the click
     * URL with no separator, e.g. "adClickUrl=nullsponsoredName=null]".
     */
    @Override
    public String toString() {
        return  "Campaign Data: [adId= " + adId + ", campaignId= " + campaignId + ", campaignType= " + campaignType + ", channelId= " + channelId +
                ", imagePath= " + imagePath + ", adClickUrl=" + adClickUrl + "sponsoredName=" + sponsoredName + "]";
    }
}
