// Stand-in for Fabric Answers' StartCheckoutEvent builder, which no registry serves.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent {
    BigDecimal totalPrice;
    Currency currency;
    int itemCount;

    public StartCheckoutEvent putTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
        return this;
    }

    public StartCheckoutEvent putCurrency(Currency currency) {
        this.currency = currency;
        return this;
    }

    public StartCheckoutEvent putItemCount(int itemCount) {
        this.itemCount = itemCount;
        return this;
    }
}
