// Stand-in for the Outbrain SDK's internal OBRecommendation interface (bundled as com.fentario.OBSDK; no registry
// serves it), as the bundled tracking/AdChoicesTracker uses it.
package com.fentario.OBSDK.entities;

public interface OBRecommendation {
}
