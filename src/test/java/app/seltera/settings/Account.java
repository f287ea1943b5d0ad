package app.seltera.settings;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.utils.AnalyticsLogger;
import com.network.api.ApiClient;

/** What the account tests share: an account made on the stand-in server, and the dialog and toast on top. */
final class Account {

    /**
     * Only static helpers are used; the class is never instantiated.
     */
    private Account() {
    }

    /** Makes an account on the server for this device (as another installation of the app would have). */
    static void registerOnServer(String email, String password) throws Exception {
        // This device's own IMEI is used, so the server holds an account for the device under test
        // before the app asks it anything.
        registerOnServer(email, password, AnalyticsLogger.getInstance().getImei());
    }

    /**
     * An explicit IMEI lets an account belong to another device, as the referrer in
     * ProfileFormTest does with "other-device", so this device stays a guest.
     */
    static void registerOnServer(String email, String password, String imei) throws Exception {
        // occupation "2" is what LoginDialogTest later reads back as the profession after sign-in.
        JSONObject body = new JSONObject().put("userName", "Asha Rao").put("emailId", email).put("password", password)
                .put("phoneNumber", "9876543210").put("occupation", "2").put("imei", imei);
        ApiClient.getInstance().post("/user-management/register", body, "test");
    }

    /** This device signs in to an account made on the server, as LoginTask does it. */
    static void signIn(String email, String password) throws Exception {
        // The account has to exist on the server before the sign-in request can find it.
        registerOnServer(email, password);
        String imei = AnalyticsLogger.getInstance().getImei();
        AnalyticsLogger.getInstance().requestAccessToken("/user-management/login/?emailId=" + email + "&password=" + password
                + "&imei=" + imei + "&g=0", password, imei, "test");
    }

    /** Drops the dialogs' singletons, which keep the screen they were first shown on. */
    static void release() {
        // The dialogs are nulled so the next test builds them on its own activity rather than one
        // from a finished test.
        UpdateProfileDialog.instance = null;
        VerifyDialog.instance = null;
        RateAppDialog.instance = null;
        SignupDialog.instance = null;
        // The sign-in dialog is reached through its getter and dismissed rather than nulled.
        LoginDialog.getInstance(null).dismiss();
    }

    /** Opens the settings screen the way the app does and returns it with its rows laid out. */
    static SettingsActivity settings() {
        // setup() runs create, start and resume; the settle lets the list fill.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.settle(500);
        return activity;
    }

    /** Row POSITION of the settings list, built as the list builds it (position 0 is the profile header). */
    static View row(SettingsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.settings_list);
        // A null convertView makes the adapter build a fresh row, so positions below the visible
        // part of the list work too.
        View row = list.getAdapter().getView(position, null, list);
        // The row is never attached to the list, so it is measured unbounded both ways to get
        // sizes.
        row.measure(0, 0);
        return row;
    }

    /** Clicks the view ID of the profile header and lets what it opens settle. */
    static void clickHeader(SettingsActivity activity, int id) {
        row(activity, 0).findViewById(id).performClick();
        Screens.settle(1500);
    }

    static Dialog top() {
        // This is the latest dialog shown, even if it has since been dismissed.
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> T find(int id) {
        return top().findViewById(id);
    }

    static android.support.v7.app.AlertDialog alert() {
        // This throws ClassCastException when the top dialog is another kind, such as a
        // DatePickerDialog.
        return (android.support.v7.app.AlertDialog) top();
    }

    /** Presses a button of the alert dialog and lets the work it starts finish. */
    static void press(android.support.v7.app.AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        Screens.settle(1500);
    }

    /** Draws the dialog into target/screens/NAME.png. */
    static void shot(Dialog dialog, String name) throws Exception {
        Screens.settle(100);
        View decor = dialog.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the dialog must have been laid out
        // first.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs returns false when the folder
        // already exists, and that result is ignored.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
