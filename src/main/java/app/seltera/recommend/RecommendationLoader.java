/*
 * Fetches Outbrain recommendations one request at a time and appends one recommendation per
 * successful response to the static recommendations list. getRecommendation maps a list position
 * to an index in that list. When the entry is not there yet, it starts a fetch and returns null,
 * so callers get the item on a later call. The static loading flag keeps a second fetch from
 * starting while one is pending, and retryCount decides whether an empty or failed response
 * triggers another request.
 */
package app.seltera.recommend;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;

import java.util.ArrayList;

/**
 * Loads recommendations from the Outbrain SDK one at a time and caches them by list position
 */
public class RecommendationLoader {

    private final int maxAttempts = 1;
    public static ArrayList<OBRecommendation> recommendations = new ArrayList<>();

    private int retryCount = 0;
    public static RecommendationLoader instance = null;

    private static boolean loading = false;

    /**
     * Creates the single shared loader on first use.
     */
    public static RecommendationLoader getInstance() {
        if (instance == null) {
            instance = new RecommendationLoader();
        }
        return instance;
    }

    public void loadIfNeeded(int position) {
        try {
            // Returns at once while a fetch is pending.
            if (loading) return;

            loading = false;
            // Fetches only when showAds and isOfflineMode are both true.
            if (!AppConfig.showAds || !AppConfig.isOfflineMode)
                return;

            // With no network nothing is requested and loading stays false, so the next call tries
            // again.
            if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                loading = true;
                fetchRecommendations(position);
                // Counted once the request has started; the failure paths compare it with 1 to
                // decide whether to request again.
                retryCount++;
            }

        } catch (Exception ignored) {
        }
    }

    private void fetchRecommendations(final int position) {
        try {
            if (!AppConfig.showAds || !AppConfig.isOfflineMode)
                return;

            // The request is built from the web_url string resource and the fixed string "SDK_3".
            OBRequest request =
                    new OBRequest(
                            AppConfig.appContext.getString(R.string.web_url),
                            "SDK_3");
            Outbrain.fetchRecommendations(
                    request,
                    new RecommendationsListener() {
                        @Override
                        public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendationResponse) {
                            // Cleared first so that the retry calls below are not blocked by the
                            // pending flag.
                            loading = false;

                            if (recommendationResponse != null) {
                                ArrayList<OBRecommendation> recommendations =
                                        recommendationResponse.getAll();
                                if (recommendations != null) {
                                    int recommendationsSize = recommendations.size();

                                    if (recommendations != null && recommendationsSize > 0) {
                                        // Use the first non-null entry among the first three
                                        OBRecommendation r = recommendations.get(0);
                                        if (r == null && recommendationsSize > 1)
                                            r = recommendations.get(1);
                                        if (r == null && recommendationsSize > 2)
                                            r = recommendations.get(2);
                                        // Only one recommendation is kept from each response; the
                                        // rest are dropped.
                                        if (r != null)
                                            addRecommendation(r);
                                    }
                                } else {
                                    // An empty or missing response requests again while retryCount
                                    // is below 1; otherwise retryCount is reset to 0 for the next
                                    // request from getRecommendation.
                                    if (retryCount < 1) {
                                        loadIfNeeded(position);
                                    } else
                                        retryCount = 0;
                                }
                            } else {
                                if (retryCount < 1) {
                                    loadIfNeeded(position);
                                } else
                                    retryCount = 0;
                            }
                        }

                        @Override
                        public void onOutbrainRecommendationsFailure(Exception exception) {
                            // A failure follows the same retry rule as an empty response.
                            loading = false;
                            if (retryCount < 1) {
                                loadIfNeeded(position);
                            } else
                                retryCount = 0;
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends without regard to position, so index n of the list is filled by the (n+1)th
     * successful response.
     */
    private void addRecommendation(OBRecommendation r) {
        try {
            loading = false;
            if (recommendations == null) {
                recommendations = new ArrayList<>();
            }
            if (recommendations != null) {
                recommendations.add(r);
            }
        } catch (Exception ignored) {
        }
    }

    public OBRecommendation getRecommendation(int position) {
        // Position 4 gives (5/5)-1 = 0 and position 9 gives 1, while positions 0 to 3 give -1 and
        // return null: one recommendation for every five positions.
        int adIndex = ((position + 1) / 5) - 1;
        if (adIndex >= 0) {
            if (recommendations != null && recommendations.size() > adIndex) {
                return recommendations.get(adIndex);
            } else {
                // A missing entry starts a fetch with retryCount reset, but this call still
                // returns null.
                if (!loading) {
                    retryCount = 0;
                    loadIfNeeded(adIndex);
                }
            }
        }
        return null;

    }
}
