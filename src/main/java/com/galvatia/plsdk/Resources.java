package com.galvatia.plsdk;

/**
 * This is a partial implementation of the class that is generated automatically by Android.
 */
public final class Resources {
    /**
     * Layout components
     */
    public static final class Layout {
        public static final int activity_rewards_center = 0x7f0b0021;
    }

    /**
     * Component IDs
     */
    public static final class Id {
        public static final int pl_ProgressBar = 0x7f0901ca;
        public static final int pl_ProgressView = 0x7f0901cb;
        public static final int pl_btnAccept = 0x7f0901cc;
        public static final int pl_btnBack = 0x7f0901cd;
        public static final int pl_btnCancel = 0x7f0901ce;
        public static final int pl_btnForward = 0x7f0901cf;
        public static final int pl_title = 0x7f0901d0;
        public static final int rlHeader = 0x7f0901ff;
        public static final int webViewPlaceholder = 0x7f0902c9;
    }
}
