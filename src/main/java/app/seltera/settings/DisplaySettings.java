/*
 * Shows a single-choice dialog with two options for the lock-screen content preference. A pick
 * writes the choice to both the stored isDND flag and UnlockReceiver.isDnd, then dismisses the
 * dialog.
 */
package app.seltera.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import app.receiver.UnlockReceiver;
import app.seltera.com.R;
import app.utils.AnalyticsLogger;

/**
 * The display-settings dialog of CustomHomeScreenDialogActivity: whether content shows on the lock
 * screen (the isDND preference, inverted as in the settings list). Closing it finishes the host.
 */
public class DisplaySettings {

    private static DisplaySettings instance = null;
    private Context context;

    private DisplaySettings(Context con) {
        this.context = con;
    }

    /**
     * Reuses the instance only for the identical Context object; any other context gets a fresh
     * instance.
     */
    public static DisplaySettings getInstance(Context con) {
        if (instance == null || instance.context != con)
            instance = new DisplaySettings(con);
        return instance;
    }

    public void show() {
        try {
            final String[] options = {context.getString(R.string.display_content_on), context.getString(R.string.display_content_off)};
            // Option 0 is "on" and option 1 is "off", so isDND=true preselects index 1; with isDND
            // unset, the default false checks index 0.
            int checked = AnalyticsLogger.getInstance().getBoolean("isDND", false) ? 1 : 0;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.display_settings);
            builder.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 1 sets both flags true and index 0 sets both false, so the in-memory
                    // flag and the stored preference move together.
                    UnlockReceiver.isDnd = which == 1;
                    AnalyticsLogger.getInstance().saveBoolean("isDND", which == 1);
                    dialog.dismiss();
                }
            });
            // This runs on every dismissal, including back or an outside tap, not only after a
            // pick, so cancelling also finishes the host activity.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (context instanceof Activity)
                        ((Activity) context).finish();
                }
            });
            // Exceptions while building or showing are swallowed, and no dialog appears.
            builder.create().show();
        } catch (Exception e) {
        }
    }
}
