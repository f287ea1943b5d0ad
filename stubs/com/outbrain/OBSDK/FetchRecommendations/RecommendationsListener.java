// Stand-in for the Outbrain SDK's RecommendationsListener (bundled as com.outbrain.OBSDK; no registry serves it).
package com.outbrain.OBSDK.FetchRecommendations;

import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {
    void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response);

    void onOutbrainRecommendationsFailure(Exception error);
}
