/*
 * Reports one swipe on an ad slot to the earning endpoint in the background, and falls back to a
 * local database row when the network is down or the reply is not a 200. The background step looks
 * up the cached campaign for the slot and builds a one-entry click array whose per-direction
 * counts depend on the swipe. It then posts that array with Volley, and both the success and error
 * callbacks end in one shared response handler. Instance fields carry the campaign values, the
 * payload and the latest status and body between these steps, so one task instance serves one
 * swipe. After a 200, the handler reads a numeric limit from responseMsg and stores it with a
 * timestamp according to the campaign's click mode.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import app.seltera.campaign.CampaignData;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.network.api.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickReportTask extends AsyncTask<String, Void, String> {
    /**
     * Compared case-insensitively to "left" and "right"; any other value makes the task do nothing
     * after the campaign is loaded.
     */
    private String swipeDirection;
    private int slotIndex;
    private int campaignId;
    /**
     * Campaign type copied from the cached campaign; values 1 and 2 select the two limit branches
     * in handleResponse, and only mode 1 right swipes are stored offline.
     */
    private int clickMode;
    private int adId;
    /**
     * One-element array rebuilt for each swipe and sent as lstUserReporting; it is null until
     * buildClickPayload runs and is reset after the reply is handled.
     */
    private JSONArray clickLog = null;

    /**
     * Status of the last request: -1 before any reply, 200 or 204 from the success callback, or
     * the HTTP status taken from an error response.
     */
    private int responseCode;
    /**
     * Raw reply text; on success it is later replaced by its responseMsg field.
     */
    private String responseBody;

    /* ============================================================
       CONSTRUCTOR
       ============================================================ */
    public ClickReportTask(String swipeDirection, int slotIndex) {
        this.swipeDirection = swipeDirection;
        this.slotIndex = slotIndex;
    }

