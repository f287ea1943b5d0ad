package app.seltera.redeemucoins;

import java.io.Serializable;

/**
 * A redeemed voucher as VoucherFetchTask reads it: transaction, partner, denomination, coupon text,
 * validity and the gift-card id and PIN split out of the coupon text. Passed to WebActivity_Redeem
 * as a Serializable list.
 */
public class Voucher2 implements Serializable {
    /**
     * No serialVersionUID is declared, so field changes alter the serialized form passed between
     * activities.
     */
    private int transactionId;
    private int partnerId;
    private int denomination;
    private String couponCode;
    private String validity;
    private String giftCardId;
    private String giftCardPin;

    public Voucher2(int transactionId, int partnerId, int denomination, String couponCode, String validity,
                    String giftCardId, String giftCardPin) {
        this.transactionId = transactionId;
        this.partnerId = partnerId;
        this.denomination = denomination;
        this.couponCode = couponCode;
        this.validity = validity;
        this.giftCardId = giftCardId;
        this.giftCardPin = giftCardPin;
    }

    public int getAmount() {
        return denomination;
    }

    public String getExpiryDate() {
        return validity;
    }

    /**
     * The voucher code and PIN when the coupon text was split into both, else the coupon text as
     * it came.
     */
    public String getDescription() {
        // Both parts must be non-empty. If only one is present, the result falls back to the
        // coupon text.
        if (giftCardId != null && giftCardId.length() > 0 && giftCardPin != null && giftCardPin.length() > 0) {
            // The result carries HTML tags for bold and a line break.
            return "Code: <b>" + giftCardId + "</b><br>PIN: <b>" + giftCardPin + "</b>";
        }
        return couponCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Voucher2)) return false;
        Voucher2 v = (Voucher2) o;
        // Two vouchers are equal when their transaction and partner ids match. Amount, code and
        // validity are ignored.
        return transactionId == v.transactionId && partnerId == v.partnerId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. For example, transaction 10 and partner 3 give 313.
        return 31 * transactionId + partnerId;
    }
}
