/*
 * Runs account tasks against a fresh StubServer for each test, after Net.reset clears the app's
 * static singletons and settings. Each test signs in as a guest through TestBackend. It then
 * either checks the login's failure path, or starts an AuthTask and polls with Net.await until the
 * background reply changes app state. Results are read from AppConfig, the server's user records
 * and the app database through Net.one.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

/** Sign-in against the stand-in server: the guest login's error answer, the token call and the referral status. */
@RunWith(SelteraRunner.class)
public class AccountTasksTest {
    private StubServer server;
    private final AnalyticsLogger logger = AnalyticsLogger.getInstance();

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts and the guest logs in, because running it later would wipe
        // the account that the login stores.
        Net.reset();
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void outdatedVersionShowsServerMessageAndKeepsUpdateGate() throws Exception {
        // With these server versions, the guest login is expected to fail with the server's update
        // message.
        server.setVersions(9, 5);
        TestBackend.guestLogin();
        assertFalse(logger.isUserLoggedIn());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please update the app"));
        // The failed login leaves the update-required flag set.
        assertTrue(logger.isUpdateRequired(false));
    }

    @Test
    public void accessTokenCallReplacesToken() throws Exception {
        TestBackend.guestLogin();
        // Captured before the call, because the task is expected to replace this value;
        // server.user and the auth column are then checked against the new value.
        final String first = AppConfig.localeName;
        new AuthTask(2).execute("auth");
        // Polls for up to Net.await's default of 10000 ms until the value differs from the
        // captured one.
        assertTrue(Net.await(() -> !first.equals(AppConfig.localeName)));
        // The new value must be a user the server knows, not just any changed string.
        assertNotNull(server.user(AppConfig.localeName));
        assertEquals(AppConfig.localeName, Net.one("SELECT auth FROM unlokar_user"));
    }

    @Test
    public void referralStatusIsSavedWithToken() throws Exception {
        TestBackend.guestLogin();
        new AuthTask(2).execute("referral");
        // Net.one gives null while the table or row is missing, so this simply waits until the
        // task has written lastUpdated; only then is the bonus row read.
        assertTrue(Net.await(() -> Net.one("SELECT referralStatus FROM referral_data WHERE referralName='lastUpdated'") != null));
        assertEquals("0", Net.one("SELECT referralStatus FROM referral_data WHERE referralName='myReferalBonus'"));
    }
}
