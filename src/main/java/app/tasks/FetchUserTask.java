/*
 * Runs one authenticated GET request on a background thread and holds that thread until the
 * request's response or error callback has been handled. doInBackground may first reload the
 * stored session, then requestUser builds and queues the request. The Volley listeners pass
 * results to onResponse or onError, which store the status code and body in shared fields and call
 * parseBody. parseBody reads flags from the JSON body, saves them or logs a failure, then clears
 * the body and releases the latch. After that, onPostExecute calls onFetched, an empty hook that
 * subclasses can override.
 */
package app.tasks;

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
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class FetchUserTask extends AsyncTask<Void, String, Void> {

    /**
     * -1 means no response has been recorded yet; the callbacks overwrite it and parseBody
     * compares it with 200.
     */
    private int statusCode = -1;
    private String responseBody = null;
    /**
     * The background thread waits on this single-count latch, which is counted down in four
     * places: when queuing throws, in onError's finally block, in parseBody's finally block, and
     * after a response. Extra countDown calls on a latch already at zero have no effect.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // If the value is missing, shorter than 5 characters or the text "null", the session
            // is reloaded from the database before the request sends it as the Authorization
            // header.
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5
                    || AppConfig.localeName.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gui));

            String url = "https://server.example:8080/app/rest/user-management/getUser";
            requestUser(url);
            // Without this wait, doInBackground would return before the response is parsed. Any
            // exception, including an interrupt, is swallowed and the task still finishes.
            done.await();

        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        onFetched(param);
    }

    /**
     * Runs on the main thread; param is always null.
     */
    protected void onFetched(Void param) {
    }

    private void requestUser(String url) {
        // The limit here is 10 characters, not 5, so a 7-character value skips the reload above
        // but still calls requestAuthentication.
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10
                || AppConfig.localeName.equalsIgnoreCase("null")) {
            AnalyticsLogger.getInstance().requestAuthentication();
        }

        // Reset so that parseBody never reads values left from an earlier run.
        statusCode = -1;
        responseBody = null;

        try {
            // Initialize Request and Header
            RawResponseRequest rawReq = new RawResponseRequest(
                    Request.Method.GET, url,
                    new Response.Listener<NetworkResponse>() {
                            @Override
                            public void onResponse(NetworkResponse response) {
                                FetchUserTask.this.onResponse(response);
                            }
                        }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    FetchUserTask.this.onError(error);
                                }
                            })
                    {   // Set Header Here
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new WeakHashMap<>();
                            headers.put("content-type", "application/json; charset=UTF-8");
                            headers.put("Authorization", AppConfig.localeName);
                            return headers;
                        }
                    };

            // Caching is off, so each run goes to the server.
            rawReq.setShouldCache(false);
            rawReq.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(rawReq, "GET: JSON OBJ");

        } catch (Exception e) {
            // If building or queuing the request throws, no callback will run, so the latch is
            // released here to keep doInBackground from waiting forever.
            done.countDown();
        }
    }

    /**
     * A null response is treated as 204 with no body, which parseBody then logs as a "Null"
     * failure.
     */
    private void onResponse(NetworkResponse response) {
        if (response != null) {
            statusCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            statusCode = 204; // No Content
        }
        parseBody();
    }

    private void onError(VolleyError exception) {
        try {
            if (exception != null) {
                NetworkResponse response = exception.networkResponse;
                if (response != null) {
                    statusCode = response.statusCode;
                    // When the error carries a server reply, its status and UTF-8 body are kept so
                    // parseBody can pull out the error code and message.
                    responseBody = new String(response.data, "utf-8");
                } else {
                    // Only timeouts with no reply are logged here; the body stays null from the
                    // reset in requestUser.
                    if (exception.getClass().equals(TimeoutError.class)
                            || exception.getClass().equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gui));
                    }
                }
            }
            parseBody();
        } catch (Exception e) {
        } finally {
            done.countDown();
        }
    }

    private void parseBody() {
        try {
            if (responseBody == null) {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gui), "Null");
            } else {
                JSONObject jObj = new JSONObject(responseBody);
                String verified = jObj.optString("verified");
                String ver_sms = jObj.optString("smsVerified");

                // This value is stored whatever the status code is.
                if (jObj.has("updated")) {
                    int status = jObj.optInt("updated");
                    AnalyticsLogger.getInstance().saveInt("update_imei", status);
                }

                // optString returns "" for a missing key, so absent flags are saved as empty
                // strings.
                if (statusCode == 200) {
                    AnalyticsLogger.getInstance().saveVerificationFlags(verified, ver_sms);
                }

                if (statusCode == 200) {
                    AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gui));
                } else {
                    String resCode = null;
                    String resMsg = null;
                    // The code first tries responseCode and responseMsg; if either is missing,
                    // getString throws and both values are re-read as errorCode and errorMsg. For
                    // example, the body {"responseCode":"E1"} sets resCode to "E1" and then throws
                    // on responseMsg, so the fallback sets both values to "" and the logged text
                    // is ", ".
                    try {
                        JSONObject errorJson = null;
                        try {
                            errorJson = new JSONObject(responseBody);
                            resCode = errorJson.getString("responseCode");
                            resMsg = errorJson.getString("responseMsg");
                        } catch (Exception e) {
                            try {
                                resCode = errorJson.optString("errorCode");
                                resMsg = errorJson.optString("errorMsg");
                            } catch (Exception e1) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gui), resCode + ", " + resMsg);
                }
            }
        } catch (Exception e) {
        } finally {
            // Release local Resources
            responseBody = null;
            // Runs even when parsing throws, so the waiting thread is always released once a body
            // or null has been handled.
            done.countDown();
        }
    }
}
