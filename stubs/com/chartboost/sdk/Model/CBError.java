// Stand-in for the Chartboost SDK's error class CBError (no registry serves it); CBImpressionError is the
// impression error reported to ChartboostDelegate.
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * Only two of the SDK's impression errors exist here.
     */
    public enum CBImpressionError { INTERNET_UNAVAILABLE, NO_AD_FOUND }
}
