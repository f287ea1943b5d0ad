package app.seltera.redeemucoins;

/**
 * An ad-network row of the earn list (table seltera_adnetworks): display position, network name
 * and the image key that names its logo drawable and its handler in PartnerListAdapter.
 */
public class VoucherDetails {
    private int displayId;
    private String networkName;
    /**
     * Serves both as the logo drawable name and as the handler key in PartnerListAdapter, so
     * renaming it affects both.
     */
    private String networkImage;

    /**
     * Lets a row be filled through the setters.
     */
    public VoucherDetails() {
    }

    public VoucherDetails(int displayId, String networkName, String networkImage) {
        this.displayId = displayId;
        this.networkName = networkName;
        this.networkImage = networkImage;
    }

    public int getDisplayId() {
        return displayId;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkImage() {
        return networkImage;
    }

    public void setNetworkImage(String networkImage) {
        this.networkImage = networkImage;
    }
}
