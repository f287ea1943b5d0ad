/*
 * Checks the news tab (category 4) after the channel and campaign sync has filled it from the test
 * server. It checks the card layout, that a tap opens the story in the in-app browser, and the
 * card menu's share and pin entries. It also checks that a recommendation left in the static
 * RecommendationLoader list adds no ad row when offline mode is off. The menu helper opens a
 * card's popup and taps an entry by index.
 */
package app.seltera.news;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.outbrain.OBSDK.Entities.OBRecommendation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.seltera.webview.WebActivity;
import app.seltera.category.TabsFixture;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.recommend.RecommendationLoader;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFragmentTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
        // Syncs before every test, so tab 4 has stories to show.
        TabsFixture.sync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The cricket tab shows its cards; a tap opens the story's link in a custom tab. */
    @Test
    public void tapOpensStoryInCustomTab() throws Exception {
        LockScreenActivity activity = TabsFixture.open(4);
        NewsFragment news = (NewsFragment) TabsFixture.page(activity);
        assertTrue(Screens.texts(activity).toString(), Screens.texts(activity).contains("Rain cuts the final day short"));
        TextView first = (TextView) TabsFixture.find(news.getView(), R.id.listitem_name, "Rain cuts");
        // A title of fewer than three lines shows it was measured at the configured 360dp width.
        assertTrue("the first story's title is laid out", first.getLineCount() < 3);
        Screens.screenshot(activity, "tabs-news");

        // find returns the first card in view order, which is the first story.
        TabsFixture.find(news.getView(), R.id.cardlist_item, null).performClick();
        Screens.settle(500);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // No browser on the host: the custom tab falls back to the in-app browser.
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        // The story link is passed to WebActivity in the url extra.
        assertEquals("https://www.content-reader.example/story/9003", opened.getStringExtra("url"));
    }

    /** The card's menu shares the story's link with a snapshot of the card as the image, and pins the story. */
    @Test
    public void cardMenuSharesSnapshotAndPins() throws Exception {
        // Storage is mounted so the card snapshot can be written to a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LockScreenActivity activity = TabsFixture.open(4);
        View card = TabsFixture.find(TabsFixture.page(activity).getView(), R.id.cardlist_item, null);

        menu(card, 0); // Share
        // The started activity wraps the share intent in EXTRA_INTENT, so the share is read from
        // that extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.content-reader.example/story/"));
        File snapshot = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The saved image is as wide as the card on screen.
        assertEquals(card.getWidth(), BitmapFactory.decodeFile(snapshot.getPath()).getWidth());

        menu(card, 1); // Pin it
        // The third argument of 1 asks for pinned items, and exactly the one story is pinned.
        assertEquals(1, AnalyticsLogger.getInstance().getCampaigns(4, 0, 1).size());
    }

    /** On the lock screen the screen receiver opened (not the app), a recommendation fetched earlier makes no ad slot: row 4 stays a story. */
    @Test
    public void noAdSlotOnTheLockScreenOpenedBySwitchingOn() {
        LockScreenActivity activity = TabsFixture.open(4);
        AppConfig.isOfflineMode = false; // as readExtras sets it for lock=1
        RecyclerView list = (RecyclerView) TabsFixture.page(activity).getView().findViewById(R.id.recycler_view);
        // The count is taken before any recommendation exists, as the baseline for the assertion
        // below.
        int count = list.getAdapter().getItemCount();
        RecommendationLoader.recommendations = new ArrayList<OBRecommendation>(Collections.singletonList(new OBRecommendation()));
        try {
            View row = TabsFixture.row(list, 4);
            // With offline mode off, the recommendation neither adds a row nor turns row 4 into an
            // ad.
            assertEquals(count, list.getAdapter().getItemCount());
            assertNotNull(TabsFixture.find(row, R.id.listitem_name, null));
        } finally {
            // The static list is cleared even if an assertion fails, so it cannot leak into other
            // tests.
            RecommendationLoader.recommendations = null;
        }
    }

    /** Opens the card's item menu and taps entry INDEX of the popup. */
    private static void menu(View card, int index) {
        card.findViewById(R.id.textViewOptions).performClick();
        // The popup's content view is a ListView of the menu entries.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = (ListView) popup.getContentView();
        // The entry's view is built from the adapter, and its index is passed as both position and
        // id.
        entries.performItemClick(entries.getAdapter().getView(index, null, entries), index, index);
        Screens.settle(300);
    }
}
