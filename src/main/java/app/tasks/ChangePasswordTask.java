/*
 * Changes the user's password on the server while a non-cancelable progress dialog blocks the
 * screen. In the background it URL-encodes the stored AppConfig.userToken as the current password
 * and params[0] as the new one, sends them in an authorized GET, and stores the HTTP status in
 * responseCode. handleResponse then logs analytics and, on success, writes the new password into
 * AppConfig.userToken and the local database. onPostExecute dismisses both dialogs and picks the
 * success or error toast from responseCode alone. doInBackground finishes before onPostExecute, so
 * the fields set there are ready when the UI thread reads them.
 */
package app.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.network.api.ApiClient;
import com.network.api.ApiResult;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ChangePasswordTask extends AsyncTask<String, Void, String> {

    private Dialog progressDialog = null;
    /**
     * -1 means no status was recorded, so any exception before the request completes makes
     * showResult show the server error toast.
     */
    private int responseCode = -1;
    private AlertDialog alertDialog = null;
    private Context context = null;
    private String newPassword = null;

    public ChangePasswordTask(Context context, AlertDialog alertDialog) {
        this.context = context;
        this.alertDialog = alertDialog;
    }

    @Override
    protected void onPreExecute() {
        // Stays up until showResult dismisses it, since setCancelable(false) stops the user from
        // closing it.
        progressDialog = new Dialog(context, R.style.CustomDialogTheme);
        progressDialog.setContentView(R.layout.layout_progressdialog_settings);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Later calls read AppConfig.appContext rather than this.context, so it is filled here
            // if nothing set it yet.
            if (AppConfig.appContext == null && this.context != null) {
                AppConfig.appContext = this.context.getApplicationContext();
            }

            newPassword = params[0];

            // The session is reloaded when localeName is null, the text "null", or shorter than 5
            // characters (for example "abc"), or when appVersion is null or "null".
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5
                    || AppConfig.localeName.equalsIgnoreCase("null")
                    || AppConfig.appVersion == null
                    || AppConfig.appVersion.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }

            String currPass = null;
            String newPass = null;
            // If encoding throws, the value stays null and string concatenation puts the text
            // "null" into the query.
            try {
                currPass = URLEncoder.encode(AppConfig.userToken, "UTF-8");
                newPass = URLEncoder.encode(newPassword, "UTF-8");

            } catch (Exception e) {
            }

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_cp));
            ApiResult result = ApiClient.getInstance()
                    .getAuthorized("/user-management/changePassword?currentPassword=" + currPass + "&newPassword=" + newPass, AppConfig.appContext.getString(R.string.ws_cp));
            String response = result.getBody();
            responseCode = result.getStatusCode();
            // Runs on the background thread, before onPostExecute.
            handleResponse(response);

        } catch (Exception e) {
        }
        // Always returns null, so showResult gets its outcome only from responseCode.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    protected void showResult(String result) {
        try {

            // Each dismiss is wrapped so that a throwing dismiss still clears the field.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                } finally {
                    progressDialog = null;
                }
            }

            if (alertDialog != null && alertDialog.isShowing()) {
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {
                } finally {
                    alertDialog = null;
                }
            }

            // Only 200 and 204 count as success; -1 and every other code show the error toast.
            if (responseCode == 200 || responseCode == 204) {
                Toast.makeText(AppConfig.appContext, R.string.passwordupdated, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(AppConfig.appContext, R.string.server_error_messg, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
        } finally {
            // Clears all references whatever the outcome, so this instance cannot show dialogs
            // again.
            newPassword = null;
            progressDialog = null;
            alertDialog = null;
            context = null;
        }
    }

    private void handleResponse(String responseStr) {
        try {
            // A null context sends even a 200 or 204 response into the failure branch.
            if ((responseCode == 200 || responseCode == 204) && context != null) {

                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_cp));

                try {
                    // The level event is logged only when the task was started from an Activity.
                    if (context instanceof Activity) {
                        AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.update_password));
                    }
                } catch (Exception e) {
                }

                // The next change will send this value as currentPassword.
                AppConfig.userToken = newPassword;

                // Update Database
                try {
                    // Updates the unlokar_user row whose name equals AppConfig.appVersion, and no
                    // row changes if none matches. Errors are swallowed, so the in-memory token
                    // can differ from the stored one.
                    SQLiteDatabase db = AppDatabase.getInstance().ensureWritable((SQLiteDatabase) null);
                    ContentValues cv = new ContentValues();
                    cv.put("password", newPassword);
                    db.update("unlokar_user", cv,
                            "name=?", new String[]{String.valueOf(AppConfig.appVersion)});
                } catch (Exception e) {
                }

            } else {

                // A missing body is logged as a "Null" failure.
                if (responseStr == null) {
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_cp), "Null");
                    return;
                }

                String resCode = null;
                String resMsg = null;
                // Parse the code and message; fall back to the error fields
                try {
                    // getString throws on a missing key, which triggers the errorCode/errorMsg
                    // fallback. If the body is not JSON, jObj stays null, the fallback throws, and
                    // both values remain null.
                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(responseStr);
                        resCode = jObj.getString("responseCode");
                        resMsg = jObj.getString("responseMsg");
                    } catch (Exception e) {
                        try {
                            resCode = jObj.optString("errorCode");
                            resMsg = jObj.optString("errorMsg");
                        } catch (Exception e1) {
                        }
                    }
                } catch (Exception e) {
                }

                // Logged as "code, msg", for example "null, null" when nothing could be parsed.
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_cp), resCode + ", " + resMsg);
            }
        } catch (Exception e) {
        }
    }
}
