/*
 * Runs the splash screen that decides how the app starts. From onCreate, a logged-in user is sent
 * straight to LockScreenActivity. Otherwise onCreate starts background tasks, stores the screen
 * size and sizes the splash views, and each onResume checks the storage permission. Once the
 * permission is granted, or a permanent refusal is recorded under the "write_ex" preference,
 * proceedAfterLaunch does its work once: it loads the user session and may start auth and channel
 * tasks. When offline it then shows a network error dialog; when online it shows a progress dialog
 * and starts the guest login task. Most steps swallow exceptions, so a failure skips the rest of
 * that method.
 */
package app.seltera.com;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tasks.AuthTask;
import app.tasks.CountryListTask;
import app.tasks.GuestLoginTask;
import app.tasks.SubCategoryTask;
import app.tasks.TrackerTask;
import app.seltera.apps.AppScanTask;
import app.seltera.campaign.MessageDialog;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.seltera.settings.AppSettings;
import app.seltera.settings.LoginDialog;
import app.org.chromium.customtab.CustomTabManager;
import app.utils.AccountVerifier;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

public class AppLaunchActivity extends BaseActivity {
    private CustomTabManager customTabHelper;
    private boolean isLoggedIn;
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 2;
    private final String channelIdKey = "channelid=";
    private final String campaignIdKey = "campaignid=";
    private final String httpScheme = "http";
    private final String httpsScheme = "https";
    private final String websiteUrl = "www.sample-host.example";
    private final String appHost = "app.sample-host.example";
    private final String activityPath = "/activity/";
    private final int retryLimit = 9;
    /**
     * Weak self-reference used by resolveActivity and cleared in onDestroy.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(this);
    private Dialog progressDialog = null;
    private boolean isPending = false;
    private boolean isHandled = false;
    private boolean isStarted = false;
    /**
     * Activity handed to dialogs, tasks and the custom tab helper; set from resolveActivity and
     * nulled in onDestroy.
     */
    private Activity currentActivity = null;
    private MessageDialog networkErrorDialog = null;
    /**
     * Guard so that proceedAfterLaunch does its work at most once per activity instance, although
     * checkPermissions runs on every resume.
     */
    private boolean isLaunchStarted = false;
    private boolean permissionsChecked = false;
    private boolean storagePermissionGranted = false;
    /**
     * Set after a denial for which the rationale is shown; from then on checkPermissions shows the
     * permission panel instead of asking automatically.
     */
    private boolean permissionWarningShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        // Stored first because the helpers and tasks below read AppConfig.appContext.
        AppConfig.appContext = getApplicationContext();

        currentActivity = resolveActivity();
        isLaunchStarted = false;

