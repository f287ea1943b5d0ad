/*
 * Installs a fake package in Robolectric's package manager and hands the added broadcast directly
 * to the one matching manifest receiver. It then polls installed_apps until the row appears with
 * its category, and checks the stub server received the Play Store details request. The removed
 * broadcast is then expected to delete the row, again waiting with bounded polling.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.db.AppDatabase;
import server.StubServer;

/** Job 5: the system's package broadcasts reach UnlockReceiver, which rescans that package into installed_apps. */
@RunWith(SelteraRunner.class)
public class PackageRescanTest {
    /**
     * Each test instance starts its own stub backend. tearDown stops it so it does not outlive the
     * test.
     */
    private final StubServer server = TestBackend.start();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addedPackageIsStoredWithItsStoreCategoryAndRemovedPackageIsDropped() {
        TestBackend.guestLogin();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        info.applicationInfo.nonLocalizedLabel = "WhatsApp Messenger";
        // nonLocalizedLabel is the label the package manager reports, which is what appName is
        // compared against.
        shadowOf(app.getPackageManager()).installPackage(info);

        deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.whatsapp")));
        // Waits at most 50 rounds of Screens.settle(100), stopping as soon as the row exists. The
        // row may not be there right after onReceive returns.
        for (int i = 0; i < 50 && row() == null; i++) Screens.settle(100);
        // The PackageInfo carries no category, so COMMUNICATION has to come from the stub store
        // page fetched for this package.
        assertEquals("WhatsApp Messenger|COMMUNICATION", row());
        // The server's full request list is the failure message, so a miss shows what was fetched
        // instead.
        assertTrue(server.requests().toString(), server.requests().contains("GET /play.google.com/store/apps/details?id=com.whatsapp&hl=en"));

        deliver(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.whatsapp")));
        // Same bounded wait, this time for the row to disappear.
        for (int i = 0; i < 50 && row() != null; i++) Screens.settle(100);
        assertNull(row());
    }

    /**
     * To the receivers the manifest declares for the action, as the system delivers it. (Robolectric registers manifest
     * receivers without their data scheme, so its sendBroadcast would drop a package: intent.)
     */
    private static void deliver(Application app, Intent intent) {
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // Exactly one manifest receiver must match, or the test fails instead of delivering to an
        // arbitrary one.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, intent);
    }

    private static String row() {
        try (Cursor c = AppDatabase.getInstance().ensureReadable(null)
                .rawQuery("SELECT appName, appCategory FROM installed_apps WHERE appId = ?", new String[] {"com.whatsapp"})) {
            // moveToFirst is false when no row exists for the package. That case reports null, the
            // same as a missing table.
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
        } catch (android.database.sqlite.SQLiteException e) {
            return null; // no table before the first scan
        }
    }
}
