/*
 * Asks the backend about a referral and stores the answer as the integer preference
 * "isReferralValid". The background step checks the network and queues a Volley GET request. The
 * success and error callbacks record the status code and body in shared fields, then call
 * handleReferralResponse directly. That method logs the outcome, saves the value and clears the
 * body. A 200 with a numeric responseMsg saves that number, a JSON 200 whose responseMsg is not
 * numeric saves nothing, and every other handled outcome saves 1.
 */
package app.tasks;

import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class ReferralTask extends AsyncTask<String, String, String> {

    // Member variables
    private String responseBody = null;
    /**
     * Set to -1 before each request, and to 204 for a null success response; only 200 counts as
     * success.
     */
    private int responseCode;


    /*
    * onPreExecute()
    */
    @Override
    protected void onPreExecute() {
    }


    /*
    * doInBackground()
    */
    @Override
    protected String doInBackground(String... params) {
        // Always null; the result reaches the preference through the callbacks instead.
        return fetchReferral(params);
    }


    /*
     * onPostExecute(...)
     */
    @Override
    protected void onPostExecute(String result) {
        onReferralFinished(result);
    }


    /*
     * fetchReferral()
     */
    protected String fetchReferral(String... params) {
        try {
            // Without network, no request is queued and isReferralValid is left unchanged.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable())
                return null;

            // Relies on AppConfig.appContext being set elsewhere, since this task does not fill
            // it. A null context throws here, the exception is swallowed, and no request is sent.
            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_rs));
            requestReferral("https://backend.example:8080/app/rest/masterData/referal");

        } catch (Exception ignore) {
        } finally {
        }
        return null;
    }


    /*
     * onReferralFinished(...)
     */
    protected void onReferralFinished(String result) {
        // AsyncTask's own onPostExecute does nothing, so this hook has no effect unless a subclass
        // overrides it.
        super.onPostExecute(result);
    }


    /*
     * requestReferral(...)
     */
    private void requestReferral(String requestUrl) {
        // Reset so that a callback with no data falls into the failure branches instead of reusing
        // an earlier run's values.
        responseCode = -1;
        responseBody = null;

        try {
            // make Volley request
            RawResponseRequest request = new RawResponseRequest(
                    Request.Method.GET,
                    requestUrl,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            onReferralResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onReferralError(error);
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    WeakHashMap<String, String> headerMap = new WeakHashMap<>();
                    headerMap.put("content-type", "application/json; charset=UTF-8");
                    // Sends the value of AppConfig.localeName as the Authorization header.
                    headerMap.put("Authorization", AppConfig.localeName);
                    return headerMap;
                }
            };
            // Caching is off, so each run asks the server again.
            request.setShouldCache(false);
            request.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());

            // add request to the queue using app context
            SelteraApplication.getInstance().addToRequestQueue(request, "GET: JSON OBJ");


        } catch (Exception ignore) {
        } finally {
        }
    }


    /*
     * onReferralResponse(...)
     */
    private void onReferralResponse(NetworkResponse response) {
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        }
        else {
            responseBody = null;
            responseCode = HttpURLConnection.HTTP_NO_CONTENT;
        }
        // Handled directly in the callback; no helper task is used.
        handleReferralResponse();
    }


     /*
     *
     * onReferralError(...)
     *
     */
    private void onReferralError(VolleyError error) {
        try {
            if (error != null) {
                if (error.networkResponse != null) {
                    responseCode = error.networkResponse.statusCode;
                    responseBody = new String(error.networkResponse.data, "utf-8");
                }
                else if (error.getClass().equals(TimeoutError.class)
                        || error.getClass().equals(SocketTimeoutException.class)) {
                    // A timeout leaves the body null, so handleReferralResponse then logs "Null"
                    // and saves 1.
                    AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_rs));
                }
            }
            // Called even when error is null, which also ends in the "Null" branch and saves 1.
            handleReferralResponse();
        } catch (Exception ignore) {
        } finally {
        }
    }

    /*
     * handleReferralResponse()
     */
    private void handleReferralResponse() {
        try {
            String result = null;
            if (responseCode == HttpURLConnection.HTTP_OK && responseBody != null) {
                // log success
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_rs));
                try {
                    JSONObject jsonObj = new JSONObject(responseBody);
                    // optString returns "" for a missing key, which later makes parseInt throw, so
                    // nothing is saved. Example: {"responseMsg":"0"} saves 0.
                    result = jsonObj.optString("responseMsg");

                } catch (Exception ignore) {
                    // Reached only when the body is not JSON, so this parse fails as well; result
                    // stays null and 1 is saved.
                    try {
                        JSONObject jsonObj = new JSONObject(responseBody);
                        result = jsonObj.optString("errorMsg");
                    } catch (Exception ignore1) {
                    }
                }
            } else if (responseBody != null) {
                // log failed response
                String errorNo = null, errorMsg = null;
                try {
                    // A non-JSON error body leaves both strings null, so the log reads "null,
                    // null".
                    JSONObject errorJsonObj = new JSONObject(responseBody);
                    try {
                        errorNo = errorJsonObj.getString("responseCode");
                        errorMsg = errorJsonObj.getString("responseMsg");
                    } catch (Exception ignore) {
                        try {
                            errorNo = errorJsonObj.optString("errorCode");
                            errorMsg = errorJsonObj.optString("errorMsg");
                        } catch (Exception ignore1) {
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                }

                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_rs), errorNo + ", " + errorMsg);

            }
            else {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_rs), "Null");
            }
            // Default for the failure, null-body and unparsed cases.
            if (result == null)
                result = "1";

            // A non-numeric result throws NumberFormatException, which is caught below, so nothing
            // is saved.
            AnalyticsLogger.getInstance().saveInt("isReferralValid", Integer.parseInt(result));

        } catch (Exception ignore) {
        } finally {
            // Cleared after each handling so a later callback cannot see this body.
            responseBody = null;
        }
    }

}
