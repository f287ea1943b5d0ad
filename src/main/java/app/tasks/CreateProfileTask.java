/*
 * Registers a phone number with the server. The task shows a progress dialog the user cannot
 * cancel, posts a JSON body through the Volley request queue, and handles the reply in listener
 * callbacks. doInBackground reloads the user session when the AppConfig values it needs look
 * unset, builds the body and enqueues the POST. The response or error listener then fills
 * responseCode and responseBody and calls handleResult. On a 200 or 204 handleResult stores the
 * number in the local user row and, twenty seconds later, replaces the still-showing progress
 * dialog with the verify dialog; otherwise it closes the dialog and toasts the server's message.
 */
package app.tasks;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.settings.SettingsActivity;
import app.seltera.settings.VerifyDialog;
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

public class CreateProfileTask extends
        AsyncTask<String, Void, Void> {

    private Context context;
    private int responseCode;
    private String phoneNumber;
    /**
     * Static, so every instance shares this reference and each onPreExecute overwrites it;
     * handleResult dismisses whichever dialog it holds at that moment.
     */
    public static Dialog progressDialog;
    /**
     * responseMessage starts as an empty string, so a failure that parses no message on a fresh
     * instance toasts empty text; handleResult sets both strings to null in its finally block.
     */
    private String responseBody, responseMessage = "";

    public CreateProfileTask(Context context) {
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
        // Later steps read strings and package info through AppConfig.appContext, so it is filled
        // from the task's context while still unset.
        if (AppConfig.appContext == null && context != null) {
            AppConfig.appContext = context.getApplicationContext();
        }
        // Only the first argument is read; it is kept in a field because handleResult needs it
        // after the reply arrives.
        phoneNumber = params[0];

        JSONObject obj = new JSONObject();
        try {
            // A null value, the literal text "null", or a localeName shorter than 5 characters
            // causes the stored session to be reloaded before the body is built.
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 || AppConfig.localeName.equalsIgnoreCase("null") ||
                    AppConfig.appVersion == null || AppConfig.appVersion.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }

            final PackageInfo pInfo = AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0);
            int versionCode = pInfo.versionCode;

            // The userName field carries AppConfig.appVersion, and handleResult uses that same
            // value to pick the database row to update.
            obj.put("userName", AppConfig.appVersion);
            obj.put("phoneNumber", phoneNumber);
            obj.put("isChannelUpdate", 1);
            obj.put("versionCode", versionCode);

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_sotp));
            // Enqueuing returns at once; the server's answer is handled later in the listeners, so
            // onPostExecute runs without it.
            postJson(obj, "https://api.example:8080/app/rest/user-management/createProfile");
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onTaskResult(result);
    }

    /**
     * Empty hook called from onPostExecute; subclasses can override it, but it runs once the
     * request is queued, not once it is answered.
     */
    protected void onTaskResult(Void result) {

    }

    private void postJson(JSONObject obj, String url) {
        // This threshold is stricter than the one in doInBackground: a 7-character localeName
        // skips the session reload there, yet still triggers requestAuthentication here.
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null")) {
            AnalyticsLogger.getInstance().requestAuthentication();
        }
        // The fields are reset so handleResult can tell a real status from the starting -1.
        responseBody = null;
        responseCode = -1;

        try {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A parsed JSON object counts as 200 and a null one as 204; both take
                            // the success path in handleResult.
                            if (response != null) {
                                responseBody = response.toString();
                                responseCode = 200;
                            } else {
                                responseBody = null;
                                responseCode = 204;
                            }
                            handleResult();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onRequestError(error);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The map is built on each call, so the Authorization value is whatever
                    // AppConfig.localeName holds when the request is sent.
                    Map<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    headers.put("Authorization", AppConfig.localeName);
                    return headers;
                }
            };

            jsObjRequest.setShouldCache(false);
            jsObjRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jsObjRequest, "POST: JSON OBJECT");
        } catch (Exception exp) {

        }
    }

    private void onRequestError(VolleyError error) {
        try {
            // With an HTTP reply, its status and body are copied for parsing. Without one,
            // responseCode stays -1 and responseBody stays null. Timeouts are also logged, but the
            // class comparison is exact, so subclasses do not match.
            if (error != null && error.networkResponse != null) {
                responseCode = error.networkResponse.statusCode;
                responseBody = new String(error.networkResponse.data, "utf-8");
            } else {
                if (error != null) {
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_sotp));
                    }
                }
            }
            handleResult();
        } catch (Exception e) {

        }
    }

    private void handleResult() {

        try {
            if (responseCode == 204 || responseCode == 200) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_sotp));

                ContentValues cv = new ContentValues();
                cv.put("number", phoneNumber);
                SQLiteDatabase loginDatabase = null;
                try {
                    // ensureWritable is passed null and its return value becomes the handle; a
                    // failed update is swallowed and does not stop the success path.
                    loginDatabase = AppDatabase.getInstance().ensureWritable(loginDatabase);
                    loginDatabase.update("unlokar_user", cv, "name=?", new String[]{String.valueOf(AppConfig.appVersion)});
                } catch (Exception exp) {

                }

            } else if (responseBody != null) {
                // Two body shapes are read: responseCode/responseMsg through getString, which
                // throws on a missing key, then errorCode/errorMsg through optString. Example: a
                // 500 body {"errorCode":"E1","errorMsg":"Bad"} fails the first lookup and logs
                // "E1, Bad".
                String errorCode = null;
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
                // If the body is not JSON at all, both parses fail and the log reads "null, "
                // followed by the current responseMessage.
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_sotp), errorCode + ", " + responseMessage);
            } else {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_sotp), "Null");
            }

            if (responseCode == 204 || responseCode == 200) {
                if (context != null && context instanceof SettingsActivity) {
                    ((SettingsActivity) context).startSmsRetriever2();
                }
                // If the dialog is still showing after 20 seconds, dismiss it and show the verify dialog
                Handler handler = new Handler();
                // new Handler() binds to the calling thread's looper. After 20000 ms the verify
                // dialog appears only if the progress dialog is still showing, so anything that
                // dismissed it earlier also prevents the verify dialog.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {

                                try {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                } catch (Exception e) {

                                } finally {
                                    // The field is cleared even when dismiss throws, so a later
                                    // run finds nothing to close.
                                    progressDialog = null;
                                }
                                VerifyDialog.getInstance(context).show(2, phoneNumber);
                            }
                        } catch (Exception exp) {

                        }
                    }
                }, 20000);
            } else {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {

                } finally {
                    progressDialog = null;
                }
                if (responseMessage != null) {
                    Toast.makeText(AppConfig.appContext, responseMessage, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {

        } finally {
            // These fields are cleared on every exit, including after a caught exception.
            responseMessage = null;
            responseBody = null;
        }
    }
}
