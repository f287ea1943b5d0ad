// Stand-in for the Outbrain SDK's internal OBRecommendationImpl (bundled as com.outbrain.OBSDK; no registry serves it),
// as the bundled tracking/AdChoicesTracker uses it.
package com.outbrain.OBSDK.impl;

import com.outbrain.OBSDK.entities.OBRecommendation;

public class OBRecommendationImpl implements OBRecommendation {
    String[] viewabilityUrls = new String[0];

    public String[] getViewabilityUrls() {
        return viewabilityUrls;
    }

    public boolean shouldReportViewability() {
        return viewabilityUrls.length > 0;
    }
}
