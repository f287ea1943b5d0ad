/*
 * Looks up the Google Play advertising ID info and keeps the latest result in a static field.
 * Later reads then need no new lookup.
 */
package com.outbrain.OBSDK.tracking;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

final public class AdvertisingIdHelper {

    static private AdvertisingIdClient.Info advertisingInfo;

    static public AdvertisingIdClient.Info fetchAdvertisingInfo(Context context) {

        AdvertisingIdClient.Info idInfo = null;

        try {
            // This is a blocking Play services call, so the caller's thread waits for the result.
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
        }

        // The cache is overwritten even on failure, so a failed fetch replaces any earlier value
        // with null.
        advertisingInfo = idInfo;

        return idInfo;
    }

    static public AdvertisingIdClient.Info getAdvertisingInfo() {
        return advertisingInfo;
    }
}
