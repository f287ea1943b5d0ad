/*
 * Sends an SMS verification code to the server and, when it is accepted, marks the mobile number
 * as verified and refreshes the settings screens. The caller passes a Bundle holding "code";
 * verifyCode builds a GET URL from it plus the stored email and device id and queues the request
 * through sendRequest. Volley's callbacks fill responseCode and responseBody and then call
 * finishVerification. finishVerification closes any open dialogs, treats 200 or 204 as success,
 * and otherwise logs the server's error. onPreExecute shows a blocking progress dialog only when
 * an AlertDialog was supplied.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.settings.SettingsActivity;
import app.seltera.settings.UpdateProfileDialog;
import app.seltera.settings.VerifyDialog;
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
import java.net.URLEncoder;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Raw AsyncTask whose arguments are Bundles and whose result is always null.
 */
public class PhoneVerificationTask extends AsyncTask {

    private int responseCode;
    private String responseBody;
    private Context context;
    private AlertDialog alertDialog = null;
    /**
     * Created only in onPreExecute, and only when an AlertDialog was passed in.
     */
    private Dialog progressDialog;

    @Override
    protected Object doInBackground( Object [] param ) {
        // Throws ArrayStoreException if any argument is not a Bundle.
        return verifyCode(java.util.Arrays.copyOf(param, param.length, Bundle[].class));
    }

    @Override
    protected void onPostExecute( Object result ) { onResult((String)result); }

    /**
     * The task may be built without an AlertDialog; the field then stays null and no progress
     * dialog is shown.
     */
    public PhoneVerificationTask( Context _context, AlertDialog _alertDialog ) {
        context = _context;
        if (_alertDialog != null) {
            alertDialog = _alertDialog;
        }
    }

    @Override
    protected void onPreExecute() {
        if (alertDialog != null) {
            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_settings);
            // The progress dialog cannot be cancelled; it stays up until finishVerification
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    protected String verifyCode( Bundle...bundles ) {
        try {
            if (AppConfig.appContext == null && context != null) {
                AppConfig.appContext = context.getApplicationContext();
            }

            // Only the first Bundle is used; an empty argument array throws, and the outer catch
            // swallows it, so no request is sent.
            Bundle bundle = bundles[0];
            String code = bundle.getString("code");

            if (AppConfig.userToken == null || AppConfig.userToken.length() < 5
                    || AppConfig.userToken.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }

            try {
                // String.valueOf turns a null code, email or id into the text "null" before it is
                // URL-encoded.
                sendRequest("https://server.example:8080/app/rest" + "/user-management/register/verifySMS?"
                        + "code=" + URLEncoder.encode(String.valueOf(code), "UTF-8")
                        + "&emailId=" + URLEncoder.encode(String.valueOf(AppConfig.userEmail), "UTF-8")
                        + "&imei=" + URLEncoder.encode(String.valueOf(AppConfig.deviceId), "UTF-8"));
            } catch ( Exception e ) {
            } finally {
                // The bundle is emptied once the request is queued or has failed, so the code is
                // not kept in it.
                if (bundle != null) { bundle.clear(); }
            }
        } catch ( Exception e ) {
        } finally {
            // Context is dropped right after queueing, before the callbacks run, which is why they
            // use AppConfig.appContext.
            if (context != null) { this.context = null; }
        }
        return null;
    }

    private void updateSettings() {
        try {
            AnalyticsLogger.getInstance().saveBoolean("Mobile", true);
            if (UpdateProfileDialog.profileAdapter != null) {
                UpdateProfileDialog.profileAdapter.notifyDataSetChanged();
            }
            if (SettingsActivity.activity != null) {
                ((SettingsActivity) SettingsActivity.activity).refreshSettingsAdapter();
            }
        } catch ( Exception e ) { }
    }

    private void sendRequest( final String url ) {
        // Needs AppConfig.appContext, which verifyCode sets from the context if it was still null.
        AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_vm));

