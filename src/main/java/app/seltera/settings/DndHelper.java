package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.Toast;

import app.receiver.UnlockReceiver;
import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

/**
 * Confirms turning the lock-screen content off (settings row 4). On confirm it stores isDND=true,
 * which the row shows as switch_off; the row itself turns it back on.
 */
public class DndHelper {

    private static DndHelper instance = null;
    private Context context;
    private android.support.v7.app.AlertDialog dialog;

    private DndHelper(Context con) {
        this.context = con;
    }

    public static DndHelper getInstance(Context con) {
        // A new instance is made per context, so the toast and the dialog use the current screen.
        if (instance == null || instance.context != con)
            instance = new DndHelper(con);
        return instance;
    }

    /**
     * rowId is the settings row asking (1 for the lock-screen content switch); message is the
     * question, doneMessage the toast shown once content is off.
     */
    public void show(int rowId, String message, final String doneMessage, final ImageView switchIcon, final String rowTitle) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(message);
            builder.setPositiveButton(AppConfig.appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Both the receiver flag and the stored preference are set. The icon is
                    // changed directly because the row is not redrawn here.
                    UnlockReceiver.isDnd = true;
                    if (switchIcon != null)
                        switchIcon.setImageResource(R.drawable.switch_off);
                    AnalyticsLogger.getInstance().saveBoolean("isDND", true);
                    Toast.makeText(context, doneMessage, Toast.LENGTH_SHORT).show();
                    // Logged only after the change is stored.
                    AnalyticsLogger.getInstance().logNotificationEvent(rowTitle, 0, true);
                }
            });
            // Cancel leaves the switch, the flag and the preference unchanged.
            builder.setNegativeButton(AppConfig.appContext.getString(R.string.cancel), null);
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }
    }
}
