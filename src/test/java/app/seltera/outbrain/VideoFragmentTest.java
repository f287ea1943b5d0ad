package app.seltera.outbrain;

import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFragmentTest {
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

    /** Unlocked, Play puts the player in the bottom box; locked, in the YouTubeFragment overlay. */
    @Test
    public void playInBoxOrOverlay() throws Exception {
        LockScreenActivity activity = TabsFixture.open(3);
        VideoFragment videos = (VideoFragment) TabsFixture.page(activity);
        assertTrue(Screens.texts(activity).contains("How a kite is made by hand"));

        TabsFixture.find(videos.getView(), R.id.btnYoutube_player, null).performClick();
        Screens.settle(1000);
        Screens.screenshot(activity, "tabs-videos");
        // the player goes into the bottom box (the stand-in then reports no YouTube service)
        assertTrue(videos.getChildFragmentManager().findFragmentById(R.id.youtube_videolayout) != null);

        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        TabsFixture.find(videos.getView(), R.id.btnYoutube_player, null).performClick();
        Screens.settle(1000);
        Fragment overlay = videos.getChildFragmentManager().findFragmentById(R.id.weblayout);
        assertTrue(String.valueOf(overlay), overlay instanceof YouTubeFragment);
        assertEquals(View.VISIBLE, videos.getView().findViewById(R.id.weblayout).getVisibility());
    }
}
