/*
 * Shows one shared dialog that either asks for a star rating or collects written feedback. With
 * selection 1 the rating bar is shown with this class as its listener: ratings of 4 or more open
 * the store URL and close the dialog, while lower ones switch to the feedback form. Any other
 * selection opens the feedback form directly. showAttachment and loadEmail build that form, decide
 * whether the user must type an email and set emailMode. On submit, emailMode, the feedback text
 * and the email are handed to FeedbackTask. attachmentText is public and static, so it is
 * reachable without the instance, and dismiss() clears the instance.
 */
package app.seltera.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.FeedbackTask;
import app.seltera.campaign.MessageDialog;
import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

public class RateAppDialog implements RatingBar.OnRatingBarChangeListener{

    /**
     * Public and static; set by getInstance and reset to null only in dismiss().
     */
    public static RateAppDialog instance = null;
    android.support.v7.app.AlertDialog.Builder builder;
    private android.support.v7.app.AlertDialog dialog;
    private ImageView imageView;

    private RatingBar ratingBar;
    private TextView ratingText;
    private EditText feedbackField, emailField;
    /**
     * Static label for the chosen attachment, so other code can reach it without holding the
     * dialog instance.
     */
    public static TextView attachmentText;

    private LinearLayout attachLayout;

    /**
     * email is filled by loadEmail from the stored session, by the field's focus listener, or on
     * submit from the field text.
     */
    private String feedback, email;
    /**
     * 1 when the user has to type an address into the field, 0 when the stored session address is
     * used; passed to FeedbackTask.
     */
    private int emailMode;

    private Button submitButton;
    private Context context;
    private MessageDialog errorDialog = null;

    private RateAppDialog(Context con){
        this.context = con;
    }

    /**
     * Reuses the existing instance and only rebinds its context, so the dialog is built in the
     * caller's window.
     */
    public static RateAppDialog getInstance(Context con){

        if(instance == null)
            instance = new RateAppDialog(con);
        else
            instance.context = con;

        return instance;
    }

    /**
     * selection 1 means rating mode, and rateappmessg replaces the default prompt text.
     */
    public void show(int selection, String rateappmessg){

        try{

            if(AppConfig.preferences == null)
                AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View r = inflater.inflate(R.layout.dialog_rateapp,null);

            imageView = (ImageView)r.findViewById(R.id.img);

            ratingText = (TextView) r.findViewById(R.id.rateapp_text);
            ratingBar = (RatingBar) r.findViewById(R.id.ratingBar);

            emailField = (EditText) r.findViewById(R.id. edtEmail);
            feedbackField = (EditText) r.findViewById(R.id.rateapp_feedback);

            attachLayout = (LinearLayout) r.findViewById(R.id.attach_file);
            attachmentText = (TextView) r.findViewById(R.id.attachment_text);

            AnalyticsLogger.getInstance().applyBoldFont(attachmentText);

            AnalyticsLogger.getInstance().applyFont(ratingText, "MyriadPro-Regular.otf");
            AnalyticsLogger.getInstance().applyFont(emailField, "MyriadPro-Regular.otf");
            AnalyticsLogger.getInstance().applyFont(feedbackField, "MyriadPro-Regular.otf");


            if(selection == 1){
                // the rate prompt is on record as shown; the schedule re-arms it (DetailsFragment)
                AnalyticsLogger.getInstance().saveBoolean("ratedialog_display", true);

                // A custom message is used only if it is longer than five characters. Otherwise
                // the resource is formatted with the app version, and the characters before its
                // first comma are drawn 1.2 times larger.
                if(rateappmessg != null && rateappmessg.length() >5)
                    ratingText.setText(rateappmessg);
                else {

                    String mesg = String.format(AppConfig.appContext.getString(R.string.rateappmessg), AppConfig.appVersion);
                    SpannableString sb_str = new SpannableString(mesg);
                    sb_str.setSpan(new RelativeSizeSpan(1.2f), 0, mesg.indexOf(","), 0);
                    ratingText.setText(sb_str);
                }

                ratingBar.setVisibility(View.VISIBLE);
                // Passing this routes star changes to onRatingChanged.
                ratingBar.setOnRatingBarChangeListener(this);

            }
            else{
                ratingText.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                // Non-rating mode goes straight to the feedback form; this runs before the dialog
                // for this call is built.
                showAttachment();
            }


            // Makes the feedback field wrap over several lines, and IME_FLAG_NO_ENTER_ACTION makes
            // Enter insert a newline instead of triggering an editor action.
            feedbackField.setHorizontallyScrolling(false);
            feedbackField.setSingleLine(false);
            feedbackField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

            builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            // A null listener keeps the dialog open after a click; the real handler is attached in
            // onShow so failed validation does not close it.
            builder.setPositiveButton(AppConfig.appContext.getString(R.string.submit), null);

            // Launched from AppLaunchActivity, the dialog cannot be closed with back or an outside
            // tap.
            if(context instanceof AppLaunchActivity)
                builder.setCancelable(false);

            builder.setView(r);
            dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface alertDialog) {

                    TextView title = (TextView)dialog.findViewById(android.R.id.message);
                    if(title != null)
                        AnalyticsLogger.getInstance().applyFont(title, "MyriadPro-Regular.otf");

                    submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(submitButton);
                    // In rating mode the submit button stays hidden until a low rating calls
                    // showAttachment, which shows it again.
                    if(selection == 1)
                        submitButton.setVisibility(View.GONE);


                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {

                                // When offline, the form is closed and a general error dialog is
                                // kept in errorDialog so that dismiss() can close it too.
                                if (!(AnalyticsLogger.getInstance().isNetworkAvailable())) {

                                    if (dialog != null && dialog.isShowing())
                                        dialog.dismiss();

                                    errorDialog = AnalyticsLogger.getInstance().createErrorDialog(context, "General");

                                } else {

                                    boolean validMails = false;
                                    // A field that is neither focused nor on screen means
                                    // loadEmail chose the stored address, so no validation is
                                    // needed and email already holds that address.
                                    if (!emailField.isFocused() && !emailField.isShown()) {
                                        validMails = true;
                                    }
                                    else {
                                        email = emailField.getText().toString();
                                        validMails = AnalyticsLogger.getInstance().isValidEmail(emailField);
                                    }

                                    // Rejects both a null email and the literal text "null", so
                                    // submission needs an address from the session or from a valid
                                    // entry.
                                    if(email!= null && !email.equalsIgnoreCase("null") && validMails) {

                                        // Any single character, even a space, counts as feedback.
                                        if (feedbackField.getText().toString().length() <1) {
                                            Toast.makeText(context, R.string.entermessagewarning, Toast.LENGTH_SHORT).show();
                                        } else {
                                            feedback = feedbackField.getText().toString();

                                            new FeedbackTask(context, emailMode, dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{feedback, null, email});
                                        }
                                    }else{
                                        emailField.setError(AppConfig.appContext.getString(R.string.entervalidemail_errormessg));
                                        Toast.makeText(context, R.string.entervalidemail_errormessg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            });
            dialog.show();
            // let the dialog's text fields take focus and bring up the keyboard
            r.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the view so it runs after show() has attached the window; clearing
                    // these flags is what lets the text fields focus and raise the keyboard.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
            });


        }catch(Exception e){}
    }


