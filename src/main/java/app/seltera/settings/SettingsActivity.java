package app.seltera.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ListView;

import app.seltera.campaign.AdInfo2;
import app.seltera.com.BaseActivity;
import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.tasks.PhoneVerificationTask;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings screen: the SettingsAdapter rows (profile header at 0, the rows at the positions
 * SettingsAdapter acts on). Also receives the image picked for feedback (request 1) and the
 * verification SMS after a code was sent.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Static reference to the live screen. onDestroy clears it only while it still points to that
     * instance, so a newer screen keeps its reference.
     */
    public static SettingsActivity activity = null;
    /** The Base64 JPEG attached to the next feedback; FeedbackTask clears it. */
    public static String encodedImage = null;

    /**
     * Action and extra names of the Google Play services SMS Retriever broadcast.
     */
    private static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    private static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private ListView settingsList;
    private SettingsAdapter settingsAdapter;
    /**
     * The list order equals the position ids that SettingsAdapter acts on.
     */
    private ArrayList<AdInfo2> rows = new ArrayList<AdInfo2>();
    private BroadcastReceiver smsReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        activity = this;
        // Set here because the settings dialogs load their strings through AppConfig.appContext.
        AppConfig.appContext = getApplicationContext();

        // Position 0 is drawn as the profile header; the labels of rows without an icon must be
        // one of SettingsAdapter's header titles.
        rows.add(new AdInfo2(0, "Account Settings", -1, null));
        // The first argument matches the list position, and an icon of -1 marks a header row.
        // Inserting a row shifts every position after it.
        rows.add(new AdInfo2(1, "Content Settings", -1, null));
        rows.add(new AdInfo2(2, "Country", R.drawable.settings_country, null));
        rows.add(new AdInfo2(3, "Channels", R.drawable.settings_channels, null));
        rows.add(new AdInfo2(4, "Content on Lock Screen", R.drawable.settings_lockscreen, null));
        rows.add(new AdInfo2(5, "Do Not Disturb Time", R.drawable.settings_dnd, null));
        rows.add(new AdInfo2(6, "Download on Mobile Data", R.drawable.settings_datapolicy, null));
        rows.add(new AdInfo2(7, "Notification Settings", -1, null));
        rows.add(new AdInfo2(8, "Notifications", R.drawable.settings_notification, null));
        rows.add(new AdInfo2(9, "Help and Feedback", -1, null));
        rows.add(new AdInfo2(10, "Feedback", R.drawable.settings_feedback, null));
        rows.add(new AdInfo2(11, "Rate Us", R.drawable.settings_rate, null));
        rows.add(new AdInfo2(12, "Follow Us", R.drawable.settings_follow, null));
        rows.add(new AdInfo2(13, "Privacy Policy", R.drawable.settings_privacy, null));
        rows.add(new AdInfo2(14, "FAQs", R.drawable.settings_faq, null));
        rows.add(new AdInfo2(15, "App Version", R.drawable.settings_version, null));

        settingsList = (ListView) findViewById(R.id.settings_list);
        // The session is loaded first so that loggedIn is current when the adapter is built.
        refreshSettings();
        refreshSettingsAdapter();
        AnalyticsLogger.getInstance().logPageView(this, false);
    }

    /**
     * Reloads the account so the header shows who is signed in: any session, a guest's too (the
     * header nudges an account without e-mail to sign up).
     */
    public void refreshSettings() {
        AppDatabase.getInstance().loadUserSession();
        SettingsAdapter.loggedIn = AnalyticsLogger.getInstance().isUserLoggedIn();
    }

    /** Redraws the rows from the stored preferences. */
    public void refreshSettingsAdapter() {
        if (settingsAdapter != null)
            settingsAdapter.clearAdapterState();
        // A fresh adapter is built rather than notified, after the old one's state has been
        // cleared.
        settingsAdapter = new SettingsAdapter(this, R.layout.settings_row, rows, SettingsAdapter.loggedIn);
        settingsList.setAdapter(settingsAdapter);
    }

    /** The account was created; the sign-in that follows refreshes the screen. */
    public void onRegistered() {
        SettingsAdapter.loggedIn = true;
    }

    /**
     * A verification code was sent to the phone: waits for the SMS and verifies the code it holds.
     * Without it the verify dialog opens for the code to be typed.
     */
    public void startSmsRetriever2() {
        // Only one receiver at a time. A second call while one is waiting does nothing.
        if (smsReceiver != null)
            return;
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(EXTRA_SMS_MESSAGE);
                // Takes the first run of four or more digits: "Your code is 48213" gives "48213".
                // A null message matches nothing.
                Matcher matcher = Pattern.compile("\\d{4,}").matcher(message == null ? "" : message);
                if (matcher.find()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("code", matcher.group());
                    new PhoneVerificationTask(SettingsActivity.this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
                    // Unregistered after the first code is found. A message without a code leaves
                    // the receiver waiting.
                    stopSmsRetriever();
                }
            }
        };
        registerReceiver(smsReceiver, new IntentFilter(SMS_RETRIEVED_ACTION));
    }

    private void stopSmsRetriever() {
        try {
            if (smsReceiver != null)
                unregisterReceiver(smsReceiver);
        } catch (Exception e) {
        } finally {
            smsReceiver = null;
        }
    }

    /** Request 1 is the image picked in the feedback form. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 that returns an image URI goes on.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 70. NO_WRAP keeps the Base64 text on one line.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            bitmap.recycle();
            encodedImage = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            if (RateAppDialog.attachmentText != null)
                RateAppDialog.attachmentText.setText(data.getData().getLastPathSegment());
        } catch (Exception e) {
            // Any failure to read or decode leaves no attachment.
            encodedImage = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here so that it does not outlive the activity.
        stopSmsRetriever();
        if (TimeSlotDialog.instance != null)
            TimeSlotDialog.instance.close();
        if (settingsAdapter != null)
            settingsAdapter.clearAdapterState();
        settingsAdapter = null;
        if (activity == this)
            activity = null;
        AnalyticsLogger.getInstance().collectMemory();
    }
}
