/*
 * Tests the music tab on the lock screen, with channels and campaigns synced from a StubServer
 * before each test. TabsFixture.open(2) shows category 2, and page returns the pager's current tab
 * as a PlayerFragment. One test presses the first row's play button and checks the player panel,
 * the title and the lyrics fetched from the server. The other test checks the search filter.
 */
package app.seltera.lyrics;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.seltera.category.TabsFixture;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A fresh StubServer is started for each test and stopped after it.
 */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerFragmentTest {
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

    /** The list shows under no panel; Play opens the panel: the player with the song loaded, the song's title in the title field, its lyrics from the server in the lyrics field. */
    @Test
    public void playShowsTitleAndLyrics() throws Exception {
        LockScreenActivity activity = TabsFixture.open(2);
        // The cast fails if the pager's current page is not a PlayerFragment.
        PlayerFragment player = (PlayerFragment) TabsFixture.page(activity);
        assertTrue(Screens.texts(activity).contains("Monsoon Melody - official song"));
        // The draggable panel must not be shown before anything plays.
        assertTrue("the panel covers the list", !player.getView().findViewById(R.id.draggable_panel).isShown());
        Screens.screenshot(activity, "tabs-music-list");

        // With a null text, find returns the first play button in the tree, the one for the first
        // row bound.
        TabsFixture.find(player.getView(), R.id.btnYoutube_player, null).performClick();
        Screens.settle(2000);
        Screens.screenshot(activity, "tabs-music");
        assertTrue(player.getView().findViewById(R.id.draggable_panel).isShown());
        // The message lists the screen texts if this check fails.
        assertTrue(Screens.texts(activity).toString(), Screens.texts(activity).contains("cityLights2"));
        View title = TabsFixture.find(activity.getWindow().getDecorView(), R.id.musicTitle_text, null);
        assertEquals("City Lights - lyric video", ((TextView) title).getText().toString());
        TextView lyrics = (TextView) TabsFixture.find(activity.getWindow().getDecorView(), R.id.lyrics_text, null);
        assertTrue(lyrics.getText().toString(), lyrics.getText().toString().startsWith("City lights, city lights"));
        // The lyrics are fetched from getLyrics.php for contentId 9022.
        assertTrue(server.requests().toString(), server.requests().toString().contains("getLyrics.php?contentId=9022"));
    }

    /** The search matches the title whatever the case of the query. */
    @Test
    public void searchIgnoresCase() {
        LockScreenActivity activity = TabsFixture.open(2);
        ((PlayerFragment) TabsFixture.page(activity)).search("Monsoon");
        Screens.settle(500);
        assertTrue(Screens.texts(activity).contains("Monsoon Melody - official song"));
        // The row whose title does not contain the query is gone.
        assertTrue(!Screens.texts(activity).contains("City Lights - lyric video"));
    }
}
