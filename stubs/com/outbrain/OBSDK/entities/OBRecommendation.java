// Stand-in for the Outbrain SDK's internal OBRecommendation interface (bundled as com.outbrain.OBSDK; no registry
// serves it), as the bundled tracking/AdChoicesTracker uses it.
package com.outbrain.OBSDK.entities;

public interface OBRecommendation {
}
