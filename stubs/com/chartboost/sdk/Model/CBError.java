// Stand-in for the Chartboost SDK's error class under its obfuscated name b.a_2 (no registry serves it); b_2 is the
// impression error reported to ChartboostDelegate.
package com.chartboost.sdk.Model;

public class CBError {
    public enum b_2 { INTERNET_UNAVAILABLE, NO_AD_FOUND }
}