        try {
            customTabHelper = new CustomTabManager();
            AppConfig.isOfflineMode = false;
            isLoggedIn = AnalyticsLogger.getInstance().isUserLoggedIn();

            if(isLoggedIn) {
                // openLockScreen finishes this activity, and finishing inside onCreate makes
                // Android skip onStart and onResume, so the permission flow never runs on this
                // path.
                openLockScreen();
                return;
            }
            if(AnalyticsLogger.getInstance().isNetworkAvailable()) {
                new CountryListTask(AppConfig.appContext, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // The screen is measured only while either stored dimension is still zero.
            if(AppConfig.screenWidth == 0
                    || AppConfig.screenHeight == 0) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                AppConfig.screenWidth = metrics.widthPixels;
                AppConfig.screenHeight = metrics.heightPixels;
                AnalyticsLogger.getInstance().saveScreenSize();
            }

            ImageView customLogo = (ImageView) findViewById(R.id.custom_logo);
            TextView person_organisation_name = (TextView) findViewById(R.id.tv_orgname);
            TextView appSloganView = (TextView) findViewById(R.id.tv_orgtagline);
            TextView tagTextView = (TextView) findViewById(R.id.tagtext);

            RedeemCoinsActivity.displayMode = 102;
            // Margin for the name and tag texts: 3% of screen height, or 5% above 900 px. Example:
            // 1920 px gives 96 and 800 px gives 24.
            int height = AppConfig.screenHeight * 3 / 100;
            if(AppConfig.screenHeight > 900)
                height = AppConfig.screenHeight * 5 / 100;
            int minSize = AppConfig.screenWidth * 20 / 100;

            RelativeLayout.LayoutParams lp
                    = new RelativeLayout.LayoutParams(person_organisation_name.getLayoutParams());
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.setMargins(0, height, 0, 0);
            person_organisation_name.setLayoutParams(lp);

            lp = (RelativeLayout.LayoutParams)
                    tagTextView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.setMargins(0, 0, 0, height);
            tagTextView.setLayoutParams(lp);

            AnalyticsLogger.getInstance().applyFont(tagTextView,
                    "HelveticaNeueLight.ttf");
            tagTextView.setText(Html.fromHtml("Made With LOVE in<br><b>NEW DELHI, INDIA</b>"));

             // The logo is a square 22% of screen width placed above the tag text; a width of 1080
             // px gives 237 px after integer division.
             minSize = AppConfig.screenWidth * 22 / 100;
             lp
                     = new RelativeLayout.LayoutParams(
                             new ViewGroup.MarginLayoutParams(minSize, minSize));
             lp.addRule(RelativeLayout.ABOVE, R.id.tagtext);
             lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
             lp.setMargins(0, 0, 0, 15);
             customLogo.setLayoutParams(lp);

            customLogo.setScaleType(ImageView.ScaleType.FIT_XY);
            customLogo.setImageResource(R.drawable.tag);

            // Runs only on the guest path, after the splash views are laid out.
            checkVersion();
            AnalyticsLogger.getInstance().refreshGeoLocation();

            AnalyticsLogger.getInstance().applyFont(person_organisation_name,
                    "HelveticaNeueUltraLight.ttf");
            AnalyticsLogger.getInstance().applyFont(appSloganView,
                    "MyriadPro-Bold.otf");
        }catch(Exception e){}
    }

    /**
     * Fills the device identifiers, starts an app scan or a database sync, initializes preferences
     * while the "isnotificationreset" flag is unset, and reports the version code and a page view.
     */
    private void checkVersion()
    {
        try{
            refreshSettings(false);

            if(!isLoggedIn) {
                // No new scan starts while AppScanTask.running is true.
                if(!AppScanTask.running)
                    new AppScanTask(null,true,false,null)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                AnalyticsLogger.getInstance().syncDatabases();
            }

            boolean isReset = AnalyticsLogger.getInstance().getBoolean("isnotificationreset",false);
            if(!isReset)
                AnalyticsLogger.getInstance().initPreferences();

            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            AnalyticsLogger.getInstance()
                    .sendOneSignalTag("versioncode",""+versionCode);
            AnalyticsLogger.getInstance().logPageView(currentActivity, false);
        }catch(Exception e){}
    }

    private void initUserState()
    {
        try{
            // Read before setupChannels stores false, so the checks below still see whether this
            // is the first launch.
            boolean isFirstLaunch
                    = AnalyticsLogger.getInstance().getBoolean("isFirstLaunch",true);

            AppDatabase.getInstance().loadUserSession();

            // A logged-in user without a country triggers the "referral" auth request.
            if(AppConfig.countryName == null
                    && isLoggedIn) {
                new AuthTask(2)
                        .execute("referral");
            }

            // A locale counts as missing when it is null, shorter than five characters or the
            // literal "null". Example: "en" is replaced by the saved "Auth" value for a guest,
            // while "en_US" is kept.
            if(!isLoggedIn && (AppConfig.localeName == null || AppConfig.localeName.length() < 5
                    || AppConfig.localeName.equalsIgnoreCase("null"))) {
                AppConfig.localeName = AnalyticsLogger.getInstance()
                        .getString("Auth",null);
            }

            // If the locale is still missing, an "auth" request is sent only for a logged-in user
            // who is online and past the first launch.
            if((AppConfig.localeName == null || AppConfig.localeName.length() < 5
                    || AppConfig.localeName.equalsIgnoreCase("null")
                    || AppConfig.localeName.length() <= 1) && !isFirstLaunch && isLoggedIn
                    && AnalyticsLogger.getInstance().isNetworkAvailable()) {
                new AuthTask(2)
                        .execute("auth");
            }

            setupChannels(isFirstLaunch);
        }catch(Exception e){}
    }

