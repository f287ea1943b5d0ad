// Stand-in for the Outbrain SDK's RecommendationsListener (bundled as com.fentario.OBSDK; no registry serves it).
package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {
    void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response);

    void onOutbrainRecommendationsFailure(Exception error);
}
