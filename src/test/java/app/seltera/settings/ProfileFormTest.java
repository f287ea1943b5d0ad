/*
 * Exercises the profile form dialog, UpdateProfileDialog.dialog, opened from the settings header
 * while a guest is signed in. The helpers drive the form's rows by view ID. type() focuses an
 * EditText, sets it and then unfocuses it; pick() scrolls a row into view before choosing a
 * Spinner option; pickBirthday() confirms a DatePickerDialog; submit() presses the positive button
 * and returns the latest toast. The first test creates an account with a referral code, then
 * reopens the form to update it and checks the server's record. The second submits an incomplete
 * form step by step, checking that each warning names the first missing or bad field and that no
 * registration is sent.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.tasks.ReferralTask;
import app.utils.AppConfig;
import server.StubServer;

/** Job: a guest creates an account (with a referral code) and updates the profile; the form's field checks. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFormTest {

    private StubServer server;
    private SettingsActivity settings;

    @Before
    public void start() throws Exception {
        server = TestBackend.start();
        TestBackend.guestLogin();
        // The validation test expects the birthday warning until pickBirthday runs, so a date left
        // over from another test would skip that step.
        PickerDialogFragment.newInstance(true, null, null); // no date left picked by an earlier test
        settings = Account.settings();
    }

    @After
    public void stop() {
        Account.release();
        server.stop();
    }

    private ListView form() {
        return UpdateProfileDialog.dialog.findViewById(R.id.settings_list);
    }

    private void type(int row, String text) {
        EditText field = form().findViewById(row);
        // Focus is requested and cleared around setText, as a user typing would do, so any
        // handling the form does on focus changes runs with the new text.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    private void pick(int row, int option) {
        form().setSelection(row); // scrolls the row into view
        Screens.settle(200);
        ((Spinner) form().findViewById(row)).setSelection(option);
        Screens.settle(200);
    }

    private void pickBirthday() {
        // Row ID 4 opens the date picker, and DatePicker months count from zero, so 2000, 2, 5
        // picks 5 March 2000.
        form().findViewById(4).performClick();
        Screens.settle(300);
        DatePickerDialog picker = (DatePickerDialog) Account.top();
        picker.updateDate(2000, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(200);
    }

    private String submit() {
        UpdateProfileDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(1500);
        return Account.toast();
    }

    private int registrations() {
        // n occurrences of the path split the joined log into n + 1 pieces, so subtracting one
        // gives n: for example, one register request gives two pieces and a count of 1.
        return server.requests().toString().split("/user-management/register").length - 1;
    }

    private static String get(String url, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.rewriteUrl(url)).openConnection();
        c.setRequestProperty("Authorization", auth);
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void guestCreatesAccountWithReferralCodeThenUpdatesProfile() throws Exception {
        // The referrer is registered under a different IMEI, so it is another device's account and
        // its code is one the guest may use.
        Account.registerOnServer("ravi@mail.example", "ravi-pw", "other-device");
        String referrerCode = (String) server.user("ravi@mail.example").get("referralCode");
        // The settle lets the referral task finish before the form is opened.
        new ReferralTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // as the push "getReferralStatus" does
        Screens.settle(1500);

        Account.clickHeader(settings, R.id.edit_profile); // a guest is signed in, without an e-mail
        assertEquals(settings.getString(R.string.create_acc), UpdateProfileDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        type(0, "Meera Iyer");
        type(1, "meera@mail.example");
        type(2, "meera-pw");
        type(3, "9123456780");
        pickBirthday();
        pick(5, 2);
        Account.shot(UpdateProfileDialog.dialog, "account-create");
        submit();

        // The confirmation shows the e-mail and number and asks for a referral code; the own code is refused.
        android.support.v7.app.AlertDialog confirm = Account.alert();
        String summary = ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString();
        assertTrue(summary, summary.contains("meera@mail.example") && summary.contains("9123456780"));
        Screens.screenshot(settings, "account-confirm");
        ((EditText) confirm.findViewById(R.id.referralcode)).setText(AppConfig.countryName);
        Account.press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter a valid referral code", Account.toast());
        assertEquals(1, registrations()); // only the referrer's

        // Submitting the form again brings up a fresh confirmation for the second try.
        submit();
        confirm = Account.alert();
        ((EditText) confirm.findViewById(R.id.referralcode)).setText(referrerCode);
        Account.press(confirm, DialogInterface.BUTTON_POSITIVE);
        Screens.settle(1500);
        assertEquals(settings.getString(R.string.registerationsuccessmessg), Account.toast());
        assertEquals("Meera Iyer", server.user("meera@mail.example").get("userName"));
        // Asked with the referrer's password as Authorization, the referrer's status shows the one
        // install credited to the code.
        assertTrue(get("http://api.example:8080/app/rest/user-management/myReferalStatus", "ravi-pw").contains("\"installCount\":\"1\""));
        assertEquals("Hey, Meera Iyer", ((TextView) Account.row(settings, 0).findViewById(R.id.user_name)).getText().toString());

        // Update: the saved profile fills the form; marital status, education and profession are added.
        Account.clickHeader(settings, R.id.edit_profile);
        assertEquals("Meera Iyer", ((EditText) form().findViewById(0)).getText().toString());
        assertEquals("9123456780", ((EditText) form().findViewById(2)).getText().toString());
        // In the update form the rows from the phone number on sit one ID lower, so the option
        // picked on row 5 at creation is now read on row 4.
        assertEquals(2, ((Spinner) form().findViewById(4)).getSelectedItemPosition());
        pick(5, 1);
        pick(6, 2);
        pick(7, 3);
        Account.shot(UpdateProfileDialog.dialog, "account-update");
        assertEquals(settings.getString(R.string.profile_updated), submit());
        // pick(7, 3) chose the profession, and the spinner position reaches the server as the
        // occupation "3".
        assertEquals("3", server.user("meera@mail.example").get("occupation"));

        // Opened again, the form shows the saved profile, profession too.
        Account.clickHeader(settings, R.id.edit_profile);
        // Row 7 is scrolled into view first, because only laid-out rows can be found by ID.
        form().setSelection(7);
        Screens.settle(200);
        assertEquals(3, ((Spinner) form().findViewById(7)).getSelectedItemPosition());
    }

    @Test
    public void createAccountFormNamesTheFirstMissingOrBadField() {
        Account.clickHeader(settings, R.id.edit_profile); // a guest is signed in, without an e-mail
        assertEquals(settings.getString(R.string.enternamewarning), submit());
        // A short name with a trailing space still gets the name warning.
        type(0, "Al ");
        assertEquals(settings.getString(R.string.enternamewarning), submit());
        type(0, "Meera Iyer");
        // An address with no dot after the "@" part gets the e-mail warning.
        type(1, "meera@mail");
        assertEquals(settings.getString(R.string.entervalidemail_errormessg), submit());
        type(1, "meera@mail.example");
        type(2, "abc");
        assertEquals(settings.getString(R.string.enterpasswordwarning), submit());
        type(2, "meera-pw");
        // Once the number passes, the remaining checks are the birthday and then the gender
        // spinner, each named in turn.
        type(3, "0912345678"); // a leading zero is dropped, leaving nine digits
        assertEquals(settings.getString(R.string.incorrectMobile), submit());
        type(3, "9123456780");
        assertEquals(settings.getString(R.string.enterdobwarning), submit());
        pickBirthday();
        assertEquals(settings.getString(R.string.entergenderwarning), submit());
        // No submission with a failing field reaches the server's register path.
        assertFalse(server.requests().toString().contains("/user-management/register"));
    }
}
