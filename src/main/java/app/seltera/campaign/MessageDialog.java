/*
 * Shows a one-button alert whose title and message come from string resources, restyles its title,
 * message and button fonts once it is on screen, and keeps the dialog in a field so dismiss can
 * close it later. The OK button's click is rerouted to dismiss, which also clears that field.
 */
package app.seltera.campaign;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

public class MessageDialog {
    private AlertDialog dialog = null;

    public void showMessage(final Context context, final int title, final int msg, final String branding) {
        // Seeds the shared application context when it is still unset, because every getString
        // call below reads from it; context must not be null, since the inflater lookup
        // dereferences it.
        if (AppConfig.appContext == null && context != null)
            AppConfig.appContext = context.getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_alert_message, null);
        TextView messageTv = (TextView) dialogView.findViewById(R.id.message);
        if (messageTv != null)
            messageTv.setText(AppConfig.appContext.getString(msg));

        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A null listener here; the real click handling is attached in onShow, once the button
        // exists.
        builder.setPositiveButton(AppConfig.appContext.getString(R.string.ok), null);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The framework title view has no public id constant, so it is looked up by name;
                // the lookup returns 0 when not found, hence the check for a positive id.
                int titleId = AppConfig.appContext.getResources().getIdentifier("alertTitle", "id", "android");
                if (titleId > 0) {
                    TextView titleTv = (TextView) dialog.findViewById(titleId);
                    if (titleTv != null)
                        AnalyticsLogger.getInstance().applySemiboldFont(titleTv);
                }

                TextView messageTv = (TextView) dialog.findViewById(android.R.id.message);
                if (messageTv != null)
                    AnalyticsLogger.getInstance().applyFont(messageTv, "MyriadPro-Regular.otf");


                // The positive button only exists after the dialog is shown, so its font and click
                // listener are set here; the click goes through dismiss so the field is cleared
                // too.
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                AnalyticsLogger.getInstance().applyBoldFont(okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        });

        // If show throws, builder.show creates and shows a new dialog that is not stored in the
        // field and has no onShow styling, so dismiss cannot close it.
        try {
            dialog.show();
        } catch (Exception e) {
            builder.show();
        }
    }


    /**
     * Exceptions from closing are swallowed and the field is nulled in every case, so a second
     * call finds null and does nothing.
     */
    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {

        } finally {
            dialog = null;
        }
    }
}
