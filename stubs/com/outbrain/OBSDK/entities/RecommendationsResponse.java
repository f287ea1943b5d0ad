// Stand-in for the Outbrain SDK's internal RecommendationsResponse (bundled as com.outbrain.OBSDK; no registry serves
// it), as the bundled tracking/AdChoicesTracker uses it.
package com.outbrain.OBSDK.entities;

import java.util.ArrayList;
import java.util.List;

public class RecommendationsResponse {
    List<OBRecommendation> recommendations = new ArrayList<>();

    public List<OBRecommendation> getRecommendations() {
        return recommendations;
    }
}
