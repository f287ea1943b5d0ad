/*
 * Sends the user's edited profile to the createProfile endpoint while a non-cancelable progress
 * dialog is shown, and copies it into the local user table when the server accepts it.
 * onPreExecute shows the dialog, and doInBackground hands the seven string arguments to
 * sendProfile. sendProfile builds the JSON, posts it through ApiClient, and stores responseCode,
 * responseBody and responseMessage in fields. onPostExecute passes to showResult, which reads
 * those fields on the UI thread to choose the toast, dismisses the dialogs and clears the state.
 * Status 200 or 204 counts as success in both places.
 */
package app.tasks;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.seltera.settings.UpdateProfileDialog;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.network.api.ApiClient;
import com.network.api.ApiResult;

import org.json.JSONObject;

/**
 * One instance per save. The fields carry the arguments from sendProfile to saveProfileLocally,
 * and showResult clears them.
 */
@SuppressWarnings("deprecation")
public class ProfileUpdateTask extends AsyncTask<String, Void, Void> {
    private String userName = null;
    private String phoneNumber = null;
    private String gender = null;
    private String dateOfBirth = null;
    private String maritalStatus = null;
    private String networkProvider = null;
    private String occupation = null;
    private String education = null;
    private Dialog progressDialog = null;

    /**
     * Stays at its default 0 when the request never runs, which both sendProfile and showResult
     * treat as failure.
     */
    private int responseCode;
    private String responseBody = null;
    /**
     * Starts as "", so a failure with no parsable message shows an empty toast. Otherwise it is
     * filled from the error body.
     */
    private String responseMessage = "";
    /**
     * Also needed for the telephony lookup, so a null context makes sendProfile stop before
     * sending.
     */
    private Context context = null;

    /* ============================================================
       CONSTRUCTOR
       ------------------------------------------------------------
       Context is used for the progress dialog, the telephony
       service and as a fallback application context.
       ============================================================ */

    public ProfileUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Without a context no dialog is created, and showResult's dismiss step has nothing to
        // close.
        if (context != null) {
            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_settings);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
// ============================================================
// DO IN BACKGROUND
// ============================================================

    @Override
    protected Void doInBackground(String... params) {
        sendProfile(params);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    /* ============================================================
    *    DO IN BACKGROUND
    *
    *     - Builds profile JSON payload
    *     - Converts date format using AnalyticsLogger helper
    *     - Collects network provider + version code
    *     - Sends the profile to the server
    *     - Logs WS begin / end

       ============================================================ */

    protected Void sendProfile(String... params) {
        JSONObject json = new JSONObject();
        try {

            // App context restore if lost
            if (AppConfig.appContext == null && context != null) {
                // The request, resources and logs below all go through AppConfig.appContext, so it
                // is restored from the given context first.
                AppConfig.appContext = context.getApplicationContext();
            }

            // ============================
            // Extract String Params
            // ============================
            userName = params[0];
            // Arguments are positional: name, phone, date of birth, gender, marital status,
            // education, occupation. With fewer than seven, the index access throws, the request
            // is skipped, and the failure path runs with code 0 and a null body, logging "Null".
            phoneNumber = params[1];
            dateOfBirth = params[2];
            gender = params[3];
            maritalStatus = params[4];
            education = params[5];
            occupation = params[6];

            // ============================
            // App Version Code
            // ============================
            int versionCode = AppConfig.appContext
                    .getPackageManager()
                    .getPackageInfo(AppConfig.appContext.getPackageName(), 0)
                    .versionCode;

            // ============================
            // Date Format Conversion
            // ============================
            String formattedDob = AnalyticsLogger.getInstance().toIsoDate(dateOfBirth);

            // ============================
            // Network Provider
            // ============================
            TelephonyManager tm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            // With a null context this line throws. Like any exception in this block, that skips
            // the request and leads to the failure path.
            networkProvider = tm.getNetworkOperatorName();

            // ============================
            // Build JSON Payload
            // ============================
            json.put("userName", userName);
            json.put("phoneNumber", phoneNumber);
            // The server receives the date converted by toIsoDate, while saveProfileLocally stores
            // the unconverted argument.
            json.put("dateOfBirth", formattedDob);
            // The pin code comes from the static field on UpdateProfileDialog, not from the task
            // arguments.
            json.put("pinCode", UpdateProfileDialog.pinCode);
            json.put("gender", gender);
            json.put("maritalStatus", maritalStatus);
            json.put("education", education);
            json.put("occupation", occupation);
            json.put("networkProvider", networkProvider);
            json.put("versionCode", versionCode);

            // Log Web Service Execute Event
            AnalyticsLogger.getInstance()
                    .logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_up));

            // ============================
            // Send Request
            // ============================
            ApiResult result = ApiClient.getInstance()
                    .postAuthorized(
                            "/user-management/createProfile",
                            json,
                            AppConfig.appContext.getString(R.string.ws_up)
                    );

            // postAuthorized returns the result directly, so status and body are known before
            // sendProfile continues.
            responseCode = result.getStatusCode();
            responseBody = result.getBody();

        } catch (Exception ignored) {
        }

