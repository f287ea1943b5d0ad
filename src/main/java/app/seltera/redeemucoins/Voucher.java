package app.seltera.redeemucoins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A cash-out partner shown as a group of the redeem list (table unlokar_cashoutpartners): its id,
 * name, logo URL and the logo file saved under AppConfig.partnersPath.
 */
public class Voucher {
    private int partnerId;
    private String name;
    private String logoUrl;
    private String filePath;

    /**
     * filePath may name a file not yet saved, in which case getLogo returns null.
     */
    public Voucher(int partnerId, String name, String logoUrl, String filePath) {
        this.partnerId = partnerId;
        this.name = name;
        this.logoUrl = logoUrl;
        this.filePath = filePath;
    }

    public int getPartnerId() {
        return partnerId;
    }

    /** The key of this partner's options in AppConfig.redeemGifts, which is the partner id. */
    public int getAmount() {
        return partnerId;
    }

    /** The partner name, the group title. */
    public String getType() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /** The saved logo, decoded anew on each call (callers recycle what they get); null if absent. */
    public Bitmap getLogo() {
        // Read as a stream, not by file descriptor, which the Robolectric host can't open.
        try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
            // decodeStream returns null for data it cannot decode. The stream is closed either
            // way.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // A null or missing path, or a read error, ends here.
            return null;
        }
    }

    /** The logo for the cash-out confirmation. */
    public Bitmap getImage() {
        // Each call decodes a new bitmap that the caller owns.
        return getLogo();
    }
}
