/*
 * Shows a one-time notice when an earning limit has been hit. showLimitDialog reads the uCoinLimit
 * and rupeeLimit flags and their times through AnalyticsLogger, picks a title and message for the
 * flag combination, and shows the dialog. It then resets both flags to 0 so the same notice is not
 * shown again. The class is a singleton bound to the first context passed to getInstance until
 * dismiss() clears it.
 */
package app.seltera.redeemucoins;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RedeemLimitDialog {

    public static RedeemLimitDialog instance = null;
    private Context context;
    AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    private RedeemLimitDialog(Context ctx) {
        context = ctx;
    }

    /**
     * Returns the existing instance regardless of ctx; the context changes only after dismiss()
     * has nulled instance.
     */
    public static RedeemLimitDialog getInstance(Context ctx) {
        if (instance == null) {
            instance = new RedeemLimitDialog(ctx);
        }
        return instance;
    }

    public void showLimitDialog() {
        try {

            // 0 means no limit is pending for that flag. uCoinLimit uses 1, and rupeeLimit uses 2
            // (daily) or 3 (hourly), as ClickReportTask stores and logs them.
            int uLimit = AnalyticsLogger.getInstance().getInt("uCoinLimit",0);
            int rupeeLimit = AnalyticsLogger.getInstance().getInt("rupeeLimit",0);

            // Nothing is pending, so no dialog is shown and the stored flags are left untouched.
            if(uLimit==0 && rupeeLimit==0){
                return;
            }

            String uCoinTime = AnalyticsLogger.getInstance().getString("uCoinLimitTime",null);
            String rupeeTime = AnalyticsLogger.getInstance().getString("rupeeLimitTime",null);

            // A missing time falls back to the current time in this pattern: day, full month name,
            // then a 12-hour clock with AM/PM.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMMM, hh:mm a");
            String currTime = dateFormat.format(Calendar.getInstance().getTime());
            if(uCoinTime==null){
                uCoinTime=currTime;
            }
            if(rupeeTime==null){
                rupeeTime=currTime;
            }

            String title = null;
            String message =null;

            // Cases are tried in order. Both flags set shows the combined message with the rupee
            // time. Rupee daily or hourly alone shows its own message. The uCoin flag alone
            // (rupeeLimit not 2 or 3) uses the uCoin time. Any other combination leaves title and
            // message null, and the dialog is still built and shown with them.
            if(uLimit==1 && (rupeeLimit==2 || rupeeLimit==3)){
                title = String.format(AppConfig.appContext.getString(R.string.earninglimittitle),rupeeTime);
                message = AppConfig.appContext.getString(R.string.earninglimitall);
            }else if(uLimit==0 && rupeeLimit==2){
                title = String.format(AppConfig.appContext.getString(R.string.earninglimittitle),rupeeTime);
                message = AppConfig.appContext.getString(R.string.earninglimitrupeedailyonly);
            }else if(uLimit==0 && rupeeLimit==3){
                title = String.format(AppConfig.appContext.getString(R.string.earninglimittitle),rupeeTime);
                message = AppConfig.appContext.getString(R.string.earninglimitrupeehourlyonly);
            }else if(uLimit==1){
                title = String.format(AppConfig.appContext.getString(R.string.earninglimittitle),uCoinTime);
                message = AppConfig.appContext.getString(R.string.earninglimitucoinonly);
            }
            dialogBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(AppConfig.appContext.getString(R.string.ok), null);
            dialog = dialogBuilder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    // Looks up the platform title view by resource name; getIdentifier returns 0
                    // when it is absent, so the font is applied only when the view is found.
                    int dividerId = context.getResources().getIdentifier("alertTitle", "id", "android");
                    if(dividerId>0) {
                        TextView title = (TextView) dialog.findViewById(dividerId);
                        if(title!=null) {
                            AnalyticsLogger.getInstance().applySemiboldFont(title);
                        }
                    }

                    TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
                    if(msgView!=null) {
                        AnalyticsLogger.getInstance().applyFont(msgView, "MyriadPro-Regular.otf");
                    }

                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(button);
                    // Replaces the button's default handling, so this listener alone closes the
                    // dialog.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog=null;
                                }
                            }catch(Exception ex){}
                        }
                    });
                }
            });
            dialog.show();
            // Flags are cleared only after show() returns; an exception before this point leaves
            // them set for the next call.
            AnalyticsLogger.getInstance().saveInt("uCoinLimit",0);
            AnalyticsLogger.getInstance().saveInt("rupeeLimit",0);
        } catch (Exception ex) {

        }
    }

    /**
     * Also drops the singleton, so the next getInstance binds the caller's context.
     */
    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {

        } finally {
            instance = null;
        }
    }

}
