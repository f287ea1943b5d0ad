/*
 * Runs the master-data tasks against a stub backend and checks what they store or send: ad and
 * sponsor flags go to AnalyticsLogger and AppConfig, the country, channel and category lists go to
 * database tables, and the launch tracker sends a request. Each test calls Net.reset() and then
 * starts a fresh StubServer, which is stopped afterwards. The tasks run on the AsyncTask thread
 * pool, so each test waits on a result with Net.await before checking it.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

/** The master data the launch and the push handler fetch: ad flags, countries, channels, content categories, tracking. */
@RunWith(SelteraRunner.class)
public class MasterDataTasksTest {
    private StubServer server;
    private final AnalyticsLogger logger = AnalyticsLogger.getInstance();

    @Before
    public void setUp() throws Exception {
        Net.reset();
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adFlagsTurnAdsAndSponsorOn() throws Exception {
        // Both flags are forced false first, so the true values asserted below can only come from
        // the task.
        AppConfig.showAds = false;
        logger.saveBoolean("ads", false);
        new AdFlagTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The task finishes on a pool thread, so the condition is polled; the assert fails if it
        // never turns true within Net.await.
        assertTrue(Net.await(() -> logger.getBoolean("ads", false)));
        assertTrue(AppConfig.showAds);
        // The true argument selects the sponsor variant, which shows up as a
        // showSponsorAdFlagStatus request and the sponsor_active flag.
        new AdFlagTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Net.await(() -> logger.getBoolean("sponsor_active", false)));
        assertTrue(server.requests().toString().contains("showSponsorAdFlagStatus"));
    }

    @Test
    public void countryListIsStoredWithCurrentCountryName() throws Exception {
        // The seeded code is what the task turns into a name: for GB it stores "United Kingdom" as
        // geoCountry, next to the five country rows.
        logger.saveString("geoCountryCode", "GB");
        new CountryListTask(AppConfig.appContext, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Net.await(() -> "United Kingdom".equals(logger.getString("geoCountry", null))));
        assertEquals("5", Net.one("SELECT count(*) FROM seltera_countries"));
        assertEquals("Asia", Net.one("SELECT region FROM seltera_countries WHERE country_code='IN'"));
    }

    /** As the launch starts it: the channel list, then the content categories it fetches next. */
    @Test
    public void channelsAndContentCategoriesAreStored() throws Exception {
        new SubCategoryTask(AppConfig.appContext, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The category table is filled after the channels, so once it has a row the channel rows
        // checked next are in place.
        assertTrue(Net.await(() -> Net.one("SELECT channelName FROM seltera_cCategory") != null));
        assertEquals("Music", Net.one("SELECT channelName_en FROM funlocker_channels WHERE channelId=2"));
        // In the backend's data, channel 11 sits under channel 4.
        assertEquals("4", Net.one("SELECT parentId FROM funlocker_channels WHERE channelId=11"));
    }

    @Test
    public void launchTrackerSendsReferrer() throws Exception {
        // The referrer arrives URL-encoded in data, so = becomes %3D, and the space in the
        // activity becomes +.
        new TrackerTask(1).execute("utm_source=friend");
        assertTrue(Net.await(() -> server.requests().toString().contains("/tracker/appLaunch?imei=" + AppConfig.deviceId
                + "&data=utm_source%3Dfriend&deviceId=a1b2c3d4e5f60708&activity=App+Launch")));
    }
}
