/*
 * Fetches the sub-category master data from a REST endpoint and stores it as channels. The outer
 * task checks the network, then enqueues a Volley GET. The success or error callback records the
 * status code and body in shared fields and starts ApplyTask. ApplyTask saves or logs the result
 * on a pool thread, then refreshes the channel screen when asked. Finally it clears the shared
 * fields and the context.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.utils.AppConfig;
import app.utils.AnalyticsLogger;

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

/**
 * The outer task's own result is always null, so callers learn nothing through onResult. Work tied
 * to the response happens later in ApplyTask.
 */
public class SubCategoryTask extends AsyncTask<String, String, String> {
    private Context context;
    /**
     * Chooses whether a NewChannelsActivity context is refreshed after the save, and is passed on
     * to saveChannels.
     */
    private boolean fromChannels = false;
    private int responseCode;
    private String responseBody;

    public SubCategoryTask (Context context, boolean fromChannels) {
        super();

        this.context = context;
        this.fromChannels = fromChannels;
    }

    protected void onPreExecute() {
        if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
            // Starts the separate category fetch alongside this one, but only when the network is
            // up.
            new CategoryFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected String doInBackground(String... args) {
        String result = null;
        try {
            // Fills the shared application context if nothing has set it yet. Later steps call
            // getString on it, and without it the whole run ends in the empty catch.
            if (AppConfig.appContext == null && this.context != null) { AppConfig.appContext = this.context.getApplicationContext(); }
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) { return result; }
            String url = "https://api.service.example:8080/app/rest/masterData/subCategory";
            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gac));
            // Only enqueues the request and returns at once. onPostExecute therefore runs before
            // any response has arrived.
            this.requestJson(url);
        } catch (Exception ex) {
        }
        return result;
    }

    protected void onPostExecute(String result) {
        onResult(result);
    }

    /**
     * Empty hook for subclasses. It always receives null, because doInBackground never assigns its
     * result.
     */
    protected void onResult(String result) {
    }

    private class ApplyTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... args) {
            String result = null;
            applyResponse();
            return result;
        }

        protected void onPostExecute(String result) {
            onApplyDone(result);
        }

        /**
         * Refreshes the activity before the finally block drops the context, so the two steps must
         * stay in this order.
         */
        protected void onApplyDone(String result) {
            try {
                if (fromChannels && (context instanceof NewChannelsActivity)) {
                    ((NewChannelsActivity) context).refreshChannels(false);
                }
            } catch (Exception ex) {
            } finally {
                responseCode = 0;
                responseBody = null;
                // Releases the activity reference once the run is complete.
                context = null;
            }
        }
    }

    private void requestJson(String url) {
        try {
            // -1 marks that no response was seen. For example, a timeout with no network response
            // leaves the code at -1 and the body null, so applyResponse logs "Null".
            responseCode = -1;
            responseBody = null;

            RawResponseRequest jsonReq = new RawResponseRequest(Request.Method.GET, url, new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    return headers;
                }

            };

            // Caching is off, so each run reads fresh data from the server.
            jsonReq.setShouldCache(false);
            jsonReq.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jsonReq, "GET: JSON OBJ");
        } catch (Exception ex) {
        }
    }

    private void handleResponse(NetworkResponse response) {
        try {
            if (response != null) {
                responseCode = response.statusCode;
                responseBody = RawResponseRequest.decodeBody(response);
            } else {
                // A null response is treated as 204 with no body, which applyResponse later logs
                // as a "Null" failure.
                responseCode = HttpURLConnection.HTTP_NO_CONTENT;
                responseBody = null;
            }
            new ApplyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
        }
    }

    private void handleError(VolleyError error) {
        try {
            if (error != null && error.networkResponse != null) {
                NetworkResponse errResponse = error.networkResponse;
                responseCode = errResponse.statusCode;
                // An HTTP error body is kept so that applyResponse can pull the server's code and
                // message from it.
                responseBody = new String(errResponse.data, "utf-8");
            } else if (error != null && (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class))) {
                // A timeout with no response is logged here. ApplyTask still runs afterwards so
                // that the fields and context get cleared.
                AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gac));
            }
            new ApplyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
        }
    }

    private void applyResponse() {
        try {
            if (responseBody != null) {
                // Only status 200 is a success. Any other status that has a body goes to the error
                // parse below.
                if (responseCode == 200) {
                    // Success
                    AppDatabase.getInstance().saveChannels(responseBody, fromChannels);
                    AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gac));
                } else {
                    // Error
                    JSONObject jsonObject = null;
                    String code = null;
                    String msg = null;
                    try {
                        jsonObject = new JSONObject(responseBody);
                        // If either getString call fails, both values are replaced by the
                        // errorCode and errorMsg fields, even if responseCode was already read.
                        code = jsonObject.getString("responseCode");
                        msg = jsonObject.getString("responseMsg");
                    } catch (Exception ex) {
                        // Fall back to the error fields of the already parsed object
                        try {
                            // optString gives "" for a missing key. If the body was not valid
                            // JSON, jsonObject is null, this call throws, and the reason becomes
                            // "null, null".
                            code = jsonObject.optString("errorCode");
                            msg = jsonObject.optString("errorMsg");
                        } catch (Exception ex2) {
                        }
                    }

                    // For example, the body {"errorCode":"E1","errorMsg":"bad"} produces the
                    // reason "E1, bad".
                    String reason = code + ", " + msg;
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gac), reason);
                }
            } else {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gac), "Null");
            }
        } catch (Exception ex) {
        }
    }

}