    /**
     * Reloads the session from the database when the app version or user email is missing or is
     * the text "null". The field is then shown in mode 1 if there is still no usable email or the
     * saved "Email" flag is false. Otherwise mode 0 takes AppConfig.userEmail as the address.
     */
    private void loadEmail(){

        boolean emailProvided = AnalyticsLogger.getInstance().getBoolean("Email", false);

        if((AppConfig.appVersion == null) ||(AppConfig.userEmail == null) || (AppConfig.userEmail != null && AppConfig.userEmail.equalsIgnoreCase("null")))
            AppDatabase.getInstance().loadUserSession();

        if(AppConfig.userEmail == null || AppConfig.userEmail.equalsIgnoreCase("null")){

            emailField.setVisibility(View.VISIBLE);
            emailMode = 1;
            emailField.setHint(AppConfig.appContext.getString(R.string.email));
        }
        else{
            if (emailProvided == false){
                emailField.setVisibility(View.VISIBLE);
                emailMode = 1;
                emailField.setHint(AppConfig.appContext.getString(R.string.email));
            }
            else {
                emailMode = 0;
                email = AppConfig.userEmail;
            }
        }

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On blur an invalid entry gets the error, and a valid one is copied into email,
                // which the submit check relies on.
                if (!hasFocus) {
                    if (!AnalyticsLogger.getInstance().isValidEmail(emailField)) {
                        try {
                            emailField.setError(AppConfig.appContext.getString(R.string.entervalidemail_errormessg));
                        } catch (Exception e) {
                            emailField.setError(AppConfig.appContext.getString(R.string.entervalidemail_errormessg));
                        }
                    } else {
                        email = emailField.getText().toString();
                        emailField.setError(null);
                    }
                } else {
                    // Gaining focus attaches a watcher that clears the error on the next edit.
                    emailField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            emailField.setError(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Can run before the dialog for this call exists, in which case neither branch applies; onShow
     * still leaves the button visible because it only hides it for selection 1.
     */
    private void showAttachment(){

        try {

            if(submitButton != null)
                submitButton.setVisibility(View.VISIBLE);
            else if (dialog != null){

                submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if(submitButton != null)
                    submitButton.setVisibility(View.VISIBLE);
            }

            loadEmail();

            feedbackField.setVisibility(View.VISIBLE);
            attachLayout.setVisibility(View.VISIBLE);

            attachLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked image comes back through the hosting activity's result callback
                    // with request code 1; if no app can handle the picker the tap does nothing.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    try {
                        ((Activity)context).startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException ex) {} // do nothing
                }
            });

        } catch (Exception e) {}
    }


    /**
     * fromUser is not checked, so programmatic rating changes also take these paths. For example,
     * 3.5 stars opens the feedback form, while 4.0 saves "ratingDone", shows a toast, opens the
     * playstore_url resource in a new task and closes the dialog.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        try {

            this.ratingBar.setRating(rating);
            if (rating < 4.0f)
                showAttachment();
            else {
                AnalyticsLogger.getInstance().saveBoolean("ratingDone", true);
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.rateapp_ps_toast), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.appContext.getString(R.string.playstore_url)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                if (dialog != null)
                    dialog.dismiss();
            }
        } catch (Exception e) {}
    }

    /**
     * The error dialog is closed and cleared first. The finally block always clears the instance,
     * even if a dismiss call throws.
     */
    public void dismiss(){
        try{
            if(errorDialog != null){
                errorDialog.dismiss();
                errorDialog = null;
            }
            if(dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
                dialog = null;
            }
        }catch(Exception e){
        }finally{
            instance = null;
        }
    }


}
