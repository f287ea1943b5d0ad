// Stand-in for the NativeX SDK's Reward (no registry serves it).
package com.nativex.monetization.business.reward;

public class Reward {
    private final double amount;
    private final String payoutId;

    public Reward(double amount, String payoutId) {
        this.amount = amount;
        this.payoutId = payoutId;
    }

    public double getAmount() {
        return amount;
    }

    public String getPayoutId() {
        return payoutId;
    }
}
