/*
 * Shows one shared sign-in dialog that collects an email and password, checks them locally and
 * starts a login or forgot-password background task. show() inflates the layout, fills the links
 * text and picks a layout: a bare login form when opened from SettingsActivity, or a sign-in/guest
 * tab pair built by setupTabs everywhere else. It then installs focus validators and builds the
 * AlertDialog. The button handlers are attached in onShow, because getButton only returns the
 * buttons once the dialog is showing. The view and input fields live only between show() and
 * dismiss(), and dismiss() detaches the listeners and clears the static instance so the next
 * getInstance creates a new object.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.ForgotPasswordTask;
import app.tasks.LoginTask;
import app.seltera.campaign.MessageDialog;
import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.net.URLEncoder;

/**
 * Holds state for one dialog at a time; every view field is reassigned on each show() call.
 */
public class LoginDialog{

    private android.support.v7.app.AlertDialog.Builder builder;
    private android.support.v7.app.AlertDialog dialog;
    private Context context;

    /**
     * Root of the inflated layout; dismiss() hands it to releaseViews and then drops it.
     */
    private View dialogView = null;
    /**
     * Created on the first offline click and reused by both buttons, so only one error dialog
     * object exists per instance.
     */
    private MessageDialog errorDialog = null;
    private EditText emailField, passwordField;
    private TextView signinUserView = null;
    private TextView guestUserView = null;
    private LinearLayout loginView;
    private Button positiveButton,negativeButton;

    /**
     * Filled only when the sign-in button is pressed (email, password) or by loadDeviceInfo
     * (agent, id, version), and cleared in dismiss().
     */
    private String email = null, userAgent, androidId;
    private String password;
    private String appVersionName;
    private int versionCode;

    /**
     * The single live dialog; it stays set until dismiss() runs its finally block.
     */
    private static LoginDialog instance = null;

    private LoginDialog(Context con){
        this.context = con;
    }

    /**
     * When an instance already exists, only its context is rebound to con, so a call from another
     * activity builds the next dialog in that activity's window with the same object.
     */
    public static LoginDialog getInstance(Context con){
        if(instance == null)
            instance = new LoginDialog(con);
        else
            instance.context = con;
        return instance;
    }

