package app.tasks;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;

import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

/** Swipes earn uCoins; the rewards screen and the push handler fetch the account's earnings and the cash-out data. */
@RunWith(SelteraRunner.class)
public class RewardsTasksTest {
    private StubServer server;
    private final AnalyticsLogger logger = AnalyticsLogger.getInstance();

    @Before
    public void setUp() throws Exception {
        Net.reset();
        server = TestBackend.start();
        TestBackend.guestLogin();
        new CampaignLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        // The result is not asserted; every test here starts after the campaign batch is stored.
        Net.await(() -> logger.getBoolean("isCampaignBatchRefreshed", false));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int balance() {
        // The balance is read from the stub server's user record, so it shows what the server
        // credited, not what the app stored.
        return ((Number) server.user(AppConfig.localeName).get("virtualPointsBalance")).intValue();
    }

    /** A right swipe is credited; the rewards screen's tasks then store the balance, the last payout, the options and the ad networks. */
    @Test
    public void swipeEarnsAndRewardsTasksLoadAccount() throws Exception {
        // One right swipe moves the server balance from 0 to 1.
        logger.runSyncTasks("right", 0);
        assertTrue(Net.await(() -> balance() == 1));
        // Built but not created: the activity only hands the tasks a screen, and its lifecycle
        // never runs.
        RedeemCoinsActivity screen = Robolectric.buildActivity(RedeemCoinsActivity.class).get();
        new EarningsTask(screen).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new PayoutHistoryTask(screen).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new PartnerOptionLoader(screen, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new AdNetworksTask(screen, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The stored balance must match the server's 1.
        assertTrue(Net.await(() -> "1".equals(Net.one("SELECT points_balance FROM unlokar_user_erning"))));
        // "N/A" while the account has no payout yet.
        assertTrue(Net.await(() -> "N/A".equals(logger.getString("lsttxn_status", null))));
        assertTrue(Net.await(() -> Net.one("SELECT partnerId FROM unlokar_poptions") != null));
        assertTrue(Net.await(() -> Net.one("SELECT networkName FROM seltera_adnetworks") != null));
    }

    /** A swipe whose report times out is kept offline for the next flush. */
    @Test
    public void timedOutSwipeIsKeptOffline() throws Exception {
        // A 22 s delay on the earning call makes the swipe report time out.
        server.setDelay("/service/rest/earning", 22000);
        logger.runSyncTasks("right", 0);
        // The 30 s wait is longer than the 22 s delay.
        assertTrue(Net.await(() -> Net.one("SELECT campain_id FROM unlokar_master WHERE click_type='right'") != null, 30000));
    }

    /** As the push handler starts it: partner logos listed, saved and their stamp kept for the next request. */
    @Test
    public void partnerImagesAreStored() throws Exception {
        new PartnerImageLoader(AppConfig.appContext, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The string "null" is excluded as well as null, so the wait ends only when a real country
        // is set.
        assertTrue(Net.await(() -> AppConfig.selectedCountry != null && !"null".equals(AppConfig.selectedCountry)));
        String path = Net.one("SELECT filePath FROM unlokar_cashoutpartners");
        // Awaited, because the logo file may still be written after its row appears.
        assertTrue(Net.await(() -> new File(path).length() > 0));
    }
}
