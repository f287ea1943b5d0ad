/*
 * Sends a user's feedback message, email and an optional encoded image attachment to the server as
 * one JSON POST, showing a non-cancelable progress dialog while it runs. submitFeedback builds the
 * payload on the background thread and enqueues the request. The Volley success or error listener
 * later fills responseCode and responseBody and calls dismissAndNotify. That method closes both
 * dialogs, shows a toast for the outcome and finishes the context when it is an AppLaunchActivity.
 * doInBackground returns as soon as the request is queued, so onPostExecute does not wait for the
 * reply.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.settings.SettingsActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.JsonObjectRequest;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Task to report any bug or give some feedback etc.
 */
public class FeedbackTask extends AsyncTask<String, Void, String> {
    private Context context;
    private int responseCode;
    private String responseBody = null;
    private Dialog progressDialog;
    private android.support.v7.app.AlertDialog alertDialog;
    /**
     * Sent to the server under the JSON key "g".
     */
    private int feedbackType;

    /**
     * feedbackDialog is the dialog that dismissAndNotify closes once the reply has been handled.
     */
    public FeedbackTask(Context context, int feedbackType, android.support.v7.app.AlertDialog feedbackDialog) {
        this.context = context;
        this.feedbackType = feedbackType;
        this.alertDialog = feedbackDialog;
    }


    @Override
    protected void onPreExecute() {
        // Without a context no progress dialog is shown; dismissAndNotify handles a null dialog.
        if (context != null) {

            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_settings);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return submitFeedback(params);
    }

    @Override
    protected void onPostExecute(String response) {
        handleResult(response);
    }

    /**
     * Empty hook for subclasses; it always receives null, because submitFeedback returns null.
     */
    protected void handleResult(String result) {

    }

    protected String submitFeedback(String... params) {
        // Fills the shared application context when it is unset, because the string lookups and
        // toasts below all go through AppConfig.appContext.
        if (AppConfig.appContext == null && context != null) {
            AppConfig.appContext = context.getApplicationContext();
        }

        JSONObject q_bugPostingJson = new JSONObject();

        try {
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 || AppConfig.localeName.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }

            // params[0] is the message and params[2] the email, while params[1] is not read. Fewer
            // than three arguments throws inside the try, so nothing is sent and no dialog is
            // dismissed.
            String bug_message = params[0];
            final String email = params[2];

            // The referral line is appended with HTML breaks only to a non-empty message. For
            // example, "Crash" becomes "Crash<br><br>Referral Code: " followed by
            // AppConfig.countryName.
            if (bug_message != null && bug_message.length() > 0) {
                bug_message = bug_message + "<br><br>Referral Code: " + AppConfig.countryName;
            }

            q_bugPostingJson.put("emailId", email);
            q_bugPostingJson.put("message", bug_message);

            // The attachment is read from a static field on SettingsActivity and is sent only when
            // it is longer than 2 characters. dismissAndNotify clears that field after every
            // reply.
            if (SettingsActivity.encodedImage != null && SettingsActivity.encodedImage.length() > 2) {
                q_bugPostingJson.put("attachment", SettingsActivity.encodedImage);
            }

            q_bugPostingJson.put("g", feedbackType);

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_sf));
            postFeedback(q_bugPostingJson, "https://api.example:8080/service/rest/user-management/contactUs");

        } catch (Exception e) {
        }

        return null;
    }


    private void postFeedback(JSONObject inputObj, String endpointPath) {
        // A token shorter than 10 characters, or the text "null", triggers requestAuthentication;
        // the request is still queued afterwards.
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null")) {
            AnalyticsLogger.getInstance().requestAuthentication();
        }

        responseCode = -1;
        responseBody = null;

        try {

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, endpointPath, inputObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // dismissAndNotify treats both 200 and 204 as success.
                    if (response != null) {
                        responseBody = response.toString();
                        responseCode = 200;
                    } else {
                        responseBody = null;
                        responseCode = 204;
                    }

                    dismissAndNotify();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    onFeedbackError(error);
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Authorization carries AppConfig.localeName; no versionCode header is sent
                    // here.
                    Map<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    headers.put("Authorization", AppConfig.localeName);
                    return headers;
                }
            };


            jsonObjRequest.setShouldCache(false);

            jsonObjRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());

            // Adding request to request queue
            SelteraApplication.getInstance().addToRequestQueue(jsonObjRequest, "POST: JSON OBJECT");

        } catch (Exception ex) {

        }
    }

    private void onFeedbackError(VolleyError error) {
        try {
            if (error != null) {

                // A response with a body keeps its status and UTF-8 text. A timeout leaves the
                // fields at -1 and null, so the user sees the server error toast.
                if (error.networkResponse != null) {
                    responseCode = error.networkResponse.statusCode;
                    responseBody = new String(error.networkResponse.data, "utf-8");
                } else if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {

                    AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_sf));
                }
            }

            dismissAndNotify();

        } catch (Exception ex) {

        }
    }

    private void dismissAndNotify() {
        try {
            String code = null;
            String message = null;
            JSONObject jsonObj = null;

            // Cleared first so that a later feedback does not resend the same attachment, whatever
            // the outcome.
            SettingsActivity.encodedImage = null;

            try {
                // Each dialog is dismissed in its own try block, so a failure closing one still
                // lets the other close and the outcome be reported.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception exception) {
            } finally {
                progressDialog = null;
            }

            try {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            } catch (Exception exception) {
            } finally {
                alertDialog = null;
            }

            // A 204 from an empty success body counts as success alongside 200.
            if ((responseCode == 204) || (responseCode == 200)) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_sf));
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.querysubmission), Toast.LENGTH_SHORT).show();

                try {
                    AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_submit_feedback));
                } catch (Exception e) {
                }
            } else if (responseBody != null) {

                // Parses the error body the same way as the click report: the responseCode and
                // responseMsg keys first, then the errorCode and errorMsg keys. The parsed values
                // go only to the log, while the user sees a generic message.
                try {
                    jsonObj = new JSONObject(responseBody);
                    code = jsonObj.getString("responseCode");
                    message = jsonObj.getString("responseMsg");
                } catch (Exception e) {
                    // fall back to the error fields
                    try {
                        code = jsonObj.optString("errorCode");
                        message = jsonObj.optString("errorMsg");
                    } catch (Exception e2) {
                    }
                }

                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_sf), code + ", " + message);
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();

            } else {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_sf), "Null");
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
            }

            // The launch activity is closed after the outcome toast; other contexts stay open.
            if (context instanceof AppLaunchActivity) {
                ((AppLaunchActivity) context).finish();
            }

        } catch (Exception ex) {

        } finally {

            // Drops the Context and dialog references so that the task holds nothing from the
            // activity after the reply.
            context = null;
            alertDialog = null;
            progressDialog = null;
            responseBody = null;
        }
    }
}
