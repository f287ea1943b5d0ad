package com.outbrain.OBSDK.config;

import com.outbrain.OBSDK.OutbrainException;
import com.outbrain.OBSDK.entities.SdkSettings;

/**
 * SdkConfig is a singleton that keeps the SDK configuration.
 */
public class SdkConfig {

    public static boolean initialized;

    private static SdkConfig instance;

    /**
     * Settings for OBSDK
     */
    private volatile SdkSettings settings;

    //non-instantiable- singleton class
    private SdkConfig() {
    }

    /**
     * Returns the instance of the SdkConfig Singleton
     *
     * @return SdkConfig instance
     */
    public static SdkConfig getInstance() {
        // Lazy creation with no locking, so concurrent first calls can each build an instance.
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public void setSettings(SdkSettings settings) {
        this.settings = settings;
    }

    /**
     * Stamps the settings with the constant from getVersion; settings must already be set or this
     * throws NullPointerException.
     */
    private void applyVersion() {
        settings.sdkVersion = getVersion();
    }

    /**
     * Sets the partner key.
     * It should be a non-null constant.
     *
     * @param pk the partner key.
     * @throws OutbrainException if the partner key is null or empty.
     */
    public void setPartnerKey(String pk) {
        // Only the first accepted key takes effect; later calls are ignored silently, even with a
        // different key. A null or empty key throws before anything changes, so a later call can
        // still succeed.
        if (!initialized) {
            if (pk == null || pk.equals("")) {
                throw new OutbrainException("Partner key must have a non-null value");
            }
            settings.partnerKey = pk;
            applyVersion();
            initialized = true;
        }
    }

    public static String getVersion() {
        return "2.5.4";
    }
}
