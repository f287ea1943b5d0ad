/*
 * Follows the first-launch path of AppLaunchActivity and the tutorial against the backend. Every
 * test starts the server; most grant storage first so no permission prompt appears. Each test
 * builds an activity, lets async work settle, and checks stored state through the AnalyticsLogger
 * singleton and AppDatabase. It reads where the app went next from the shadow's started-activity
 * queue. The tests cover guest sign-in through the country picker, a refused storage permission, a
 * returning user with a restored screen size, and the tutorial waiting for the campaign batch.
 */
package app.seltera.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

/** The launch: permission gate, guest sign-in, the country picker, the tutorial's wait, the lock screen. */
@RunWith(SelteraRunner.class)
public class LaunchTest {

    private StubServer server;
    /**
     * The same singleton the app writes to, so reads here see what the activities stored.
     */
    private final AnalyticsLogger logger = AnalyticsLogger.getInstance();

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Granted before the activity is built, so no permission request is issued; the
     * denied-permission test leaves it out and gets one.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Takes the next queued start from that activity. It gives null when nothing was started and
     * throws if the intent has no explicit component.
     */
    private static String nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void guestSignInStoresTheUserAndGoesThroughThePickerToTheTutorial() {
        grantStorage();
        Activity launch = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        // The sign-in goes over the network on a background thread; four seconds of settling lets
        // it finish before the checks.
        Screens.settle(4000);

        assertTrue(logger.isUserLoggedIn());
        // The server looks the user up by the stored token, so null means the token was never
        // issued by this server.
        Map<String, Object> user = server.user(logger.getString("Auth", null));
        assertNotNull("the stored token is one the server issued", user);
        Cursor row = AppDatabase.getInstance().ensureReadable(null).rawQuery("SELECT referralCode FROM unlokar_user", null);
        assertTrue(row.moveToFirst());
        assertEquals(user.get("referralCode"), row.getString(0));
        row.close();
        // The launch stops at the country picker until its dialog is confirmed; only then is the
        // tutorial started.
        assertTrue("the country picker waits for the user", Screens.confirmDialog());
        Screens.settle(500);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(TutorialsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRAS_ENDLESS_MODE", false));
    }

    @Test
    public void aDeniedStoragePermissionIsRememberedAndTheLaunchGoesOn() {
        AppLaunchActivity launch = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        // Without grantStorage, creating the activity asks for the storage permission, and the
        // request is captured here.
        ShadowActivity.PermissionsRequest request = shadowOf(launch).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The refusal is delivered by hand, just as the system would report it.
        launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Screens.settle(4000);

        assertTrue(logger.getBoolean("write_ex", false));
        assertTrue(logger.isUserLoggedIn());
    }

    @Test
    public void aSignedInUserGoesStraightToTheLockScreenWithTheSavedScreenSize() {
        grantStorage();
        // Stores a signed-in user and the saved screen size before the launch activity runs.
        TestBackend.guestLogin();
        int width = AppConfig.screenWidth, height = AppConfig.screenHeight;
        // Zeroing the static sizes and running Application.onCreate again acts like a new process,
        // so the sizes checked below can only come back from storage.
        AppConfig.screenWidth = AppConfig.screenHeight = 0; // a new process
        RuntimeEnvironment.getApplication().onCreate();
        Activity launch = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        // Screens.follow chases the chain of started activities to the last one.
        assertTrue(Screens.follow(launch) instanceof LockScreenActivity);
        assertEquals(width, AppConfig.screenWidth);
        assertEquals(height, AppConfig.screenHeight);
    }

    @Test
    public void theTutorialWaitsForTheCampaignBatchThenOpensTheLockScreen() {
        grantStorage();
        TestBackend.guestLogin();
        // A fresh install: no campaign image saved yet (the storage path is fixed for the process).
        File[] saved = new File(AppConfig.campaignsPath).listFiles();
        // listFiles returns null when the folder does not exist yet, so the null check ends the
        // loop instead of failing.
        for (int i = 0; saved != null && i < saved.length; i++)
            saved[i].delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialsActivity.class)
                .putExtra("EXTRAS_ENDLESS_MODE", true);
        Activity tutorial = Robolectric.buildActivity(TutorialsActivity.class, intent).setup().get();
        View goOn = tutorial.findViewById(R.id.btnSignIn);
        View done = tutorial.findViewById(R.id.img_done);
        assertFalse(goOn.isEnabled());
        assertFalse("the done tick waits too", done.isShown());

        // Polls for up to 300 settles of 100 ms; the assertion after the loop turns a timeout into
        // a named failure.
        for (int i = 0; i < 300 && !logger.getBoolean("isCampaignBatchRefreshed", false); i++)
            Screens.settle(100);
        assertTrue("the campaign sync marks the batch refreshed", logger.getBoolean("isCampaignBatchRefreshed", false));
        // The button may be enabled a little after the flag is set, so it gets its own loop of up
        // to 100 settles.
        for (int i = 0; i < 100 && !goOn.isEnabled(); i++)
            Screens.settle(100);
        assertTrue(goOn.isEnabled());
        assertTrue(done.isShown());
        goOn.performClick();
        // Only after the batch arrives does continuing open the lock screen.
        assertEquals(LockScreenActivity.class.getName(), nextScreen(tutorial));
    }
}
