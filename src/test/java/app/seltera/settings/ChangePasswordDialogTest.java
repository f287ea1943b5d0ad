/*
 * Tests the change-password dialog reached from the settings profile header, for a signed-in
 * account and for a guest. Each test gets a fresh server, and stop() drops the dialog singletons
 * through Account.release before stopping it, so no later test reuses a dialog tied to this test's
 * screen. The first test shows that mismatched entries only set an error and keep the dialog open,
 * while matching entries update the server's record and AppConfig.userToken. The second shows that
 * a guest gets a sign-up prompt instead, whose positive button opens the profile form in
 * create-account mode.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AppConfig;
import server.StubServer;

/** Job: change the password from the profile header; the sign-up nudge for a guest (an account without e-mail). */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePasswordDialogTest {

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
    public void passwordIsChangedOnceBothEntriesMatch() throws Exception {
        // signIn registers the account first, so the server holds "secret1" before it is changed.
        Account.signIn("asha@mail.example", "secret1");
        SettingsActivity settings = Account.settings();
        Account.clickHeader(settings, R.id.change_password);
        android.support.v7.app.AlertDialog change = Account.alert();
        EditText password = change.findViewById(R.id.edt_newpassword), confirm = change.findViewById(R.id.edt_confirmpassword);
        password.setText("newpass1");
        confirm.setText("newpass2");
        // The entries differ, so the error lands on the confirm field and the same dialog stays up
        // for the second attempt.
        Account.press(change, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(confirm.getError());
        Account.shot(change, "account-password");

        confirm.setText("newpass1");
        Account.press(change, DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.passwordupdated), Account.toast());
        assertFalse(change.isShowing());
        // Both the server's record and AppConfig.userToken end up holding the new password itself.
        assertEquals("newpass1", server.user("asha@mail.example").get("password"));
        assertEquals("newpass1", AppConfig.userToken);
    }

    @Test
    public void signupNudgeOpensTheCreateAccountForm() throws Exception {
        // There is no signIn here: guestLogin leaves an account without an e-mail, so the header
        // opens the sign-up prompt rather than the password form.
        TestBackend.guestLogin();
        SettingsActivity settings = Account.settings();
        Account.clickHeader(settings, R.id.change_password); // a guest's account has no e-mail
        Account.shot(Account.top(), "account-signup");
        Account.press(Account.alert(), DialogInterface.BUTTON_POSITIVE);
        // The create_acc label on the form's positive button is what shows that the form opened in
        // create-account mode.
        assertEquals(settings.getString(R.string.create_acc),
                UpdateProfileDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
