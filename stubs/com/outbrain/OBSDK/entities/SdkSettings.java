// Stand-in for the Outbrain SDK's internal SdkSettings (bundled as com.outbrain.OBSDK; no registry serves it), as the
// bundled config/SdkConfig uses it.
package com.outbrain.OBSDK.entities;

public class SdkSettings {
    public String partnerKey;
    public String sdkVersion;
}
