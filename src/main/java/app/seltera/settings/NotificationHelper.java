/*
 * Shows an OK/Cancel confirmation. On OK it turns notifications off: it shows a toast, flips the
 * row's switch icon, disables notifications through AnalyticsLogger, redraws the settings screen
 * when the host is SettingsActivity, and logs the change. Cancel only closes the dialog.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.Toast;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

/**
 * Confirms turning notifications off (settings row 8), the mirror of the row's own "on" branch.
 */
public class NotificationHelper {

    private static NotificationHelper instance = null;
    private Context context;

    private NotificationHelper(Context con) {
        this.context = con;
    }

    /**
     * Reuses the instance only for the identical Context object; another context replaces it.
     */
    public static NotificationHelper getInstance(Context con) {
        if (instance == null || instance.context != con)
            instance = new NotificationHelper(con);
        return instance;
    }

    /** rowId is the settings row asking (2 for the notification switch). */
    public void show(final ImageView switchIcon, final String rowTitle, int rowId) {
        // Any exception while building or showing is swallowed, and no dialog appears.
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(AppConfig.appContext.getString(R.string.notification_offmessg));
            builder.setPositiveButton(AppConfig.appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    Toast.makeText(context, AppConfig.appContext.getString(R.string.notification_offall), Toast.LENGTH_LONG).show();
                    // switchIcon may be null; the stored state still changes, and the icon is left
                    // to whatever redraw follows.
                    if (switchIcon != null)
                        switchIcon.setImageResource(R.drawable.switch_off);
                    AnalyticsLogger.getInstance().setNotificationEnabled(false);
                    // refreshSettings reloads the session first, then refreshSettingsAdapter
                    // builds a new adapter, so the redrawn rows read the state just saved. A host
                    // other than SettingsActivity gets no redraw.
                    if (context instanceof SettingsActivity) {
                        ((SettingsActivity) context).refreshSettings();
                        ((SettingsActivity) context).refreshSettingsAdapter();
                    }
                    AnalyticsLogger.getInstance().logNotificationEvent(rowTitle, 0, false);
                }
            });
            builder.setNegativeButton(AppConfig.appContext.getString(R.string.cancel), null);
            builder.create().show();
        } catch (Exception e) {
        }
    }
}
