// Stand-in for the Outbrain SDK's OBRecommendationsResponse (bundled as com.outbrain.OBSDK; no registry serves it).
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;

public class OBRecommendationsResponse {
    ArrayList<OBRecommendation> recommendations = new ArrayList<>();

    public ArrayList<OBRecommendation> getAll() {
        return recommendations;
    }
}
