/*
 * Tests the channel picker reached from the settings screen, against a StubServer started fresh
 * for each test. setUp logs in as a guest, opens settings, taps its fourth row, builds the
 * activity that row started and pulls to refresh, so every test begins with the channel tiles
 * loaded. The first test picks Music and sends the choice to the server. The second taps Videos
 * twice and checks that the choice is undone.
 */
package app.seltera.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import app.seltera.channels.adapter.ChannelListFragment;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.settings.SettingsActivityTest;
import app.utils.AppConfig;
import server.StubServer;

/** The channel picker from the settings channels row, against the stand-in server. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewChannelsActivityTest {
    private StubServer server;
    private NewChannelsActivity channels;

    @Before
    public void setUp() {
        // Set before the picker opens, so the channel icons can be written to storage during the
        // refresh below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the device's storage, for the icons
        server = TestBackend.start();
        TestBackend.guestLogin();
        Activity settings = SettingsActivityTest.openSettings();
        // Row index 3 is the channels row; follow returns null if the click started nothing, and
        // the cast fails if the started activity is of another class.
        SettingsActivityTest.click(settings, 3);
        channels = (NewChannelsActivity) Screens.follow(settings);
        // ChannelListFragment.instance is a static field, so it is set only once the picker's list
        // fragment exists, which is after follow has built the activity.
        ChannelListFragment.instance.onRefresh();   // pull to refresh fetches the channels
        // Gives the refresh's network replies and icon saves time to reach the main looper before
        // any test reads the tiles.
        Screens.settle(2500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The tile (grid_parent) showing this channel name. */
    private static View tile(View view, String name) {
        // Matches on the item_text id and the exact full name ("Music" does not match "Music
        // Videos"), then returns the text's parent as the tile; the search is depth-first, so the
        // first match wins.
        if (view.getId() == R.id.item_text && name.equals(((TextView) view).getText().toString()))
            return (View) view.getParent();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tile(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Searches from the decor view on each call, so a lookup after a click finds the tile as it is
     * now drawn.
     */
    private View tile(String name) {
        return tile(channels.getWindow().getDecorView(), name);
    }

    @Test
    public void pickedChannelReachesTheServer() throws Exception {
        assertTrue(Screens.texts(channels).containsAll(Arrays.asList("Photos", "Wallpapers", "Music", "Videos")));
        // icon_2.png shows that the refresh saved at least one icon to AppConfig.channelsPath.
        assertTrue(new File(AppConfig.channelsPath + "icon_2.png").exists());
        View update = channels.findViewById(R.id.btn_update_channels);
        // Nothing is picked yet, so the update button stays disabled.
        assertFalse(update.isEnabled());

        tile("Music").performClick();
        assertEquals(View.GONE, tile("Music").findViewById(R.id.fade_layer).getVisibility());
        assertTrue(update.isEnabled());
        Screens.screenshot(channels, "channels-picker");

        update.performClick();
        Screens.settle(2000);
        // The server keeps users by locale name; after picking Music alone, the user's hobbies
        // value is the string "2".
        assertEquals("2", server.user(AppConfig.localeName).get("hobbies"));
        assertTrue(channels.isFinishing());
    }

    @Test
    public void tappingAgainUnsubscribes() {
        tile("Videos").performClick();
        // One tap puts id 6 both in subscribedIds and in group 3 of channelGroups; the second tap
        // empties both lists and brings back the fade layer.
        assertEquals(Arrays.asList(6), channels.subscribedIds);
        assertEquals(Arrays.asList(6), channels.channelGroups.get(3));
        tile("Videos").performClick();
        assertTrue(channels.subscribedIds.isEmpty());
        assertTrue(channels.channelGroups.get(3).isEmpty());
        assertEquals(View.VISIBLE, tile("Videos").findViewById(R.id.fade_layer).getVisibility());
    }
}
