/*
 * Fetches the user's coin earnings from a REST endpoint in the background and applies them to
 * static fields of RedeemCoinsActivity, a local table and saved settings. doInBackground hands its
 * arguments to fetchEarnings, which restores the session token if needed and queues a Volley GET
 * through sendRequest. The queue later calls handleResponse or handleError, which store the status
 * code and body in the shared fields and then call processEarnings. processEarnings either applies
 * a 200 result or logs a failure and shows a toast. onResult is an empty hook for subclasses.
 */
package app.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.utils.AccountVerifier;
import app.utils.AnalyticsLogger;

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

/**
 * Raw AsyncTask: arguments and result are plain Object, so doInBackground converts the arguments
 * and onPostExecute casts the result back to String.
 */
public class EarningsTask extends AsyncTask {

    private Context context;
    /**
     * Written by the Volley callbacks and read by processEarnings; -1 in responseCode means no
     * HTTP status was received.
     */
    String responseBody = null;
    int responseCode = -1;

    @Override
    protected Object doInBackground( Object [] urls ) {
        // Arrays.copyOf into String[] throws ArrayStoreException if any argument is not a String.
        return fetchEarnings(java.util.Arrays.copyOf(urls, urls.length, String[].class));
    }

    @Override
    protected void onPostExecute( Object result ) { onResult((String)result); }

    @Override
    protected void onPreExecute() {}

    public EarningsTask( Context _context ) { context = _context; }

    protected String fetchEarnings(String...data ) {
        try {
            // Later callbacks read AppConfig.appContext rather than this task's context, which
            // processEarnings clears.
            if (app.utils.AppConfig.appContext == null && context != null) {
                app.utils.AppConfig.appContext = context.getApplicationContext();
            }

            // The token is reloaded from the database when it is null, shorter than 5 characters,
            // or the literal text "null".
            if (app.utils.AppConfig.userToken == null || app.utils.AppConfig.userToken.length() < 5
                    || app.utils.AppConfig.userToken.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }

            AnalyticsLogger.getInstance().logWebServiceExecute(app.utils.AppConfig.appContext.getString(R.string.ws_ge));
            // The request only gets queued here, so the value returned below is whatever
            // responseBody holds at that moment, not necessarily the server's reply.
            sendRequest("https://server.example:8080/app/rest/earning/getEarnings");
        } catch ( Exception e ) {
            // If this fails, no request is queued and processEarnings never runs for this call.
            responseCode = -1;
        }
        return responseBody;
    }

