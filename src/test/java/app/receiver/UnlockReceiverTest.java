/*
 * Robolectric tests of the lock screen and unlock counting, each starting with a stub backend and
 * a guest login. runJob executes a job the app scheduled through android-job directly, so its
 * effects happen at once. raised sends a broadcast and returns whatever activity it started.
 * clockAt shifts the default time zone so local time reads a chosen hour. tearDown restores the
 * zone and clears the JobManager singleton and UnlockJob.receiver, so state from one test does not
 * carry into the next.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.jobs.UnlockJob;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** The lock screen raised on screen-off and boot outside the do-not-disturb slot, and the unlock count. */
@RunWith(SelteraRunner.class)
public class UnlockReceiverTest {
    private StubServer server;
    private Application app;
    /**
     * Captured at construction because clockAt replaces the JVM-wide default zone. tearDown puts
     * it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TimeZone.setDefault(zone);
        // A device makes one JobManager per process; the host makes a new application per test.
        Field instance = JobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field lets the next test's JobManager bind to that test's new
        // application.
        instance.set(null, null);
        // Drops the run-time receiver the periodic job registered, so a later test starts without
        // it.
        UnlockJob.receiver = null;
    }

    /** Runs the job the app scheduled under this tag, as the platform's job service does. */
    private static void runJob(String tag) {
        // Takes the first request scheduled under the tag. If the app scheduled none, next()
        // throws NoSuchElementException and the test fails.
        JobRequest scheduled = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        // Builds the platform job runner on a Robolectric-created PlatformJobService, for the
        // scheduled job's id.
        JobProxy.Common platform = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("host"), scheduled.getJobId());
        // Executes the pending request for that id right away instead of waiting for the
        // scheduler.
        platform.executeJobRequest(platform.getPendingRequest(true, true), null);
    }

    private Intent raised(String action) {
        app.sendBroadcast(new Intent(action));
        // Lets queued work run so a receiver's startActivity is recorded before the read. A null
        // result means nothing was started.
        Screens.settle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Sets the local clock to this time of day, whatever the real time is. */
    private static void clockAt(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes since UTC midnight, from 0 to 1439.
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // Folds the difference into -720..719 minutes. Adding 1440 keeps the remainder
        // non-negative when the target is earlier than now. Example: target 23:30 is 1410, now is
        // 10:00 UTC, which is 600. Then 810 becomes (810+2160)%1440-720 = -630, and 600-630 wraps
        // to 23:30 local.
        int offset = ((hour * 60 + minute - now) % 1440 + 1440 + 720) % 1440 - 720;
        // The offset is converted from minutes to milliseconds. SimpleTimeZone with this
        // constructor has no daylight saving, so local time is exactly UTC plus the offset.
        TimeZone.setDefault(new java.util.SimpleTimeZone(offset * 60000, "local"));
    }

    @Test
    public void screenOffAndBootRaiseTheLockScreen() {
        runJob("periodic_job_tag"); // registers the run-time receiver for the screen broadcasts
        Intent lock = raised(Intent.ACTION_SCREEN_OFF);
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(1, lock.getIntExtra("lock", 0));
        assertTrue(lock.getBooleanExtra("powerOff", false));
        assertNull("screen on raises nothing", raised(Intent.ACTION_SCREEN_ON));
        assertEquals(LockScreenActivity.class.getName(), raised(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }

    /** A slot from 22:00 to 06:00 runs past midnight: 23:30 and 05:00 are inside it, noon is not. */
    @Test
    public void doNotDisturbSlotAcrossMidnight() {
        AnalyticsLogger prefs = AnalyticsLogger.getInstance();
        // A start hour of 22 is later than the end hour of 6, which is the case where the slot
        // wraps past midnight.
        prefs.saveBoolean("isTimeDND", true);
        prefs.saveInt("fromHour_dnd", 22);
        prefs.saveInt("fromMinute_dnd", 0);
        prefs.saveInt("toHour_dnd", 6);
        prefs.saveInt("toMinute_dnd", 0);
        clockAt(23, 30);
        // The custom screen-off action is sent directly. Inside the slot, no activity is started.
        assertNull(raised("app.seltera.com.Screen_OFF"));
        clockAt(5, 0);
        assertNull(raised(Intent.ACTION_BOOT_COMPLETED));
        clockAt(12, 0);
        // Noon is outside the slot, so the same broadcast now starts the lock screen.
        assertEquals(LockScreenActivity.class.getName(), raised("app.seltera.com.Screen_OFF").getComponent().getClassName());
    }

    @Test
    public void userPresentCountsAnUnlock() {
        // Before the immediate job has run, user-present starts no activity.
        assertNull(raised(Intent.ACTION_USER_PRESENT));
        runJob("immediate_job_tag");
        // The count is read with a default of 0. After one user-present and one run of the
        // immediate job, it must be exactly 1.
        assertEquals(1, AnalyticsLogger.getInstance().getInt("unlockCount", 0));
    }
}
