package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.seltera.category.ContentItem;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.db.AppDatabase;
import app.seltera.news.NewsFragment;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

/** The lock-screen campaigns and the content they pull in, against the stand-in server. */
@RunWith(SelteraRunner.class)
public class CampaignSyncTest {
    private StubServer server;
    private final AnalyticsLogger logger = AnalyticsLogger.getInstance();

    @Before
    public void setUp() throws Exception {
        Net.reset();
        server = TestBackend.start();
        TestBackend.guestLogin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As the push handler starts it: campaigns stored, images saved, the batch flag the tutorial waits for set. */
    @Test
    public void campaignSyncFillsTablesAndMarksBatch() throws Exception {
        new CampaignLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        assertTrue(Net.await(() -> logger.getBoolean("isCampaignBatchRefreshed", false)));
        assertEquals("6", Net.one("SELECT count(*) FROM unlokar_campaign"));
        assertEquals(AppConfig.campaignsPath + "101_DownloadedImage.jpg",
                Net.one("SELECT imageUrl FROM unlokar_campaign WHERE campain_id=101"));
        assertTrue(new java.io.File(AppConfig.campaignsPath + "101_DownloadedImage.jpg").length() > 0);
        assertEquals("sponsor", Net.one("SELECT downloadUrl FROM unlokar_campaign WHERE channelId=10"));
        assertTrue(Net.await(() -> Net.one("SELECT campaign_id FROM Campaign_Info WHERE campaign_channelId=11") != null));
    }

    /** As the news tab asks for its channel: the channel's category URL comes from its campaign, the items go to Campaign_Info. */
    @Test
    public void contentLoaderSavesChannelItems() throws Exception {
        new CampaignLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        Net.await(() -> logger.getBoolean("isCampaignBatchRefreshed", false));
        AppDatabase.getInstance().ensureWritable(null).execSQL("DELETE FROM Campaign_Info");
        logger.loadContent(4, 12, null, null, false);
        assertTrue(Net.await(() -> !"0".equals(Net.one("SELECT count(*) FROM Campaign_Info WHERE campaign_channelId=12"))));
        assertEquals("rss", Net.one("SELECT campaign_from FROM Campaign_Info WHERE campaign_channelId=12"));
        assertTrue(server.requests().toString().contains("getContent?country_code=IN&category_id=1&subcategory_id=12"));
    }

    /** A second screen asks before the first one's reply is in: the late reply is not handed to it, and it gets its own channel's items. */
    @Test
    public void contentLoaderHandsEachLoadItsOwnReply() throws Exception {
        new CampaignLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        Net.await(() -> logger.getBoolean("isCampaignBatchRefreshed", false));
        AppDatabase.getInstance().ensureWritable(null).execSQL("DELETE FROM Campaign_Info");
        final ArrayList<ContentItem> second = new ArrayList<>();
        server.setDelay("subcategory_id=12", 1000);
        server.setDelay("subcategory_id=11", 2500);
        logger.loadContent(4, 12, null, new NewsFragment(), false);
        assertTrue(Net.await(() -> server.requests().toString().contains("subcategory_id=12")));
        logger.loadContent(4, 11, null, new NewsFragment() {
            @Override
            public void onItemsLoaded(ArrayList<ContentItem> items, int channelId) {
                second.addAll(items);
            }
        }, false);
        Net.await(() -> false, 4000);
        assertFalse(second.isEmpty());
        for (ContentItem item : second) assertEquals(item.getTitle(), 11, item.getKind());
    }
}