    /**
     * Continues the launch after the permission step; reached from checkPermissions,
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private void proceedAfterLaunch()
    {
        try{
            if(!isLaunchStarted) {
                // The flag is set before any work, so a later resume or permission callback finds
                // it set and does nothing.
                isLaunchStarted = true;
                initUserState();
                refreshSettings(true);

                if(!isLoggedIn)
                    handleGuestLaunch();
                else
                    openLockScreen();
            }
        }catch(Exception e){}
    }

    private void handleGuestLaunch()
    {
        try{
            if(!isLoggedIn) {
                showNetworkStatus();

                // Starts an app scan unless one is running; checkVersion may already have started
                // one.
                if(!AppScanTask.running)
                    new AppScanTask(null,true,false,null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }catch(Exception e){}
    }

    public void showNetworkStatus()
    {
        try{
            // Offline, a single MessageDialog is created and reused for the message. Online, a
            // progress dialog that cannot be cancelled is shown before the guest login request,
            // and dismissProgressDialog closes it.
            if(!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                if(networkErrorDialog == null)
                    networkErrorDialog = new MessageDialog();
                networkErrorDialog
                        .showMessage(currentActivity,R.string.interneterrortitle,
                                R.string.internet_wosignup,getString(R.string.ok));
            } else {
                progressDialog = new Dialog(currentActivity, R.style.CustomDialogTheme);
                progressDialog.setContentView(R.layout.layout_progressdialog_white);
                progressDialog.setCancelable(false);
                progressDialog.show();

                sendAppInfo();
            }
        }catch(Exception e){}
    }

    public void sendAppInfo()
    {
        String userAgent = null;
        String androidId = null;
        String appVersion = null;
        int appVersionCode = 0;

        // Each step runs only when the previous one succeeded.
        try {
            userAgent = AnalyticsLogger.getInstance().getUserAgent();
            androidId = AnalyticsLogger.getInstance().getAndroidId();
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            try{
                AppConfig.deviceId = AnalyticsLogger.getInstance().getImei();
            }catch(Exception e){}
        }catch(Exception e){}

        try {
            // Argument order is device id, user agent, Android id, version name, and version code
            // as text. Values whose lookup failed stay null and the code stays 0, so it is sent as
            // "0"; if getImei throws, the device id keeps its previous AppConfig value.
            new GuestLoginTask(currentActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{AppConfig.deviceId, userAgent,
                                 androidId, appVersion, "" + appVersionCode});
        }catch(Exception e){}
    }

    private void setupChannels(boolean isFirstLaunch)
    {
        try {
            // Referrer tracking and the channel fetch both need a network; SubCategoryTask starts
            // only when hasNonNullValue finds no channelId in "funlocker_channels".
            if(AnalyticsLogger.getInstance().isNetworkAvailable()) {
                trackInstallReferrer();

                try {
                    if (!AnalyticsLogger.getInstance().hasNonNullValue(
                            (SQLiteDatabase) null, "funlocker_channels", "channelId")) {
                        new SubCategoryTask(AppConfig.appContext, false)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (Exception e) {}
            }

            // The first-launch flag is cleared whether or not a network is available.
            AnalyticsLogger.getInstance()
                    .saveBoolean("isFirstLaunch",false);
        }catch(Exception e){}
    }

    private void trackInstallReferrer()
    {
        String referralCode
                = AnalyticsLogger.getInstance().getString("InstallReferrer",null);
        // Only a referrer saved under "InstallReferrer" is sent.
        if(referralCode != null) {
                new TrackerTask(1).execute(referralCode);
        }
    }

    private void openLockScreen()
    {
        // The "App Launch" status is submitted only while the campaign table does not exist.
        if(!AnalyticsLogger.getInstance().tableExists((SQLiteDatabase) null, "unlokar_campaign")) {
            AnalyticsLogger.getInstance().submitStatus("App Launch","1");
        }

        Intent i = new Intent(AppConfig.appContext, LockScreenActivity.class);
        i.putExtra("isFromlock", 1);
        i.putExtra("appLaunch", true);
        // FLAG_ACTIVITY_CLEAR_TOP together with finish leaves the lock screen in place of this
        // splash, and overridePendingTransition(0, 0) removes the switch animation.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    private void refreshSettings(final boolean loggedIn)
    {
        try {
            AnalyticsLogger.getInstance().getUserAgent();
            AnalyticsLogger.getInstance().getAndroidId();
            // Each lookup runs only if the one before it did not throw.
            AppConfig.deviceId = AnalyticsLogger.getInstance().getImei();
        }catch(Exception e){}
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Crashlytics.log(android.util.Log.INFO,"app_launch","on_resume");
        overridePendingTransition(0, 0);
        // The permission is checked on every resume, so coming back to this screen re-runs the
        // check.
        checkPermissions();
    }

    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log(android.util.Log.INFO,"app_launch","on_start");
        // The helper is bound while the activity is started and unbound in onStop with the same
        // activity.
        if(customTabHelper != null){
            customTabHelper.bind(currentActivity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log(android.util.Log.INFO,"app_launch","on_stop");
        if(customTabHelper != null){
            customTabHelper.unbind(currentActivity);
        }

        AnalyticsLogger.getInstance().collectMemory();

        // If no language has been selected by the time the splash stops, a "Language" status is
        // submitted and the settings singleton is released.
        if(!AppSettings.isLanguageSelected) {
            AnalyticsLogger.getInstance().submitStatus("Language","1");
            AppSettings.getInstance(AppConfig.appContext).release();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Crashlytics.log(android.util.Log.INFO,"app_launch","on_destroy");
        try {
            // Dismisses both dialogs and releases the login dialog, the verifier, the settings
            // helper and the splash view tree.
            dismissProgressDialog();
            if(networkErrorDialog != null) {
                networkErrorDialog.dismiss();
            }
            LoginDialog.getInstance(AppConfig.appContext).dismiss();
            AccountVerifier.getInstance(AppConfig.appContext).release();
            AppSettings.getInstance(AppConfig.appContext).release();
            AnalyticsLogger.getInstance().releaseViews(findViewById(R.id.splash_layout));
        }catch(IllegalArgumentException ele){
        }catch(Exception e){
        }finally{
            // The finally block runs even when a release throws, so the weak reference and
            // currentActivity are always cleared.
            if(activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            currentActivity = null;
        }
        AnalyticsLogger.getInstance().collectMemory();
    }

    public void dismissProgressDialog()
    {
        try {
            // Only a showing dialog is dismissed and cleared; a dialog that was created but is
            // hidden keeps its reference.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }catch(Exception e){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, which Android delivers when the request is interrupted, is
        // ignored.
        if(permissions == null || permissions.length <= 0)
            return;

        if(requestCode == permissionRequestCode) {
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;
                if(storagePermissionGranted) {
                    hidePermissionPanel();
                    proceedAfterLaunch();
                }
            }
            else {
                    // The rationale check is true after a plain denial, so the warning is shown.
                    // It is false once the user has chosen not to be asked again; then "write_ex"
                    // is saved so later checks skip the request, and the launch continues without
                    // the permission.
                    if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionWarning();
                    }
                    else {
                        AnalyticsLogger.getInstance().saveBoolean("write_ex",true);
                        hidePermissionPanel();
                        proceedAfterLaunch();
                    }
            }
        }
    }

    private void checkPermissions()
    {
        try{
            android.support.v4.content.ContextCompat.checkSelfPermission(AppConfig.appContext,
                    Manifest.permission.READ_PHONE_STATE);
            int permissionSet
                    = android.support.v4.content.ContextCompat.checkSelfPermission(AppConfig.appContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean isSkipped
                    = AnalyticsLogger.getInstance().getBoolean("write_ex",false);

            // Asks only when storage access is missing and the user has not permanently refused,
            // as recorded in "write_ex".
            if(permissionSet != PackageManager.PERMISSION_GRANTED && !isSkipped) {
                // After a denial the new-user panel is shown again and the user must tap the
                // button; the automatic request below runs only before any warning.
                if(permissionWarningShown) {
                    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.new_user_screen);
                    mainLayout.setVisibility(View.VISIBLE);
                }

                TextView tv_permission = (TextView) findViewById(R.id.tv_permissiontext);
                AnalyticsLogger.getInstance().applyRobotoFont(tv_permission);
                TextView tv_givePermission = (TextView) findViewById(R.id.tv_give_permission);
                AnalyticsLogger.getInstance().applyRobotoFont(tv_givePermission);
                tv_givePermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermission();}
                });

                if(!permissionWarningShown)
                    requestStoragePermission();
            }
            else {
                // Granted or skipped: the panel is hidden and the launch continues, and the guard
                // in proceedAfterLaunch stops repeats on later resumes.
                permissionsChecked = true;
                storagePermissionGranted = true;

                hidePermissionPanel();
                proceedAfterLaunch();
            }
        }catch(Exception e){
        }
    }

    private void showPermissionWarning()
    {
        try {
            // Marks the warning as shown, so checkPermissions stops requesting on its own and
            // relies on the give-permission button.
            permissionWarningShown = true;
            TextView tv_permissionWarning
                    = (TextView) findViewById(R.id.tv_permission_warning);
            if (tv_permissionWarning != null) {
                tv_permissionWarning.setVisibility(View.VISIBLE);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(tv_permissionWarning);
            }

            LinearLayout permissionAction = (LinearLayout) findViewById(R.id.permission_action);
            if (permissionAction != null) {
                permissionAction.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
        }
    }

    private void hidePermissionPanel()
    {
        try {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.new_user_screen);
            if(mainLayout != null)
                mainLayout.setVisibility(View.GONE);
        }catch(Exception e){
        }
    }

    private void requestStoragePermission()
    {
        try {
            int permissionSet
                    = android.support.v4.content.ContextCompat.checkSelfPermission(AppConfig.appContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Rechecks at tap time. Whether the permission is already granted or was permanently
            // refused, the launch continues; otherwise the system dialog is requested with
            // permissionRequestCode.
            if(permissionSet != PackageManager.PERMISSION_GRANTED) {
                if(!AnalyticsLogger.getInstance().getBoolean("write_ex",false)) {
                    ActivityCompat.requestPermissions(currentActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode);
                }
                 else {
                    hidePermissionPanel();
                    proceedAfterLaunch();
                }
            }
            else {
                storagePermissionGranted = true;
                hidePermissionPanel();
                 proceedAfterLaunch();
            }
        }catch(Exception e){
        }
    }

    private Activity resolveActivity()
    {
        // Recreates the weak reference if onDestroy cleared it; while the activity is alive, get()
        // returns this activity.
        activityRef = activityRef == null ? new WeakReference<Activity>(this) : activityRef;
        if(activityRef != null) {
            return activityRef.get();
        }
        else {
            return this;
        }
    }
}
