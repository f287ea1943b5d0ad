/*
 * Exercises the photo grid page of the lock screen's tabs (page 1) with Robolectric against a
 * local test server, after setUp signs in as a guest and syncs the tab content. The tests cover
 * the grid's contents, a tap that opens the item's pages in a child WebPageFragment, sharing from
 * the card's popup menu through a chooser, and the search and pinned-only filters. Screen checks
 * read Screens.texts, and count counts exact matches in it, so a duplicated row fails too.
 */
package app.seltera.photo.list;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.seltera.category.TabsFixture;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.webview.WebPageFragment;
import app.utils.AnalyticsLogger;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoGridFragmentTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
        TabsFixture.sync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The grid shows the synced wallpapers; a tap opens the item's pages in WebPageFragment, with nothing launched outside. */
    @Test
    public void gridShowsItemsAndTapOpensWebPage() throws Exception {
        LockScreenActivity activity = TabsFixture.open(1);
        List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("Hills at sunrise wallpaper set"));
        assertTrue(texts.contains("Old city streets wallpaper set"));
        // Checked before any tap: showing the cards alone must not start an activity.
        assertNull("binding a card opens nothing", shadowOf(activity).getNextStartedActivity());
        Screens.screenshot(activity, "tabs-photos");

        PhotoGridFragment grid = (PhotoGridFragment) TabsFixture.page(activity);
        TabsFixture.find(grid.getView(), R.id.cardlist_item, null).performClick();
        Screens.settle(1000);
        // The page goes into the grid's child fragment manager under weblayout. "1/3" only appears
        // while that page is open, which the back check below relies on.
        Fragment web = grid.getChildFragmentManager().findFragmentById(R.id.weblayout);
        assertTrue(String.valueOf(web), web instanceof WebPageFragment);
        assertTrue(Screens.texts(activity).contains("1/3"));

        activity.onBackPressed(); // system back closes the page, not the category
        Screens.settle(500);
        assertFalse(Screens.texts(activity).contains("1/3"));
        assertTrue(Screens.texts(activity).contains("Hills at sunrise wallpaper set"));
    }

    /** The card's menu Share offers the item's title and link in the app chooser. */
    @Test
    public void cardMenuSharesTheItem() throws Exception {
        LockScreenActivity activity = TabsFixture.open(1);
        // The menu button is a sibling of the title, so it is found through the title's parent.
        View name = TabsFixture.find(TabsFixture.page(activity).getView(), R.id.listitem_name, "Hills at sunrise");
        ((View) name.getParent()).findViewById(R.id.textViewOptions).performClick();
        // The popup menu is read from the application shadow as the latest popup window, and its
        // content is a ListView of entries.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = (ListView) popup.getContentView();
        // performItemClick needs a row view, so one is built here from the adapter because the
        // popup is not laid out.
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0); // Share
        Screens.settle(300);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a chooser is started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps a send intent in the chooser. Its text is the title, then " View at: ", the
        // item's link, then " via Seltera".
        assertEquals("Hills at sunrise wallpaper set View at: https://www.content-reader.example/gallery/9031 via Seltera",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Search matches title or description whatever the case of the query; pinned-only lists the pinned item. */
    @Test
    public void searchAndPinnedFilter() throws Exception {
        LockScreenActivity activity = TabsFixture.open(1);
        PhotoGridFragment grid = (PhotoGridFragment) TabsFixture.page(activity);
        RecyclerView list = (RecyclerView) grid.getView().findViewById(R.id.recycler_view);

        // filter is called directly on the fragment, without going through the search bar.
        grid.filter("Hills");
        Screens.settle(300);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(activity).contains("Hills at sunrise wallpaper set"));
        // "MARKET" is not in the title, so this match comes through the description, with case
        // ignored.
        grid.filter("old MARKET");
        Screens.settle(300);
        assertEquals(0, count(activity, "Hills at sunrise wallpaper set"));
        assertEquals(1, count(activity, "Old city streets wallpaper set"));

        // Closing a search that matched nothing brings the items back.
        activity.findViewById(R.id.img_search).performClick();
        ((EditText) activity.findViewById(R.id.search_bar)).setText("zebra");
        Screens.settle(300);
        // A query with no match shows the no-content text exactly once.
        assertEquals(1, count(activity, activity.getString(R.string.nocontentfound)));
        // Closing the search with back restores the full list, not the empty result.
        activity.findViewById(R.id.img_back).performClick();
        Screens.settle(500);
        assertEquals(1, count(activity, "Hills at sunrise wallpaper set"));
        Screens.screenshot(activity, "tabs-photos-search-closed");

        // Item 9032 is flagged as pinned; the shared link above shows that 9031 is the Hills item.
        // reloadItems(true) then lists pinned items only.
        AnalyticsLogger.getInstance().updateCampaignOfflineFlag(9032, 1);
        grid.reloadItems(true);
        Screens.settle(300);
        assertEquals(1, count(activity, "Old city streets wallpaper set"));
        assertFalse(Screens.texts(activity).contains("Hills at sunrise wallpaper set"));
    }

    private static int count(LockScreenActivity activity, String text) {
        int n = 0;
        for (String t : Screens.texts(activity)) if (t.equals(text)) n++;
        return n;
    }
}