        // =====================================================
        // HANDLE SERVER RESPONSE
        //  - Success → Local DB update
        //  - Failure → Parse error body
        // =====================================================

        if (responseCode == 204 || responseCode == 200) {

            // Success Flow
            AnalyticsLogger.getInstance()
                    .logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_up));

            // Runs on the background thread before showResult, so the local row is updated even if
            // the toast later fails.
            saveProfileLocally();

            // Tag the user's gender
            AnalyticsLogger.getInstance()
                    .sendOneSignalTag("gender", gender);

        } else {

            // Failure Flow
            if (responseBody != null) {

                JSONObject errorJson = null;
                String code = null;
                final String msg;

                // Failure bodies use either the response* or the error* key pair. optString gives
                // "" for a missing key, which triggers the fallback.
                try {
                    errorJson = new JSONObject(responseBody);
                    code = errorJson.optString("responseCode");
                    responseMessage = errorJson.optString("responseMsg");

                    if (responseMessage == null || responseMessage.isEmpty()) {
                        code = errorJson.optString("errorCode");
                        responseMessage = errorJson.optString("errorMsg");
                    }
                } catch (Exception ignored) {
                } finally {
                    // Assigned in finally so the final msg is set on every path. For a non-JSON
                    // body it keeps the initial "", and the log reads "null, ".
                    msg = responseMessage;
                }

                // responseMessage keeps the parsed text so showResult can display it later.
                AnalyticsLogger.getInstance().logWebServiceFailure(
                        AppConfig.appContext.getString(R.string.ws_up),
                        code + ", " + msg
                );

            } else {
                // Null response case
                AnalyticsLogger.getInstance().logWebServiceFailure(
                        AppConfig.appContext.getString(R.string.ws_up),
                        "Null"
                );
            }
        }

        return null;
    }

    /* ============================================================
	*   SHOW RESULT (UI THREAD)
	* 	- Dismiss progress dialog
	* 	- Show success / failure Toast
	* 	- Close UpdateProfileDialog
	* 	- Clean state variables
	* ============================================================ */

    protected void showResult(Void result) {

        // --- Close progress dialog ---
        try {
            // Dismiss errors are ignored, and the finally block drops the reference either way.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            progressDialog = null;
        }

        // --- Show success / failure Toast + close dialog ---
        try {
            // The same 200-or-204 rule as in sendProfile, applied to the code stored there.
            if (responseCode == 204 || responseCode == 200) {

                // log success level for analytics
                try {
                    AnalyticsLogger.getInstance()
                            .logLevelAchieved(
                                    AppConfig.appContext.getString(R.string.log_update_profile)
                            );
                } catch (Exception ignored) {
                }

                Toast.makeText(
                        AppConfig.appContext,
                        AppConfig.appContext.getString(R.string.profile_updated),
                        Toast.LENGTH_SHORT
                ).show();

                // The static edit dialog is only closed on success, so on failure it stays open
                // next to the error toast.
                if (UpdateProfileDialog.dialog != null && UpdateProfileDialog.dialog.isShowing()) {
                    UpdateProfileDialog.dialog.dismiss();
                    UpdateProfileDialog.dialog = null;
                }

            } else {
                // Shows the server message parsed in sendProfile, or "" when none could be read.
                Toast.makeText(
                        AppConfig.appContext,
                        responseMessage,
                        Toast.LENGTH_LONG
                ).show();
            }
        } catch (Exception ignored) {
        } finally {

            // --- Clean up references ---
            context = null;
            // Every field except responseCode is cleared, which drops the references to the
            // context and dialog.
            responseBody = null;
            responseMessage = null;
            networkProvider = null;
            occupation = null;
            education = null;
            maritalStatus = null;
            gender = null;
            dateOfBirth = null;
            phoneNumber = null;
            userName = null;
            progressDialog = null;
        }
    }

    /* ============================================================
    *    SAVE UPDATED PROFILE LOCALLY
    *
    *     - Ensures user table exists
    *     - Updates profile fields where email matches
    * ============================================================ */

    private void saveProfileLocally() {
        // db starts as null and is replaced by the handle from ensureWritable before the update.
        SQLiteDatabase db = null;

        try {
            // Ensure the USER table exists before write
            AppDatabase.getInstance().createUserTable(false);

            // Build ContentValues
            ContentValues row = new ContentValues();

            // The column names differ from the JSON keys, for example occupation is stored under
            // profession.
            row.put("name", userName);
            row.put("number", phoneNumber);
            // The original date text is stored, not the ISO form sent to the server.
            row.put("dateOfBirth", dateOfBirth);
            row.put("gender", gender);
            row.put("maritalStatus", maritalStatus);
            row.put("education", education);
            row.put("profession", occupation);

            // Ensure DB is writable
            db = AppDatabase.getInstance().ensureWritable(db);

            // Update local DB row for current email
            db.update(
                    "unlokar_user",
                    row,
                    "email=?",
                    new String[]{String.valueOf(AppConfig.userEmail)}
            );

        } catch (Exception ignored) {
        }
    }

}
