package app.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import app.seltera.com.R;

/**
 * The update-the-app gate. When the backend reports this version outdated, the version is
 * recorded (AnalyticsLogger.isUpdateRequired then holds until the app is updated) and a dialog
 * offers the Play Store page. Every entry point opens the same dialog.
 */
public class AccountVerifier {
    private static AccountVerifier instance;
    private Context context;
    private AlertDialog dialog;

    /**
     * The one instance keeps the latest non-null context. A null argument leaves the screen it
     * already holds in place.
     */
    public static AccountVerifier getInstance(Context context) {
        if (instance == null) {
            instance = new AccountVerifier();
        }
        if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    private AccountVerifier() {
    }

    /** The backend said this version is outdated: remember it and ask for the update. */
    public void setStatus(int mode) {
        try {
            int versionCode = AppConfig.appContext.getPackageManager()
                    .getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;
            AnalyticsLogger.getInstance().saveInt("outdatedVersion", versionCode);
        } catch (Exception e) {
        }
        // Runs even when the version could not be read and nothing was recorded.
        show(mode);
    }

    /**
     * Unlike verify and showVerifyDialog, this also records the running version as outdated.
     */
    public void showDialog(int mode) {
        setStatus(mode);
    }

    public void verify(int mode) {
        show(mode);
    }

    public void showVerifyDialog(int mode) {
        show(mode);
    }

    public void show(int mode) {
        // Without a screen nothing is shown. While a dialog is up further calls are ignored, so
        // repeated replies open only one dialog.
        if (context == null || (dialog != null && dialog.isShowing())) {
            return;
        }
        try {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.update_app_text)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + AppConfig.appContext.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    })
                    .create();
            dialog.show();
        } catch (Exception e) {
            // A dialog that failed to show, for example on a finished activity, is forgotten so
            // the next call tries again.
            dialog = null;
        }
    }

    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            // Cleared even when dismissing throws, so show can build a new dialog afterwards.
            dialog = null;
        }
    }

    /** Drops the dialog and the screen it was built on. */
    public void release() {
        dismiss();
        // Nulled so the long-lived instance stops holding the activity. show does nothing until
        // getInstance supplies a new context.
        context = null;
    }
}
