/*
 * Shows one shared prompt offering account creation. The positive button closes the prompt and
 * opens UpdateProfileDialog with the same context, and the negative button only closes it. Both
 * handlers are attached in onShow because the buttons exist only once the dialog is showing, and
 * only dismiss() clears the static instance.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

public class SignupDialog {

    android.support.v7.app.AlertDialog.Builder builder;
    private android.support.v7.app.AlertDialog dialog;

    private Context context;

    public static SignupDialog instance = null;

    private SignupDialog(Context con) {
        this.context = con;
    }

    /**
     * An existing instance is kept and only its context is rebound to con.
     */
    public static SignupDialog getInstance(Context con) {
        if (instance == null)
            instance = new SignupDialog(con);
        else
            instance.context = con;
        return instance;
    }


    public void show(){
        try{
            if(AppConfig.preferences == null)
                AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);

            builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(AppConfig.appContext.getString(R.string.signupdialog_messg));
            // Null listeners suppress the builder's close-on-click behaviour; the handlers set in
            // onShow close the dialog themselves.
            builder.setPositiveButton(AppConfig.appContext.getString(R.string.create_acc), null);
            builder.setNegativeButton(AppConfig.appContext.getString(R.string.later), null);

            dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface alertDialog) {
                    TextView title = (TextView)dialog.findViewById(android.R.id.message);
                    if(title != null)
                        AnalyticsLogger.getInstance().applyFont(title, "MyriadPro-Regular.otf");

                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(positiveButton);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The prompt is closed and its reference dropped before the
                                // profile dialog opens, so a later dismiss() has nothing left to
                                // close.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                UpdateProfileDialog.getInstance(context).show();
                            }catch (Exception e){}
                        }
                    });

                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(negativeButton);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
            dialog.show();
        }catch(Exception e){}
    }

    /**
     * Unlike the button handlers, this also resets the static instance in finally, so getInstance
     * builds a new object next time.
     */
    public void dismiss(){
        try{
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
                dialog = null;
            }
        }catch(Exception e){
        }finally {
            instance = null;
        }
    }


}
