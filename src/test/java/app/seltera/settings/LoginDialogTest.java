/*
 * Walks one sign-in story on a device that already has an account. The account is registered on
 * the backend first, then the app is launched with storage and phone-state permissions granted.
 * Confirming the country picker leads to the login dialog, prefilled with the registered email.
 * The dialog's positive (sign in) and negative (forgot password) buttons are then pressed in turn
 * and each resulting toast is checked. The test ends by signing in with the password the server
 * mailed and reading the stored profile back from the app database.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.db.AppDatabase;
import app.utils.AppConfig;
import server.StubServer;

/** Job: email sign-in and forgot password, from the launch of a device that already has an account. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginDialogTest {

    /**
     * Started fresh for each test in start and stopped in stop. Its request log and its stored
     * mails are what the assertions read.
     */
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stop() {
        Account.release();
        server.stop();
    }

    @Test
    public void registeredDeviceSignsInAfterWrongPasswordUnknownEmailAndForgotPassword() throws Exception {
        // Registering before the launch is what gives the device an existing account. The same
        // address is expected in the dialog and in the final sign-in request.
        Account.registerOnServer("asha+news@mail.example", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // setup() runs the activity through create, start and resume, so the launch flow begins
        // here. The settle calls let its background work finish before the next step.
        Activity launch = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        Screens.settle(3000);
        Screens.confirmDialog(); // the country picker's OK starts the guest sign-in
        Screens.settle(3000);

        // The server refuses a guest sign-in for this device: the sign-in dialog opens with its e-mail.
        android.support.v7.app.AlertDialog login = Account.alert();
        EditText email = Account.find(R.id.edt_email), password = Account.find(R.id.edt_password);
        assertEquals("asha+news@mail.example", email.getText().toString());
        Screens.screenshot(launch, "account-login");

        password.setText("wrong1");
        // A wrong password must leave the same dialog usable, because this login object is pressed
        // again for every later attempt.
        Account.press(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The password is incorrect", Account.toast());

        email.setText("nobody@mail.example");
        password.setText("secret1");
        Account.press(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals("No account exists for nobody@mail.example", Account.toast());

        // The request count is taken before the malformed address is tried. The forgot-password
        // button must reject that address locally, so the count must still be the same after the
        // press.
        int served = server.requests().size();
        email.setText("asha@mail");
        Account.press(login, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(launch.getString(R.string.enteremailwarning_forgot), Account.toast());
        assertEquals(served, server.requests().size());

        email.setText("asha+news@mail.example");
        Account.press(login, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("A new password was sent to asha+news@mail.example", Account.toast());
        // This assumes the mail body is exactly the prefix followed by the password, so removing
        // the prefix leaves the password to type in.
        String mailed = server.mail("asha+news@mail.example").replace("Your new password is ", "");

        password.setText(mailed);
        Account.press(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals(launch.getString(R.string.loginsuccessmessg), Account.toast());
        assertFalse(login.isShowing());
        assertEquals("asha+news@mail.example", AppConfig.userEmail);
        // Only the first row of unlokar_user is checked. It must exist after sign-in and carry the
        // profession value the server held for this account.
        Cursor user = AppDatabase.getInstance().ensureReadable(null).rawQuery("SELECT profession FROM unlokar_user", null);
        assertTrue(user.moveToFirst());
        assertEquals("2", user.getString(0)); // the profile the server holds comes with the sign-in
        user.close();
        // The request log holds the form body URL-encoded, so '+' appears as %2B and '@' as %40.
        // The mailed password is appended as is, so this match holds only while the password needs
        // no escaping.
        assertTrue(server.requests().toString().contains("emailId=asha%2Bnews%40mail.example&password=" + mailed));
    }
}
