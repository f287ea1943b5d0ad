/*
 * Walks the e-mail and mobile verification flows from the settings profile header for an account
 * signed in on the server. The e-mail badge's dialog makes the server mail a link ending in that
 * address's code. The phone badge's dialog texts a code to the profile's number and, after a wait,
 * asks for it to be typed, refusing a wrong one. Finally the mailed link is opened directly, and a
 * fresh sign-in and settings screen show the address as verified. stop() releases the dialog
 * singletons before stopping the server.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** Job: verify the e-mail and the mobile number from the profile header's badges. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyDialogTest {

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
    public void emailLinkIsSentAndMobileIsVerifiedWithTheTextedCode() throws Exception {
        Account.signIn("asha@mail.example", "secret1");
        SettingsActivity settings = Account.settings();

        Account.clickHeader(settings, R.id.email_verify);
        Account.shot(Account.top(), "account-verify-email");
        Account.press(Account.alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.emailverifiedtoast), Account.toast());
        // The mail must end with the code the server issued for this address, the same text later
        // opened as the link.
        assertTrue(server.mail("asha@mail.example").endsWith("code=" + server.emailCode("asha@mail.example")));

        // "Send code" asks for the number, prefilled from the profile; the code is texted to it.
        Account.clickHeader(settings, R.id.phone_verify);
        android.support.v7.app.AlertDialog verify = Account.alert();
        // NEGATIVE switches this dialog to the number field, so the same dialog object is read
        // afterwards.
        Account.press(verify, DialogInterface.BUTTON_NEGATIVE);
        EditText number = verify.findViewById(R.id.mobile_no);
        assertEquals("9876543210", number.getText().toString());
        Account.shot(verify, "account-verify-mobile");
        Account.press(verify, DialogInterface.BUTTON_POSITIVE);
        // The server reports the code it texted to this number, for typing in later.
        String code = server.smsCode("9876543210");

        // No SMS is read here, so after 20 s the dialog asks for the code to be typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // The dialog is fetched again after the wait, since the code prompt is whatever dialog is
        // now on top.
        verify = Account.alert();
        EditText field = verify.findViewById(R.id.mobile_no);
        field.setText("0000");
        Account.press(verify, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The verification code is not valid", Account.toast());
        field.setText(code);
        Account.press(verify, DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.mobile_update), Account.toast());
        // Verification is recorded both in the app's preferences under "Mobile" and in the
        // server's record.
        assertTrue(AnalyticsLogger.getInstance().getBoolean("Mobile", false));
        assertEquals("true", server.user("asha@mail.example").get("smsVerified"));

        // The mailed link verifies the address; signing in (as on another device) brings the flag to the badge.
        String link = server.mail("asha@mail.example");
        link = link.substring(link.indexOf("://") + 2);
        assertEquals(200, ((HttpURLConnection) new URL(server.baseUrl() + link).openConnection()).getResponseCode());
        // Signing in again brings the server's e-mail flag into the app, so the badge on a new
        // settings screen reports it.
        Account.signIn("asha@mail.example", "secret1");
        Account.clickHeader(Account.settings(), R.id.email_verify);
        assertEquals("Email Id is verified", Account.toast());
    }
}
