// Stand-in for the Outbrain SDK's recommendations response under its obfuscated name a.h (bundled as
// com.outbrain.OBSDK; no registry serves it): c() = all recommendations.
package com.outbrain.OBSDK.a;

import java.util.ArrayList;

public class h {
    ArrayList<f> recommendations = new ArrayList<>();

    public ArrayList<f> c() {
        return recommendations;
    }
}
