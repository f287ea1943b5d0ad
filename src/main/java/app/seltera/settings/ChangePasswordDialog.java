/*
 * Builds a two-field password form and checks it on the submit button before starting the change
 * request in the background. The submit handler is attached only after the dialog is on screen, so
 * the dialog stays open when a check fails. Checks run in order: trimmed length of at least four,
 * then a match with the trimmed confirmation, then network availability; only the first failing
 * check reports.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.seltera.com.R;
import app.tasks.ChangePasswordTask;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

/**
 * Asks for the new password twice and sends it with ChangePasswordTask, which closes this dialog
 * when it has an answer.
 */
public class ChangePasswordDialog {

    /**
     * A single static instance, kept together with the Context it was built for.
     */
    private static ChangePasswordDialog instance = null;
    private Context context;
    /**
     * Holds the dialog from the latest showDialog call; the submit handler reads this field at
     * click time and hands it to ChangePasswordTask.
     */
    private android.support.v7.app.AlertDialog dialog;

    private ChangePasswordDialog(Context con) {
        this.context = con;
    }

    /**
     * Reuses the cached instance only for the identical Context object (reference comparison); any
     * other context replaces it, so the field always holds the most recent context.
     */
    public static ChangePasswordDialog getInstance(Context con) {
        if (instance == null || instance.context != con)
            instance = new ChangePasswordDialog(con);
        return instance;
    }

    public void showDialog() {
        // Any exception while inflating, building or showing is swallowed, and the dialog simply
        // does not appear.
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_changepassword, null);
            final EditText newPassword = (EditText) view.findViewById(R.id.edt_newpassword);
            final EditText confirmPassword = (EditText) view.findViewById(R.id.edt_confirmpassword);
            AnalyticsLogger.getInstance().applyFont(newPassword, "MyriadPro-Regular.otf");
            AnalyticsLogger.getInstance().applyFont(confirmPassword, "MyriadPro-Regular.otf");

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.change_password);
            builder.setView(view);
            // A null listener here, with the real one set in onShow, stops the button from
            // dismissing the dialog itself, so a failed check keeps the typed text and the error
            // in view. AppConfig.appContext must be non-null before this runs.
            builder.setPositiveButton(AppConfig.appContext.getString(R.string.submit), null);
            builder.setNegativeButton(AppConfig.appContext.getString(R.string.cancel), null);
            dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // getButton returns the buttons only once the dialog is shown, which is why
                    // the styling and the handler are set in onShow.
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(positiveButton);
                    AnalyticsLogger.getInstance().applyBoldFont(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both fields are compared after trim, so "abcd " matches "abcd";
                            // inner spaces count, so "ab c" has length 4 and passes.
                            String password = newPassword.getText().toString().trim();
                            // The same minimum length as the sign-in form.
                            if (password.length() < 4) {
                                newPassword.setError(AppConfig.appContext.getString(R.string.password_length_errormessg));
                            } else if (!password.equals(confirmPassword.getText().toString().trim())) {
                                confirmPassword.setError(AppConfig.appContext.getString(R.string.password_mismatch_errormessg));
                            } else if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                                AnalyticsLogger.getInstance().createErrorDialog(context, "General");
                            } else {
                                // Runs on the thread-pool executor rather than AsyncTask's default
                                // serial one, so it does not queue behind other tasks.
                                new ChangePasswordTask(context, dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, password);
                            }
                        }
                    });
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }
}