    private void sendRequest( final String url ) {
        // This check uses a stricter limit than fetchEarnings: a 7-character token is not reloaded
        // there but still triggers requestAuthentication here.
        if (app.utils.AppConfig.userToken == null || app.utils.AppConfig.userToken.length() < 10
                || app.utils.AppConfig.userToken.equalsIgnoreCase("null")) {
            AnalyticsLogger.getInstance().requestAuthentication();
        }

        // Both fields are reset so a result left from an earlier request cannot be mistaken for
        // this one's.
        responseCode = -1;
        responseBody = null;
        try {
            RawResponseRequest requet = new RawResponseRequest(Request.Method.GET, url,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse( NetworkResponse response ) { handleResponse(response); }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse( VolleyError error ) { handleError(error); }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    // The token is read when Volley builds the headers, so the value current at
                    // send time is used.
                    headers.put("Authorization", app.utils.AppConfig.userToken);
                    return headers;
                }
            };
            // Caching is off, so every call reaches the server.
            requet.setShouldCache(false);
            requet.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(requet, "GET: JSON OBJ");
        } catch ( Exception e ) { }
    }

    private void handleResponse( NetworkResponse response ) {
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            // A missing response is treated as 204 with no body; since only 200 counts as success,
            // processEarnings logs it as a "Null" failure.
            responseCode = 204;
        }
        processEarnings();
    }

    private void handleError( VolleyError error ) {
        try {
            if (error != null) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    // An HTTP error status with a body; processEarnings parses that body in its
                    // error branch.
                    responseCode = networkResponse.statusCode;
                    responseBody = new String(networkResponse.data, "utf-8");
                } else if (error.getClass().equals(TimeoutError.class)
                        || error.getClass().equals(SocketTimeoutException.class)) {
                    // With no network response, the code stays -1 and the body stays null from
                    // sendRequest, so processEarnings takes the "Null" branch. Timeouts are
                    // matched by exact class, so subclasses are not logged here.
                    AnalyticsLogger.getInstance().logWebService(app.utils.AppConfig.appContext.getString(R.string.ws_ge));
                }
            }

            processEarnings();
        } catch ( Exception e ) { }
    }

    private void processEarnings() {
        try {
            // Only status 200 with a body is applied; a body with any other status reaches the
            // error-parsing branch.
            if (responseCode == 200 && responseBody != null) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(app.utils.AppConfig.appContext.getString(R.string.ws_ge));
                ContentValues contentValues;
                try {
                    JSONObject jresponse = new JSONObject(responseBody);
                    // optInt yields 0 for a missing key, so absent fields zero the balances.
                    RedeemCoinsActivity.availableUcoinCount = jresponse.optInt("virtualPointsBalance");
                    RedeemCoinsActivity.totalUCoinEarnings = jresponse.optInt("tottalUCoinEarnings");
                    RedeemCoinsActivity.totalMonthlyEarning = jresponse.optInt("totalMonthlyEarning");
                    String currentTime = jresponse.optString("currentTime");

                    // If versionCode is missing, optString gives an empty string and parseInt
                    // throws. The catch below then returns before the database update, but the
                    // three counts above are already set.
                    RedeemCoinsActivity.latestVersionCode = Integer.parseInt(jresponse.optString("versionCode"));
                    AnalyticsLogger.getInstance().saveInt("versionCode", RedeemCoinsActivity.latestVersionCode);

                    contentValues = AppDatabase.getInstance()
                            .buildEarningValues(RedeemCoinsActivity.availableUcoinCount, RedeemCoinsActivity.totalUCoinEarnings, currentTime);
                } catch ( Exception e ) {
                    return;
                }

                try {
                    // A null where-clause makes SQLiteDatabase.update change every row of the
                    // table.
                    AppDatabase.getInstance().ensureWritable((SQLiteDatabase) null)
                            .update("unlokar_user_erning", contentValues, null, null);

                    AnalyticsLogger.getInstance().saveInt("monthlyEarning", RedeemCoinsActivity.totalMonthlyEarning);
                } catch ( Exception e ) { }

                try {
                    // Derived rather than sent by the server; for example, total 500 and available
                    // 120 give 380 redeemed.
                    RedeemCoinsActivity.redeemedUCoins = RedeemCoinsActivity.totalUCoinEarnings - RedeemCoinsActivity.availableUcoinCount;
                    // The on-screen counts are refreshed only when the task was started from that
                    // activity.
                    if (context instanceof RedeemCoinsActivity) {
                        ((RedeemCoinsActivity) context).updateUcoinTexts();
                    }

                    int versionCode = app.utils.AppConfig.appContext.getPackageManager()
                            .getPackageInfo(app.utils.AppConfig.appContext.getPackageName(), 0).versionCode;
                    // A server value of 0 means no update check; otherwise an installed code of 12
                    // against a latest code of 14 opens the dialog.
                    if (RedeemCoinsActivity.latestVersionCode != 0 && versionCode < RedeemCoinsActivity.latestVersionCode ) {
                        AccountVerifier.getInstance(context).showDialog(1);
                    }
                } catch ( Exception e ) { }
            } else if (responseBody != null) {
                String errorCode = null, errorMessage = null;
                JSONObject jresponse = null;
                try {
                    jresponse = new JSONObject(responseBody);
                    errorCode = jresponse.getString("responseCode");
                    errorMessage = jresponse.getString("responseMsg");
                } catch ( Exception e1 ) {
                    try {
                        // If parsing at the step above failed, jresponse is still null, so this
                        // throws. Both values then stay null and the log reads "null, null".
                        errorCode = jresponse.optString("errorCode");
                        errorMessage = jresponse.optString("errorMsg");
                    } catch ( Exception e2 ) { }
                }

                AnalyticsLogger.getInstance().logWebServiceFailure(app.utils.AppConfig.appContext.getString(R.string.ws_ge), errorCode + ", " + errorMessage);
                Toast.makeText(app.utils.AppConfig.appContext, "Oops! somthing went wrong, Please try after some time", Toast.LENGTH_LONG).show();
            } else {
                AnalyticsLogger.getInstance().logWebServiceFailure(app.utils.AppConfig.appContext.getString(R.string.ws_ge), "Null");
                Toast.makeText(app.utils.AppConfig.appContext, "Oops! somthing went wrong, Please try after some time", Toast.LENGTH_LONG).show();
            }
        } catch ( Exception e ) {
            // Only an unexpected failure resets the flag
            app.utils.AppConfig.isFirstLaunch = false;
        } finally {
            // Cleared on every path so the task no longer holds the activity or the body after
            // processing.
            context = null;
            responseBody = null;
        }
    }

    /**
     * Runs on the UI thread with the string fetchEarnings returned; override it to react.
     */
    protected void onResult( String result ) {}
}
