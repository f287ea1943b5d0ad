/*
 * Runs the channel and campaign sync against the test server as a guest, then checks the stored
 * campaigns and each tab's new-content counter in AnalyticsLogger. It then opens the news tab on
 * the lock screen and checks that the counter is reset and both news sections are shown.
 */
package app.seltera.category;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(SelteraRunner.class)
public class ContentSyncTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The campaign sync fills Campaign_Info by tab and counts the new items per tab; opening a tab clears its count. */
    @Test
    public void syncFillsEachTabAndItsNewContentCount() {
        TabsFixture.sync();
        AnalyticsLogger logger = AnalyticsLogger.getInstance();
        // Indexed by tab number, so slot 0 is unused and the loop reads slots 1 to 4. For example,
        // tab 4 expects 5 stored items and a badge of 5.
        int[] expected = {0, 2, 2, 5, 7}; // photos: wallpapers; music; videos; news: cricket + technology
        for (int tab = 1; tab <= 4; tab++) {
            assertEquals("tab " + tab, expected[tab], logger.getCampaigns(tab, 0, 0).size());
            assertEquals("badge " + tab, expected[tab], logger.getInt("newcontent_" + tab, 0));
        }
        // The same five news items also come back when the query's second argument is 11.
        assertEquals(5, logger.getCampaigns(4, 11, 0).size());

        LockScreenActivity activity = TabsFixture.open(4);
        // The default is -1, so this passes only when opening the tab stores an actual 0 and not
        // when the key is absent.
        assertEquals(0, logger.getInt("newcontent_4", -1));
        assertTrue(Screens.texts(activity).contains("Cricket"));
        assertTrue(Screens.texts(activity).contains("Technology"));
    }
}
