/*
 * Runs a login or registration request and turns the server's reply into dialogs, toasts and
 * settings refreshes. onPreExecute shows a blocking progress dialog. doInBackground passes the
 * first three arguments to AnalyticsLogger.requestAccessToken and returns its raw reply. onResult
 * parses a status code from that reply on the main thread. The isLogin flag picks the success
 * message and decides when the progress dialog is created and dismissed. Every path ends by
 * closing the progress and profile dialogs and clearing the task's fields.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.seltera.settings.AppSettings;
import app.seltera.settings.LoginDialog;
import app.seltera.settings.SettingsActivity;
import app.seltera.settings.UpdateProfileDialog;
import app.utils.AccountVerifier;
import app.utils.AnalyticsLogger;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import org.json.JSONObject;

public class LoginTask extends AsyncTask {

    /**
     * Both are parsed from the reply in onResult. The field message is separate from onResult's
     * parameter of the same name, which holds the raw reply.
     */
    private String code, message;
    private Context context;
    /**
     * Chooses between the login and registration success toasts. It also controls whether
     * onPreExecute always creates a new progress dialog.
     */
    private boolean isLogin;
    /**
     * Holds either the caller's dialog or the one onPreExecute creates. dismissDialog nulls it, so
     * later dismiss calls do nothing.
     */
    private Dialog dialog;

    @Override
    protected Object doInBackground( Object [] name ) {
        // Needs at least three String arguments. Fewer throws ArrayIndexOutOfBoundsException in
        // fetchLogin, and a non-String throws ArrayStoreException in the copy.
        return fetchLogin(java.util.Arrays.copyOf(name, name.length, String[].class));
    }

    @Override
    protected void onPostExecute( Object result ) { onResult((String)result); }

    public LoginTask( Context _context, Dialog _dialog, boolean _isLogin ) {
        context = _context;
        dialog = _dialog;
        isLogin = _isLogin;
    }

    @Override
    protected void onPreExecute() {
        // For a login, a new dialog always replaces the one passed in. Otherwise a dialog is
        // created only when the caller's is absent or not showing, so a visible caller dialog is
        // reused.
        if (context != null && (dialog == null || !dialog.isShowing() || isLogin)) {
            dialog = new Dialog(context, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.layout_progressdialog_settings);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    protected String fetchLogin( String... data ) {
        // Filled from this task's context when unset, because the next lines dereference it.
        if (app.utils.AppConfig.appContext == null && context != null) {
            app.utils.AppConfig.appContext = context.getApplicationContext();
        }

        AnalyticsLogger.getInstance().logWebServiceExecute(app.utils.AppConfig.appContext.getString(R.string.ws_ul));
        return AnalyticsLogger.getInstance().requestAccessToken(data[0], data[1], data[2], app.utils.AppConfig.appContext.getString(R.string.ws_ul));
    }

    protected void onResult( String message ) {
        // Non-login requests drop the progress dialog before the reply is inspected.
        if (!isLogin) {
            try {
                if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
            } catch ( Exception e ) {
            } finally {
                dialog = null;
            }
        }

        if (app.utils.AppConfig.preferences == null) {
            app.utils.AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(app.utils.AppConfig.appContext);
        }

        if (message == null) {
            AnalyticsLogger.getInstance().logWebServiceFailure(app.utils.AppConfig.appContext.getString(R.string.ws_ul), "Null");
            Toast.makeText(app.utils.AppConfig.appContext, app.utils.AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
        } else {
            JSONObject jresponse = null;
            try {
                jresponse = new JSONObject(message);
                // getString throws when responseCode is missing, which switches to the
                // errorCode/errorMsg keys. If the reply is not JSON, jresponse stays null, the
                // fallback fails as well, and code stays null.
                code = jresponse.getString("responseCode");
                this.message = jresponse.optString("responseMsg");
            } catch ( Exception e1 ) {
                try {
                    code = jresponse.optString("errorCode");
                    this.message = jresponse.optString("errorMsg");
                } catch ( Exception e2 ) { }
            }

            // Both 200 and 204 count as success. A login started from anywhere except
            // SettingsActivity goes to onLoginSuccess, and every other case is handled in the
            // branch below.
            if ((code != null && code.length() > 0)
                    && (code.equalsIgnoreCase("200") || code.equalsIgnoreCase("204"))) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(app.utils.AppConfig.appContext.getString(R.string.ws_ul));
                Answers.getInstance()
                        .logLogin(new LoginEvent().putSuccess(true));

                LoginDialog.getInstance(app.utils.AppConfig.appContext).dismiss();
                if (isLogin && !(context instanceof SettingsActivity)) {
                    onLoginSuccess();
                } else {
                    try {
                        LoginDialog.getInstance(app.utils.AppConfig.appContext).dismiss();
                        UpdateProfileDialog.getInstance(app.utils.AppConfig.appContext).dismiss();
                    } catch ( Exception e ) { }

                    // The toast wording depends on isLogin: the login message or the registration
                    // message.
                    if (isLogin) {
                        Toast.makeText(app.utils.AppConfig.appContext, app.utils.AppConfig.appContext.getString(R.string.loginsuccessmessg), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(app.utils.AppConfig.appContext, app.utils.AppConfig.appContext.getString(R.string.registerationsuccessmessg), Toast.LENGTH_LONG).show();
                    }

                    try {
                        // Only a SettingsActivity caller is refreshed, so its settings and list
                        // adapter reflect the result.
                        if (context instanceof SettingsActivity) {
                            SettingsActivity activity = (SettingsActivity) context;
                            activity.refreshSettings();
                            activity.refreshSettingsAdapter();
                        }
                    } catch ( Exception e ) { }
                    dismissDialog();
                }
            } else if ((code != null && code.length() > 0)
                    && (code.equalsIgnoreCase("400") || code.equalsIgnoreCase("404"))) {
                AnalyticsLogger.getInstance().logWebServiceFailure(app.utils.AppConfig.appContext.getString(R.string.ws_ul), code + ", " + this.message);
                dismissDialog();
                Toast.makeText(app.utils.AppConfig.appContext, this.message, Toast.LENGTH_LONG).show();

                // The message comes from optString, so it is never null here. A message containing
                // the update text opens dialog type 1.
                if (this.message.contains(app.utils.AppConfig.appContext.getString(R.string.update_app_text))) {
                    AccountVerifier.getInstance(context).showDialog(1);
                }
            } else if (code != null && code.length() > 0) {
                AnalyticsLogger.getInstance().logWebServiceFailure(app.utils.AppConfig.appContext.getString(R.string.ws_ul), code + ", " + this.message);
                dismissDialog();
                Toast.makeText(app.utils.AppConfig.appContext, app.utils.AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
            }
        }

        // Runs for every outcome, so the progress dialog is always closed even when no branch
        // matched.
        dismissDialog();
        try {
            // The static UpdateProfileDialog.dialog is closed too. The finally block clears the
            // fields so the activity is not held after the reply.
            if (UpdateProfileDialog.dialog != null && UpdateProfileDialog.dialog.isShowing()) { UpdateProfileDialog.dialog.dismiss(); }
        } catch ( Exception e ) {
        } finally {
            context = null;
            code = null;
            this.message = null;
        }
    }

    private void onLoginSuccess() {
        try {
            dismissDialog();
            Toast.makeText(app.utils.AppConfig.appContext, app.utils.AppConfig.appContext.getString(R.string.loginsuccessmessg), Toast.LENGTH_LONG).show();

            if (context instanceof AppLaunchActivity) {
                // App settings are refreshed only when the login was started from
                // AppLaunchActivity.
                AppSettings.getInstance(context).refresh(true, true, true);
            }
        } catch ( Exception e ) { }
    }

    /**
     * The field is nulled even if dismiss throws, so repeated calls do nothing.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch ( Exception e ) {
        } finally {
            dialog = null;
        }
    }
}
