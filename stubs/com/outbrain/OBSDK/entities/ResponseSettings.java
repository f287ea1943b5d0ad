// Stand-in for the Outbrain SDK's internal ResponseSettings (bundled as com.outbrain.OBSDK; no registry serves it), as
// the bundled tracking/ApvCache uses it: isApv() = the widget was already viewed.
package com.outbrain.OBSDK.entities;

public class ResponseSettings {
    boolean apv;

    public boolean isApv() {
        return apv;
    }
}