    /**
     * setbutton decides whether the sign-in and forgot-password buttons start visible and whether
     * the sign-in tab is preselected; uEmail, when given, prefills the email field.
     */
    public void show(boolean setbutton, String uEmail){
        try{

            // Later string and resource lookups go through AppConfig.appContext, so it is set here
            // from the application context if nothing set it earlier; an existing value is kept.
            if(AppConfig.appContext == null && context != null)
                AppConfig.appContext = context.getApplicationContext();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.dialog_login,null);

            emailField = (EditText) dialogView.findViewById(R.id.edt_email);
            passwordField = (EditText) dialogView.findViewById(R.id.edt_password);

            AnalyticsLogger.getInstance().applyFont(emailField, "MyriadPro-Regular.otf");
            AnalyticsLogger.getInstance().applyFont(passwordField, "MyriadPro-Regular.otf");

            // Prefill happens only when isValidText accepts the value; otherwise the field keeps
            // its layout default.
            if(uEmail != null && AnalyticsLogger.getInstance().isValidText(uEmail)) {
                emailField.setText(uEmail);
            }


            final TextView pp = (TextView)dialogView.findViewById(R.id.text_tncnpp);
            pp.setVisibility(View.VISIBLE);
            AnalyticsLogger.getInstance().applyRobotoFont(pp);
            CharSequence text = Html.fromHtml(AppConfig.appContext.getString(R.string.text_tnc));
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
            // Collects every link span in the parsed HTML so each one can be replaced in place in
            // strBuilder before it is put on the view.
            URLSpan[] uls = strBuilder.getSpans(0, text.length(), URLSpan.class);

            for(URLSpan span : uls) {
                AnalyticsLogger.getInstance().replaceUrlSpan(context, strBuilder,span);
            }

            pp.setText(strBuilder);
            pp.setClickable(true);
            // Without LinkMovementMethod the spans would render but taps on them would not be
            // delivered.
            pp.setMovementMethod(LinkMovementMethod.getInstance());

            RelativeLayout resolutionView = (RelativeLayout) dialogView.findViewById(R.id.option_view);
            // From SettingsActivity the tab header is hidden and the form is shown at once; any
            // other host gets the sign-in/guest choice from setupTabs.
            if(context instanceof SettingsActivity){

                resolutionView.setVisibility(View.GONE);
                loginView = (LinearLayout) dialogView.findViewById(R.id.hideshow_loginview);
                loginView.setVisibility(View.VISIBLE);

            }else{
                signinUserView = (TextView)dialogView.findViewById(R.id.signin_user);
                guestUserView = (TextView)dialogView.findViewById(R.id.guest_user);

                AnalyticsLogger.getInstance().applyBoldFont(signinUserView);
                AnalyticsLogger.getInstance().applyBoldFont(guestUserView);

                setupTabs(dialogView, setbutton);
            }

            setupFocusListeners();

            // Both buttons get null listeners so the builder does not install its close-on-click
            // behaviour; the real handlers are set in onShow and leave the dialog open when
            // validation fails.
            builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(AppConfig.appContext.getString(R.string.alreadysignedin_text));
            builder.setPositiveButton(AppConfig.appContext.getString(R.string.signin_text), null);
            builder.setNegativeButton(AppConfig.appContext.getString(R.string.forgotpassword_text), null);

            // Outside settings, back and outside taps cannot close the dialog, so the user has to
            // choose guest or sign in.
            if(!(context instanceof SettingsActivity))
                builder.setCancelable(false);

            builder.setView(dialogView);
            dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface alertDialog) {

                    // The message view only exists once the dialog is shown, hence the null check.
                    TextView title = (TextView)dialog.findViewById(android.R.id.message);
                    if(title != null)
                        AnalyticsLogger.getInstance().applyFont(title, "MyriadPro-Regular.otf");

                    positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(positiveButton);
                    // With setbutton false both buttons start hidden; tapping the sign-in tab in
                    // setupTabs makes them visible again.
                    if(!setbutton)
                        positiveButton.setVisibility(View.GONE);
                    else
                        positiveButton.setVisibility(View.VISIBLE);

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                // When offline, the error dialog is shown and the fields are never
                                // read.
                                if(!(AnalyticsLogger.getInstance().isNetworkAvailable())){
                                    if(errorDialog == null)
                                        errorDialog = new MessageDialog();
                                    errorDialog.showMessage(context, R.string.interneterrortitle, R.string.internetlogginerror, AppConfig.appContext.getString(R.string.ok));
                                    return;
                                }

                                email = emailField.getText().toString().trim();
                                password = passwordField.getText().toString().trim();

                                // After trimming, the login request is sent whenever the password
                                // has at least four characters; for example, "  ab12 " trims to
                                // "ab12" (length 4) and passes, while "abc" shows the toast.
                                if(email != null && password.length()>3){

                                    // Must run before the URL is built, since androidId,
                                    // userAgent, version name and code and AppConfig.deviceId are
                                    // concatenated into it.
                                    loadDeviceInfo();
                                    String encoded = null;
                                    try{
                                        // The password is URL-encoded on its own so that
                                        // characters such as & or = cannot split the query string.
                                        encoded = URLEncoder.encode(password,"UTF-8");
                                    }catch(Exception e){}

                                    // The thread-pool executor lets this task run alongside other
                                    // AsyncTasks instead of waiting in the default serial queue;
                                    // the arguments are the query path, the raw trimmed password
                                    // and the device id.
                                    new LoginTask(context, null, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                                            "/user-management/login/" + "?emailId="+URLEncoder.encode(email,"UTF-8")+"&password="+encoded
                                                    +"&imei="+ AppConfig.deviceId+"&androidId="+androidId
                                                    +"&appVersion="+appVersionName+"&userAgent="+userAgent+"&versionCode="+versionCode+"&g="+0,
                                            password, AppConfig.deviceId
                                    });
                                }else {
                                    Toast.makeText(AppConfig.appContext,AppConfig.appContext.getString(R.string.enteridpassworderror), Toast.LENGTH_SHORT).show();
                                }
                            }catch(Exception e){}
                        }
                    });

                    // The negative button is the forgot-password action; it is shown and hidden
                    // together with the sign-in button.
                    negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(negativeButton);
                    if(!setbutton)
                        negativeButton.setVisibility(View.GONE);
                    else
                        negativeButton.setVisibility(View.VISIBLE);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!(AnalyticsLogger.getInstance().isNetworkAvailable())) {
                                    if (errorDialog == null)
                                        errorDialog = new MessageDialog();
                                    errorDialog.showMessage(context, R.string.interneterrortitle, R.string.internet_fpass_messg, AppConfig.appContext.getString(R.string.ok));
                                    return;
                                }
                                // A reset is requested only for a non-blank address that matches
                                // the platform email pattern as a whole.
                                if (!isValidEmail(emailField)) {
                                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.enteremailwarning_forgot), Toast.LENGTH_LONG).show();
                                } else {
                                    // The trimmed address becomes the last path segment.
                                    String path = "/user-management/forgotPassword/" + emailField.getText().toString().trim();

                                    new ForgotPasswordTask(context).execute(new String[]{path});
                                }
                            }catch(Exception e){}
                        }
                    });


                }
            });


            // Showing the dialog fires the onShow listener above, which is what wires both
            // buttons.
            dialog.show();

        }catch (Exception e){}
    }

    /**
     * Starts with the form hidden, and only reveals it at once when setbutton is true. The
     * selected tab is drawn in color_disable_text and the other one in color_settings.
     */
    private void setupTabs(View r, boolean setbutton){

        try {

            loginView = (LinearLayout)r.findViewById(R.id.hideshow_loginview);
            loginView.setVisibility(View.GONE);

            signinUserView = (TextView) r.findViewById(R.id.signin_user);
            guestUserView = (TextView) r.findViewById(R.id.guest_user);

            signinUserView.setText(AppConfig.appContext.getString(R.string.signinuser));
            guestUserView.setText(AppConfig.appContext.getString(R.string.guestuser));

            if(setbutton){ // makes sign-in as default selected
                signinUserView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                guestUserView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_settings));

                loginView.setVisibility(View.VISIBLE);
            }

            signinUserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signinUserView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                    guestUserView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_settings));
                    loginView.setVisibility(View.VISIBLE);

                    // The buttons are assigned only in onShow, so a tap before that finds them
                    // null.
                    if(positiveButton != null)
                        positiveButton.setVisibility(View.VISIBLE);
                    if(negativeButton != null)
                        negativeButton.setVisibility(View.VISIBLE);
                }
            });

            guestUserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signinUserView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_settings));
                    guestUserView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));

                    // When hosted in AppLaunchActivity, choosing guest first lets that activity
                    // report the network status, then dismiss() tears the whole dialog down and
                    // clears the singleton.
                    if(context instanceof AppLaunchActivity)
                        ((AppLaunchActivity)context).showNetworkStatus();

                    dismiss();
                }
            });

        }catch(Exception e){}
    }

    /**
     * Errors appear when a field loses focus and are cleared when it regains focus, so the user is
     * not warned while still typing.
     */
    private void setupFocusListeners() {
        try {

            emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!isValidEmail(emailField)) {
                            try {
                                // An invalid address gets the error only when it has at most two
                                // characters; for example, "ab" is flagged on blur, while an
                                // invalid "abc" leaves no error.
                                if (emailField.getText().toString().length() <= 2)
                                    emailField.setError("Please enter a valid email id");
                            } catch (Exception e) {
                                emailField.setError("Please enter a valid email id");
                            }
                        } else
                            emailField.setError(null);
                    }
                    else emailField.setError(null);
                }
            });

            passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus)
                        validatePassword(passwordField);
                    else passwordField.setError(null);
                }
            });

        } catch (Exception e) {}
    }

    /**
     * Measures the untrimmed text, unlike the sign-in click, which trims: "   a" (length 4) passes
     * here but is only length 1 after trimming.
     */
    private void validatePassword(EditText editText) throws NumberFormatException {
        if(editText.getText().toString().length() <= 3)
            editText.setError("Please confirm your Password");
    }

    /**
     * Blank or whitespace-only input is rejected first. Otherwise the untrimmed text must match
     * Patterns.EMAIL_ADDRESS in full through String.matches, so a trailing space makes an address
     * fail.
     */
    private boolean isValidEmail(EditText edittext) {
        if(edittext.getText().toString().trim().length()==0){
            return false;
        }
        CharSequence target = edittext.getText().toString();
        return target.toString().matches(Patterns.EMAIL_ADDRESS.pattern());
    }

    /**
     * Writes the device id into the shared AppConfig and the rest into this instance. If any step
     * throws, the fields after it keep their previous values.
     */
    private void loadDeviceInfo(){
        try {
            AppConfig.deviceId = AnalyticsLogger.getInstance().getImei();

            this.userAgent = AnalyticsLogger.getInstance().getUserAgent();
            this.androidId = AnalyticsLogger.getInstance().getAndroidId();
            this.appVersionName = AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionName;
            this.versionCode = AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {}
    }

    public void dismiss(){

        try
        {
            // The show listener is removed before closing, and the reference is dropped so a
            // repeated dismiss() skips this block.
            if(dialog != null && dialog.isShowing()){

                dialog.setOnShowListener(null);
                dialog.dismiss();
                dialog = null;
            }

            if(errorDialog != null)
                errorDialog.dismiss();
            AnalyticsLogger.getInstance().releaseViews(dialogView);
            AnalyticsLogger.getInstance().releaseViews(loginView);

            if(emailField != null)
                emailField.setOnFocusChangeListener(null);
            if(passwordField != null)
                passwordField.setOnFocusChangeListener(null);
            if(positiveButton != null)
                positiveButton.setOnClickListener(null);
            if(negativeButton != null)
                negativeButton.setOnClickListener(null);
            if(guestUserView != null)
                guestUserView.setOnClickListener(null);
            if(signinUserView != null)
                signinUserView.setOnClickListener(null);
        }catch(Exception e){
        }
        finally{
            // The finally block runs even if a release step throws, so the static instance and all
            // held views and input are always cleared and getInstance builds a new dialog next
            // time.
            dialogView = null;
            instance = null;
            builder = null;
            context = null;
            signinUserView = null;
            guestUserView = null;
            appVersionName = null;
            androidId = null;
            userAgent = null;
            password = null;
            email = null;
            emailField = passwordField = null;
            negativeButton = null;
            positiveButton = null;
        };
    }

}
