/*
 * Fetches the content-category master data and stores the raw JSON body through AppDatabase when
 * the server answers 200, logging execute, success or failure events through AnalyticsLogger.
 * doInBackground only runs a network check and queues the request. The Volley listeners later
 * write the status and body into the two shared fields and start a nested CategoryParseTask, which
 * reads those fields on the thread pool and clears the body when done.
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
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class CategoryFetchTask extends AsyncTask<String, Void, String> {

    /**
     * Status and body of the latest reply, written by handleResponse or handleError and read by
     * parseCategories on another thread; -1 and null mean no server response.
     */
    private int responseCode;
    private String responseBody;


    @Override
    protected String doInBackground(String... params) {
        return requestCategories(params);
    }


    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }


    /**
     * Always returns null, so deliverResult never receives data; the categories reach the database
     * through the listeners instead.
     */
    protected String requestCategories(String... params) {
        try {
            // With no network the method returns before logging or queueing anything, so neither
            // success nor failure is recorded.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                return null;
            }
            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gcc));
            sendCategoryRequest("https://api.example:8080/service/rest/masterData/contentCategory");
        } catch (Exception e) {
        }
        return null;
    }


    private void sendCategoryRequest(String requestUrl) {
        RawResponseRequest jsonObjectRequest;
        // Reset before each request so an error without a network response reaches parseCategories
        // as -1 and null and is logged as a "Null" failure.
        responseCode = -1;
        responseBody = null;

        try {

            jsonObjectRequest = new RawResponseRequest(0, requestUrl,
                    new Response.Listener<NetworkResponse>() {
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
                    WeakHashMap<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    return headers;
                }
            };

            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jsonObjectRequest, "GET: JSON OBJ");
        } catch (Exception e) {
        }
    }


    private void handleResponse(NetworkResponse response) {
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            // A missing response is treated as 204 with no body, which parseCategories reports as
            // a "Null" failure.
            responseCode = 204;
        }

        // Parsing and the database write run on AsyncTask's thread pool rather than inside this
        // listener.
        new CategoryParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void handleError(VolleyError error) {
        try {
            if (error != null) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    responseCode = response.statusCode;
                    // If decoding throws, the catch below skips the parse task, so nothing is
                    // logged for this reply.
                    responseBody = new String(response.data, "utf-8");
                } else {
                    // Only timeouts without a server response get this extra logWebService event;
                    // the parse task still runs afterwards.
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gcc));
                    }
                }
            }
            new CategoryParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }
    }


    private void parseCategories() {
        try {
            JSONObject jsonObject;

            // Any status other than 200 counts as failure even with a body, so a 201 reply is
            // logged with its error fields rather than saved.
            if (responseBody != null && responseCode == 200) {

                AppDatabase.getInstance().saveCategories(responseBody);

                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gcc));
            } else {
                if (responseBody != null) {
                    String errorCode = null;
                    String errorMessage;
                    jsonObject = null;
                    try {
                        // getString throws when responseCode or responseMsg is missing, and the
                        // fallback then reads errorCode and errorMsg with optString, which gives
                        // "" for absent keys. For example {"errorCode":"E1","errorMsg":"bad"} is
                        // logged as "E1, bad". A body that is not JSON leaves jsonObject null, the
                        // fallback throws too, and "null, null" is logged.
                        jsonObject = new JSONObject(responseBody);
                        errorCode = jsonObject.getString("responseCode");
                        errorMessage = jsonObject.getString("responseMsg");
                    } catch (Exception e) {
                        try {
                            errorCode = jsonObject.optString("errorCode");
                            errorMessage = jsonObject.optString("errorMsg");
                        } catch (Exception e1) {
                            errorMessage = null;
                        }
                    }

                    String responseString = errorCode + ", " + errorMessage;

                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gcc), responseString);
                } else {
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gcc), "Null");
                }
            }
        } catch (Exception e) {
        } finally {
            // Only the body is cleared; responseCode keeps its value until the next request resets
            // it.
            responseBody = null;
        }
    }


    private class CategoryParseTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected String runInBackground(String... params) {
            parseCategories();
            return null;
        }

        protected void deliverResult(String result) {
        }
    } // End of CategoryParseTask


    @Override
    protected void onPreExecute() {
    }

    /**
     * Hook for subclasses; its argument is always null.
     */
    protected void deliverResult(String result) {
    }
}
