/*
 * Asks the backend to update the user record for this device's identifier, then stores the
 * verification state it returns. In the background it first makes sure the device id and session
 * values are loaded, then queues an authenticated Volley GET with the device id appended to the
 * path. The success and error callbacks both fill the shared status and body fields and then pass
 * through one result handler. On a 200, that handler starts an authentication task, writes
 * verification flags to preferences and writes the device id to the user table. onPostExecute does
 * nothing, because the background step returns as soon as the request is queued.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class UuidUpdateTask extends AsyncTask<Void, Void, Void> {

    /* ============================================================
       NETWORK RESPONSE HOLDERS
       ------------------------------------------------------------
       responseCode   : HTTP status code
       responseBody   : Server message or error response
       ============================================================ */
    private int responseCode = -1;
    private String responseBody = null;

// ============================================================
// DO IN BACKGROUND
// ============================================================

    @Override
    protected Void doInBackground(Void... params) {
        // Only queues the request; no value is produced for the UI thread.
        refreshUuid(params);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onResult(result);
    }
    /* ============================================================
       MAIN BACKGROUND FUNCTION
       ------------------------------------------------------------
       1) Verify IMEI + user session values
       2) Refresh from DB if missing
       3) Call server to update UUID
       ============================================================ */

    protected Void refreshUuid(Void... params) {

        // Order matters: the device id is refreshed first, then the session values, and the
        // request goes out only if the id is longer than 10 characters. Example: a 15-character id
        // is sent, while an empty or 10-character id sends nothing and logs nothing.
        try {

            // Ensure IMEI is available
            if (AppConfig.deviceId == null ||
                    AppConfig.deviceId.length() < 12) {

                // An id shorter than 12 characters is fetched again; session values are reloaded
                // when the authorization value is short or "null", or when countryName, used later
                // to pick the user row, is missing.
                AnalyticsLogger.getInstance().getImei();
            }

            // Ensure user token available
            if (AppConfig.localeName == null
                    || AppConfig.localeName.length() < 5
                    || AppConfig.localeName.equalsIgnoreCase("null")
                    || AppConfig.countryName == null
                    || AppConfig.countryName.equalsIgnoreCase("null")) {

                // Reload values from DB
                AppDatabase.getInstance().loadUserSession();
            }

            // Proceed only if IMEI ready
            if (AppConfig.deviceId != null
                    && AppConfig.deviceId.length() > 10) {

                // Log before hitting server
                AnalyticsLogger.getInstance()
                        .logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_uuid));

                // Fire UUID update API
                requestUuidUpdate(
                        "https://backend.example:8080/service/rest/user-management/updateId/"
                                + AppConfig.deviceId
                );
            }

        } catch (Exception ignored) {
        }

        // Always returns null; the outcome is only logged and stored by the callbacks.
        return null;
    }

    /* ============================================================
       SEND UUID UPDATE REQUEST
       ------------------------------------------------------------
       Sends GET request
       Uses RawResponseRequest for raw body parsing
       Adds Authorization token header
       ============================================================ */

    private void requestUuidUpdate(final String url) {

        // Double check authentication
        if (AppConfig.localeName == null ||
                AppConfig.localeName.length() < 10 ||
                AppConfig.localeName.equalsIgnoreCase("null")) {

            // Authorization values shorter than 10 characters trigger re-authentication before the
            // header is built, which is a stricter check than the reload in refreshUuid.
            AnalyticsLogger.getInstance().requestAuthentication();
        }

        // Reset so that a reply is never judged by values left over from an earlier call.
        responseCode = -1;
        responseBody = null;

        try {

            // Raw response request (not JSON parser request)
            RawResponseRequest request = new RawResponseRequest(
                    Request.Method.GET,
                    url,

                    // Success callback
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            // The qualified name is needed because a plain onResponse call here
                            // would resolve to the anonymous listener's own method.
                            UuidUpdateTask.this.onResponse(response);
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
                    // Only the content type and authorization are sent; unlike the click report,
                    // there is no version header.
                    Map<String, String> headers = new WeakHashMap<String, String>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    headers.put("Authorization", AppConfig.localeName);
                    return headers;
                }
            };

            request.setShouldCache(false); // Disable caching for dynamic data
            // Unlike the click report, this request uses the logger's default retry policy.
            request.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());

            SelteraApplication.getInstance()
                    .addToRequestQueue(request, "GET: JSON OBJ");

        } catch (Exception ignored) {
        }
    }

    /* ============================================================
       HANDLE SUCCESS RESPONSE
       ============================================================ */

    private void onResponse(NetworkResponse response) {

        // Status and body come straight from the raw response; a null response is treated as 204
        // with no body.
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            responseCode = 204; // No Content
        }

        processResult();
    }

    /* ============================================================
       HANDLE ERROR RESPONSE
       ------------------------------------------------------------
       Handles timeout + backend error parsing
       ============================================================ */

    private void onVolleyError(VolleyError error) {

        try {

            if (error != null) {

                // An HTTP error keeps its status and body for parsing, while a timeout without a
                // response is only logged and leaves the status at -1 with no body.
                if (error.networkResponse != null) {
                    responseCode = error.networkResponse.statusCode;
                    responseBody = new String(error.networkResponse.data, "utf-8");
                } else if (error.getClass().equals(TimeoutError.class)
                        || error.getClass().equals(SocketTimeoutException.class)) {

                    AnalyticsLogger.getInstance()
                            .logWebService(AppConfig.appContext.getString(R.string.ws_uuid));
                }
            }

            // processResult runs for every error, so an error with no body ends up logged as
            // "Null".
            processResult();

        } catch (Exception ignored) {
        }
    }

    /* ============================================================
       PROCESS SERVER RESPONSE
       ------------------------------------------------------------
       Success   → Store verification + UUID updated
       Failure   → Extract backend error codes + message
       ============================================================ */

    private void processResult() {

        try {

            // A body is required before the status is checked; a 200 with no body is logged as a
            // failure.
            if (responseBody != null) {

                // Success Case
                if (responseCode == 200) {

                    // The auth task, built with 2 and run with "auth", starts before the body is
                    // parsed, so it runs even if parsing then fails.
                    AuthTask authTask = new AuthTask(2);
                    authTask.execute(new String[]{"auth"});

                    // A body that is not a JSON object throws here, which skips both the storing
                    // and the logging that follow.
                    JSONObject json = new JSONObject(responseBody);

                    // An empty object stores nothing.
                    if (json != null && json.length() > 0) {
                        storeVerification(json);
                    }

                    AnalyticsLogger.getInstance()
                            .logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_uuid));

                } else {

                    // Failure Case
                    JSONObject json = null;
                    String code = null;
                    String msg = null;

                    try {
                        // Same fallback as the click report: errorCode and errorMsg are used when
                        // responseMsg is empty. A body that is not JSON is logged as "null, null".
                        json = new JSONObject(responseBody);
                        code = json.optString("responseCode");
                        msg = json.optString("responseMsg");

                        if (msg == null || msg.isEmpty()) {
                            code = json.optString("errorCode");
                            msg = json.optString("errorMsg");
                        }
                    } catch (Exception ignored) {
                    }

                    AnalyticsLogger.getInstance().logWebServiceFailure(
                            AppConfig.appContext.getString(R.string.ws_uuid),
                            code + ", " + msg
                    );
                }

            } else {

                // Null response case
                AnalyticsLogger.getInstance().logWebServiceFailure(
                        AppConfig.appContext.getString(R.string.ws_uuid),
                        "Null"
                );
            }

        } catch (Exception ignored) {
        } finally {
            // The body is cleared after each result, but the status is kept until the next request
            // resets it.
            responseBody = null;
        }
    }

    /* ============================================================
       STORE VERIFICATION STATUS
       ============================================================ */

    private void storeVerification(JSONObject verificationData) {
        SQLiteDatabase db = null;

        try {

            // db starts null and is replaced by what the database helper returns, which the update
            // below then uses.
            db = AppDatabase.getInstance().ensureWritable(db);

            // optString gives an empty string for a missing key, so both flags are passed on as
            // text even when they are absent.
            String emailVerified =
                    verificationData.optString("verified");

            String phoneVerified =
                    verificationData.optString("smsVerified");

            // Ensure session exists
            if (AppConfig.deviceId == null ||
                    AppConfig.deviceId.length() < 10 ||
                    AppConfig.countryName == null ||
                    AppConfig.countryName.equalsIgnoreCase("null")) {

                // Reloads the session if the device id or countryName is missing, because both are
                // written into the update below.
                AppDatabase.getInstance().loadUserSession();
            }

            // Store IMEI update flag
            if (verificationData.has("updated")) {
                // The flag is saved only when the key is present, so an absent key leaves the
                // stored value unchanged.
                int updateFlag = verificationData.optInt("updated");
                AnalyticsLogger.getInstance().saveInt("update_imei", updateFlag);
            }

            // Save to preferences
            AnalyticsLogger.getInstance().saveVerificationFlags(
                    emailVerified,
                    phoneVerified
            );

            // Store in SQLite
            ContentValues row = new ContentValues();
            // Writes the current device id into the user row whose referralCode equals
            // countryName; String.valueOf turns a null value into the text "null".
            row.put("imei", AppConfig.deviceId);

            // Database errors are swallowed here, and by then the preferences have already been
            // saved.
            db.update(
                    "unlokar_user",
                    row,
                    "referralCode=?",
                    new String[]{String.valueOf(AppConfig.countryName)}
            );

        } catch (Exception ignored) {
        }
    }

    /* ============================================================
       UI THREAD CALLBACK
       ------------------------------------------------------------
       Has no work
       ============================================================ */

    protected void onResult(Void result) {
    }
}
