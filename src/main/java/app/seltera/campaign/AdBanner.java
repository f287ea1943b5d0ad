/*
 * Holds one banner's id, position index, image URL and click URL, set once by the constructor; the
 * index and both URLs can be read back, the id cannot.
 */
package app.seltera.campaign;

public class AdBanner {
    int id;
    int index;
    String imageUrl;
    String clickUrl;

    public AdBanner(int adId, int index, String imgUrl, String clkUrl) {
        this.id = adId;
        this.index = index;
        this.imageUrl = imgUrl;
        this.clickUrl = clkUrl;
    }

    public int getIndex() {
        return index;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