// ============================================================
// DO IN BACKGROUND
// ============================================================

    @Override
    protected String doInBackground(String... params) {
        // Runs the whole report on the background thread and always returns null, so onPostExecute
        // gets no result.
        return reportSwipe(params);
    }
    /* ============================================================
       ORCHESTRATOR – Runs in Background
       ============================================================ */


    protected String reportSwipe(String... params) {
        // Any exception from loading, building or submitting is swallowed, so a failed report ends
        // silently.
        try {
            // Load campaign information for this slot (campaignId, mode, adId)
            if (!loadCampaign()) {
                return null;
            }

            // Left swipes set the left count and right swipes the right count, and the upward
            // count is always sent as "0". Example: "RIGHT" builds left "0", up "0", right "1".
            if (swipeDirection.equalsIgnoreCase("left")) {
                buildClickPayload("1", "0", "0");
                submitClicks();
            } else if (swipeDirection.equalsIgnoreCase("right")) {
                buildClickPayload("0", "0", "1");
                submitClicks();
            }
        } catch (Exception ignored) {
        }

        return null;
    }
    /* ============================================================
       LOAD CAMPAIGN DATA
       ============================================================ */

    private boolean loadCampaign() {
        // Takes the cached item at index 0 for this slot; without it there is nothing to report
        // and the task stops.
        CampaignData campaign =
                AnalyticsLogger.getInstance().getCachedItem(slotIndex, 0);

        if (campaign == null) {
            return false;
        }

        try {
            campaignId = campaign.getCampaignId();
            clickMode = campaign.getCampaignType();
            adId = campaign.getAdId();
            return true;
        } catch (Exception ignored) {
            // Invalid or partial campaign data
            return false;
        }
    }

    /* ============================================================
       BUILD CLICK PAYLOAD
       ============================================================ */

    private void buildClickPayload(String left, String up, String right) {
        // Each call replaces clickLog with a new array holding exactly this entry, so an earlier
        // entry is never sent again.
        JSONObject clickEntry = new JSONObject();

        try {
            clickEntry.put("campaignId", campaignId); // Campaign identifier
            clickEntry.put("totalClicks", "1");        // Single event per swipe
            clickEntry.put("leftSwipeClicks", left);
            clickEntry.put("upwardSwipeClicks", up);
            clickEntry.put("rightSwipeClicks", right);

            clickEntry.put("zoneId", "1");
            clickEntry.put("adId", adId);

            clickLog = new JSONArray();
            clickLog.put(clickEntry);
        } catch (JSONException ignored) {
            // Should never fail for primitive types
        }
    }

    /* ============================================================
       NETWORK AVAILABILITY CHECK
       ============================================================ */

    private void submitClicks() {
        try {
            // Offline clicks skip the request entirely and go to the local store; online clicks
            // are posted.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {

                saveClickLocally();
                return;
            }

            uploadEarnings();
        } catch (Exception ignored) {
        }
    }

    /* ============================================================
       LOCAL SAVE (OFFLINE SWIPE MODE)
       ============================================================ */

    private void saveClickLocally() {
        // While the logger reports that an update is required, nothing is stored.
        if (AnalyticsLogger.getInstance().isUpdateRequired(false)) {
            return;
        }

        // Only right swipes in click mode 1 are saved locally
        if (clickMode == 1 && swipeDirection.equalsIgnoreCase("right")) {

            SQLiteDatabase db = null;

            try {
                db = AppDatabase.getInstance().ensureWritable(db);

                // Create master table if missing
                if (!AnalyticsLogger.getInstance()
                        .tableExists(db, "unlokar_master")) {
                    // Creating the table before the insert keeps the first offline click from
                    // failing on a missing table.
                    AppDatabase.getInstance().createMasterTable(true);
                }

                ContentValues row = new ContentValues();
                // Only the campaign id and the swipe direction are kept; the ad id and the
                // per-direction counts are not stored.
                row.put("campain_id", campaignId);
                row.put("click_type", swipeDirection);

                // Insert errors are swallowed by the catch below, so a failed offline save leaves
                // no trace.
                db.insert("unlokar_master", null, row);

            } catch (Exception ignored) {
            }
        }
    }

    /* ============================================================
       SEND EARNING DATA TO BACKEND
       ============================================================ */

    private void uploadEarnings() {
        JSONObject payload = new JSONObject();

        try {
            // Refresh user identity if it was lost
            if (AppConfig.localeName == null ||
                    AppConfig.localeName.length() < 5 ||
                    AppConfig.localeName.equalsIgnoreCase("null")) {

                // Reloads the stored session when the authorization value is null, shorter than 5
                // characters or the literal text "null", before it goes into the request header.
                AppDatabase.getInstance().loadUserSession();
            }

            // The server reads the click array under the lstUserReporting key.
            payload.put("lstUserReporting", clickLog);

            // Logs the start of the call under the ws_ie label, which the success and failure
            // logging in handleResponse reuse.
            AnalyticsLogger.getInstance()
                    .logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_ie));

            // Posting only queues the request; the reply arrives later through the callbacks set
            // up in postJson.
            postJson(payload, "https://backend.example:8080/service/rest/earning");

        } catch (Exception ignored) {
            // Any error while preparing the payload falls back to storing the click offline.
            saveClickLocally();
        }
    }

    /* ============================================================
       HANDLE VOLLEY ERROR
       ============================================================ */

    private void onVolleyError(VolleyError error) {
        try {
            // Status and body come from the error's network response when there is one; otherwise
            // they stay at -1 and null, which handleResponse treats as a failure with no body.
            if (error != null && error.networkResponse != null) {
                responseCode = error.networkResponse.statusCode;
                // Bytes are decoded as UTF-8 so the error JSON can be parsed.
                responseBody = new String(error.networkResponse.data, "utf-8");
            }

            handleResponse();

        } catch (Exception ignored) {
        }
    }
    /* ============================================================
   POST JSON TO SERVER
   ============================================================ */

    private void postJson(JSONObject payload, final String url) {

        // If authentication header is missing, request token again
        if (AppConfig.localeName == null
                || AppConfig.localeName.length() < 10
                || AppConfig.localeName.equalsIgnoreCase("null")) {

            // This is a stricter threshold than the session reload in uploadEarnings: an
            // authorization value shorter than 10 characters triggers a new authentication before
            // the header is built.
            AnalyticsLogger.getInstance().requestAuthentication();
        }

        // Resets the shared holders so that a status or body from an earlier call cannot be
        // mistaken for this reply.
        responseCode = -1;
        responseBody = null;

        try {
            // The installed app's version code is read once here and captured for the versionCode
            // header.
            final int versionCode =
                    AppConfig.appContext.getPackageManager()
                            .getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;

            // JSON POST request
            JsonObjectRequest request =
                    new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            payload,

                            // Success callback
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // A null JSON body is treated as 204 No Content, which
                                    // handleResponse then handles as a failure because it is not
                                    // 200.
                                    if (response != null) {
                                        responseBody = response.toString();
                                        responseCode = 200;
                                    } else {
                                        responseBody = null;
                                        responseCode = 204;
                                    }
                                    handleResponse();
                                }
                            },

                            // Error callback
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    onVolleyError(error);
                                }
                            }
                    ) {

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new WeakHashMap<String, String>();
                            headers.put("content-type", "application/json; charset=UTF-8");
                            // Authorization carries the session value current at the moment Volley
                            // asks for the headers, not when the request was built.
                            headers.put("Authorization", AppConfig.localeName);
                            headers.put("versionCode", "" + versionCode);
                            return headers;
                        }
                    };

            // Caching is off so every swipe reaches the server.
            request.setShouldCache(false);

            request.setRetryPolicy(AnalyticsLogger.getInstance().getNoRetryPolicy());

            // Sends the request through the app-wide Volley queue under a tag naming the request
            // kind.
            SelteraApplication.getInstance()
                    .addToRequestQueue(request, "POST: JSON OBJECT");

        } catch (Exception ignored) {
        }
    }


    /* ============================================================
   HANDLE SERVER RESPONSE
   ============================================================ */

    private void handleResponse() {
        try {

            // Request failed → save the click locally
            if (responseCode != 200) {
                // Any status other than 200, including -1 and 204, stores the click offline before
                // the error is reported.
                saveClickLocally();

                if (responseBody != null) {
                    JSONObject json = null;
                    String code = null;
                    String msg = null;

                    try {
                        // Reads responseCode and responseMsg, and falls back to errorCode and
                        // errorMsg when responseMsg is empty. Example:
                        // {"errorCode":"E1","errorMsg":"Limit"} shows "Limit" and logs "E1,
                        // Limit".
                        json = new JSONObject(responseBody);
                        code = json.optString("responseCode");
                        msg = json.optString("responseMsg");

                        if (msg == null || msg.isEmpty()) {
                            code = json.optString("errorCode");
                            msg = json.optString("errorMsg");
                        }
                    } catch (Exception ignored) {
                    }

                    // msg stays null only when the body did not parse as JSON; in that case no
                    // toast is shown.
                    if (msg != null && swipeDirection != null) {
                        Toast.makeText(
                                AppConfig.appContext,
                                msg,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    // Code and message are joined by a comma; if parsing failed, both appear as
                    // the text "null".
                    AnalyticsLogger.getInstance().logWebServiceFailure(
                            AppConfig.appContext.getString(R.string.ws_ie),
                            code + ", " + msg
                    );

                } else {
                    // A failure with no body is logged as "Null".
                    AnalyticsLogger.getInstance().logWebServiceFailure(
                            AppConfig.appContext.getString(R.string.ws_ie),
                            "Null"
                    );
                }
                return;
            }

            // HTTP 200 = Server accepted
            AnalyticsLogger.getInstance()
                    .logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_ie));

            // Replace the body with its responseMsg
            if (responseBody != null) {
                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    // After this, responseBody holds only the message text, or an empty string
                    // when the key is missing; a body that is not JSON is left as it was.
                    responseBody = responseJson.optString("responseMsg");
                } catch (Exception ignored) {
                }
            }

            // ---- SWIPE RULE ENFORCEMENT ----

            // Click mode 2: only left swipes read the rupee limit
            if (clickMode == 2) {
                // Mode 2 acts only on left swipes that came back with a body.
                if (responseBody == null || !swipeDirection.equalsIgnoreCase("left")) {
                    return;
                }

                try {
                    int rupeeLimit = 0;

                    try {
                        // A non-numeric message leaves the limit at 0, which is still saved and
                        // overwrites any earlier value.
                        rupeeLimit = Integer.parseInt(responseBody);
                    } catch (NumberFormatException ignored) {
                    }

                    AnalyticsLogger.getInstance()
                            .saveInt("rupeeLimit", rupeeLimit);

                    // Only 2 and 3 count as limit signals: 2 logs the daily sponsored limit and 3
                    // the hourly one, and each is stamped with the day, month name and 12-hour
                    // time.
                    if (rupeeLimit == 2 || rupeeLimit == 3) {

                        String currentTime = new SimpleDateFormat("dd/MMMM, hh:mm a")
                                .format(Calendar.getInstance().getTime());

                        AnalyticsLogger.getInstance().saveString("rupeeLimitTime", currentTime);

                        if (rupeeLimit == 2) {
                            AnalyticsLogger.getInstance().logEarningLimitReached(
                                    AppConfig.appContext.getString(R.string.daily_sponsor)
                            );
                        } else {
                            AnalyticsLogger.getInstance().logEarningLimitReached(
                                    AppConfig.appContext.getString(R.string.hourly_sponsor)
                            );
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Click mode 1: read the coin limit and remember whether the user was notified
            else if (clickMode == 1 && responseBody != null) {

                try {
                    int limitValue = 0;

                    try {
                        // Same parsing as in mode 2: a non-numeric message gives 0.
                        limitValue = Integer.parseInt(responseBody);
                    } catch (NumberFormatException ignored) {
                    }

                    // Defaults to false when the flag was never saved.
                    boolean userSeen =
                            AnalyticsLogger.getInstance().getBoolean("isUserNotified", false);

                    // The time is recorded only when a limit of 1 arrives while the notified flag
                    // is still false.
                    if (limitValue == 1 && !userSeen) {

                        String currentTime = new SimpleDateFormat("dd/MMMM, hh:mm a")
                                .format(Calendar.getInstance().getTime());

                        AnalyticsLogger.getInstance().saveString("uCoinLimitTime", currentTime);
                        userSeen = true;
                    }

                    // The limit event is logged on every reply of 1, not only on the first.
                    if (limitValue == 1) {
                        AnalyticsLogger.getInstance().logEarningLimitReached(
                                AppConfig.appContext.getString(R.string.daily_nonsponsor)
                        );
                    }

                    // Saving userSeen as computed means a reply other than 1 keeps the previous
                    // flag value rather than resetting it.
                    AnalyticsLogger.getInstance().saveBoolean("isUserNotified", userSeen);
                    AnalyticsLogger.getInstance().saveInt("uCoinLimit", limitValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception ignored) {
            // An unexpected error during handling sets the first-launch flag to false.
            AppConfig.isFirstLaunch = false;
        } finally {
            // Clear per-request state
            responseBody = null;
            swipeDirection = null;
            clickLog = null;
        }
    }

}
