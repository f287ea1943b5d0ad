/*
 * Asks the server to verify the user's email. The task shows a progress dialog the user cannot
 * cancel, reloads the stored session when AppConfig.localeName looks unset, and enqueues a GET.
 * The raw NetworkResponse or VolleyError reaches handleResult through onResponse or
 * onRequestError. handleResult closes the dialog first, logs failures from the body, then reacts
 * to the status: 200 toasts success and logs the achievement, 400 saves an Email flag, and
 * anything else toasts the server message. The fields carry the reply from the listeners into
 * handleResult, which clears them and the context when done.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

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

public class VerifyEmailTask extends
        AsyncTask<String, Void, Void> {

    private Context context;
    private int responseCode;
    /**
     * Static and shared by all instances; each onPreExecute replaces it and handleResult sets it
     * to null.
     */
    public static Dialog progressDialog;
    private String responseBody, responseMessage = "";

    public VerifyEmailTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new Dialog(context, R.style.CustomDialogTheme);
        progressDialog.setContentView(R.layout.layout_progressdialog_settings);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Log labels are read through AppConfig.appContext, so it is filled from the task's
            // context if unset.
            if (AppConfig.appContext == null && context != null) {
                AppConfig.appContext = context.getApplicationContext();
            }
            // Only localeName is checked here; for example, a 4-character value or the text "null"
            // triggers the session reload.
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 || AppConfig.localeName.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }
            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_ve));
            // This returns as soon as the request is queued; the reply is handled later by the
            // listeners.
            sendVerifyRequest("https://api.example:8080/app/rest/user-management/verifyEmailNow");
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onTaskResult(result);
    }

    /**
     * Empty hook called from onPostExecute; it fires after queuing, before any reply arrives.
     */
    protected void onTaskResult(Void result) {

    }

    private void sendVerifyRequest(String url) {
        // A localeName of 5 to 9 characters passes the reload check above but still requests
        // authentication here.
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null")) {
            AnalyticsLogger.getInstance().requestAuthentication();
        }
        responseBody = null;
        // -1 means no status yet; it reaches handleResult unchanged when an error carries no HTTP
        // reply.
        responseCode = -1;
        try {
            // The listener receives the whole NetworkResponse, so handleResult sees the server's
            // real status code.
            RawResponseRequest jsonArrRequest = new RawResponseRequest(Request.Method.GET,
                    url,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            VerifyEmailTask.this.onResponse(response);
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onRequestError(error);
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    headers.put("Authorization", AppConfig.localeName);
                    return headers;
                }
            };

            jsonArrRequest.setShouldCache(false);
            jsonArrRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jsonArrRequest, "GET: JSON OBJ");
        } catch (Exception exp) {

        }
    }

    private void onResponse(NetworkResponse response) {

        if (response != null) {
            // A null response is treated as 204 with no body. In handleResult that logs a "Null"
            // failure and, being neither 200 nor 400, toasts responseMessage, which is empty text
            // on first use.
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            responseCode = 204;
        }
        handleResult();
    }

    private void onRequestError(VolleyError error) {
        try {
            // With an HTTP reply, its status and body are copied; otherwise only an exact
            // TimeoutError class is logged, and responseCode stays -1.
            if (error != null && error.networkResponse != null) {
                responseCode = error.networkResponse.statusCode;
                responseBody = new String(error.networkResponse.data, "utf-8");
            } else {
                if (error != null) {
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_ve));
                    }
                }
            }
            handleResult();
        } catch (Exception e) {

        }

    }

    private void handleResult() {
        try {
            // The dialog is closed before any status is examined, so it disappears on success and
            // failure alike.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {

            } finally {
                progressDialog = null;
            }

            // A 200 with a body logs nothing here; its success logging happens in the status
            // branch below.
            if (responseBody == null) {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ve), "Null");
            } else if (responseCode != 200 && responseBody != null) {
                String errorCode = null;
                // responseCode/responseMsg are tried first, and getString throws when either key
                // is absent. The errorCode/errorMsg fallback uses optString, which yields empty
                // text for absent keys.
                try {
                    JSONObject errorJson = new JSONObject(responseBody);
                    errorCode = errorJson.getString("responseCode");
                    responseMessage = errorJson.getString("responseMsg");
                } catch (Exception parseEx) {
                    // Fall back to the errorCode/errorMsg fields
                    try {
                        JSONObject errorJson = new JSONObject(responseBody);
                        errorCode = errorJson.optString("errorCode");
                        responseMessage = errorJson.optString("errorMsg");
                    } catch (Exception es) {

                    }
                }
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ve), errorCode + ", " + responseMessage);
            }

            if (responseCode == 200) {
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.emailverifiedtoast), Toast.LENGTH_LONG).show();
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_ve));
                AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_email_verification));
            } else if (responseCode == 400) {
                AnalyticsLogger.getInstance().saveBoolean("Email", true);
            } else {
                if (responseMessage != null) {
                    Toast.makeText(AppConfig.appContext, responseMessage, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {

        } finally {
            progressDialog = null;
            responseMessage = null;
            responseBody = null;
            // context is set to null on every exit, so this instance cannot act on a context again
            // after one reply.
            context = null;

        }

    }
}
