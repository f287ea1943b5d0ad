package app.seltera.redeemucoins;

/**
 * One cash-out option of a partner, as PartnerOptionLoader reads it from "partnerOptions"
 * ("partnerId_categoryId"): the rupee value, its price in uCoins, and the option type (the category;
 * 2 is a donation). AppConfig.redeemGifts keeps the options by the cash-out partner id.
 */
public class PartnerOption {
    private int id;
    private int partnerId;
    private int categoryId;
    private int amount;
    private int uPrice;
    private int firstTime;
    private int coupons;

    public void setId(int id) {
        this.id = id;
    }

    public void setPartnerId(int partnerId) {
        this.partnerId = partnerId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setUPrice(int uPrice) {
        this.uPrice = uPrice;
    }

    public void setFirstTime(int firstTime) {
        this.firstTime = firstTime;
    }

    public void setCoupons(int coupons) {
        this.coupons = coupons;
    }

    /** The rupee value of the option. */
    public int getRupees() {
        return amount;
    }

    /** The uCoins the option costs. */
    public int getUcoins() {
        return uPrice;
    }

    /** The option type, the category (second part of "partnerOptions"); 2 is a donation. */
    public int getType() {
        return categoryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PartnerOption)) return false;
        PartnerOption p = (PartnerOption) o;
        // firstTime and coupons are not compared.
        return id == p.id && partnerId == p.partnerId && categoryId == p.categoryId
                && amount == p.amount && uPrice == p.uPrice;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal options hash equally. For example, id 1,
        // category 2, amount 100 and uPrice 500 give 35313. Overflow wraps harmlessly.
        return ((id * 31 + categoryId) * 31 + amount) * 31 + uPrice;
    }
}