        // Reset so finishVerification never reads a result left from an earlier request.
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
                    // Read when Volley builds the headers, so the token current at send time is
                    // used.
                    headers.put("Authorization", AppConfig.userToken);
                    return headers;
                }
            };
            requet.setShouldCache(false);
            requet.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(requet, "GET: JSON OBJ");
        } catch ( Exception e ) {
        }
    }

    private void handleResponse( NetworkResponse response ) {
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            // A missing response is recorded as 204, which finishVerification counts as success.
            responseCode = 204;
        }
        finishVerification();
    }

    private void handleError( VolleyError error ) {
        try {
            if (error != null) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    responseCode = networkResponse.statusCode;
                    // An HTTP error status with its body; finishVerification parses the body for
                    // the error code and message.
                    responseBody = new String(networkResponse.data, "utf-8");
                } else if (error.getClass().equals(TimeoutError.class)
                        || error.getClass().equals(SocketTimeoutException.class)) {
                    // With no network response, the code stays -1 and the body null, so
                    // finishVerification takes the "Null" failure branch.
                    AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_vm));
                }
            }

            finishVerification();
        } catch (Exception e) {
        }
    }

    private void finishVerification() {
        try {
            // Messages are only shown when one of the dialogs was visible
            boolean msgToast = false;
            try {
                // The static dialog is dismissed if showing and then cleared in every case.
                if (CreateProfileTask.progressDialog != null && CreateProfileTask.progressDialog.isShowing()) {
                    msgToast = true;
                    CreateProfileTask.progressDialog.dismiss();
                }
            } catch ( Exception e ) {
            } finally { CreateProfileTask.progressDialog = null; }

            try {
                // Seeing any visible progress dialog sets msgToast, so toasts appear only while
                // the user was waiting on one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    msgToast = true;
                    progressDialog.dismiss();
                }
            } catch ( IllegalArgumentException ex ) {
            } catch ( Exception e ) {
            } finally { progressDialog = null; }

            try {
                // The alert is dismissed but does not enable toasts.
                if (alertDialog != null && alertDialog.isShowing()) { alertDialog.dismiss(); }
            } catch ( Exception e ) {
            } finally { alertDialog = null; }

            // Both 200 and 204 count as success, including the case where no response object
            // arrived.
            if (responseCode == 204 || responseCode == 200) {
                try {
                    // The verify dialog is closed even when no toast is shown.
                    if (VerifyDialog.instance != null) { VerifyDialog.instance.dismiss(); }
                    if (msgToast) {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.mobile_update), Toast.LENGTH_LONG).show();
                    }

                    // Stores the "Mobile" flag and refreshes whichever profile or settings list is
                    // currently open.
                    updateSettings();
                } catch ( Exception e ) { }

                AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_phone_verification_success));
                AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_vm));
                return;
            }

            // Reached on a non-success status with no body, for example a timeout where the code
            // stays -1.
            if (responseBody == null) {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_vm), "Null");
                if (msgToast) {
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.verification_error), Toast.LENGTH_LONG).show();
                }
                return;
            }

            String errorCode = null, errorMessage = null;
            JSONObject jresponse = null;
            try {
                // The body is tried first with responseCode/responseMsg keys, then with
                // errorCode/errorMsg.
                jresponse = new JSONObject(responseBody);
                errorCode = jresponse.getString("responseCode");
                errorMessage = jresponse.getString("responseMsg");
            } catch ( Exception e1 ) {
                try {
                    // If the body was not JSON, jresponse is null, so this throws and both values
                    // stay null.
                    errorCode = jresponse.optString("errorCode");
                    errorMessage = jresponse.optString("errorMsg");
                } catch ( Exception e2 ) { }
            }
            if (msgToast) {
                // The server's message is shown as given.
                Toast.makeText(AppConfig.appContext, errorMessage, Toast.LENGTH_LONG).show();
            }
            AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_vm), errorCode + ", " + errorMessage);
        } catch ( Exception e ) {
        } finally {
            // Every path ends here, releasing the context, body and dialogs held by this task.
            context = null;
            responseBody = null;
            progressDialog = null;
            alertDialog = null;
        }
    }

    /**
     * Always receives null, because verifyCode returns null; override it to react after the
     * request is queued.
     */
    protected void onResult( String result ) {}
}
