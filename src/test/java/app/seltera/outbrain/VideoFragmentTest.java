package app.seltera.outbrain;

import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.outbrain.OBSDK.Entities.OBRecommendation;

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
import app.seltera.recommend.RecommendationLoader;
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
        assertTrue(Screens.texts(activity).contains("Bread from a clay oven"));

        TabsFixture.find(videos.getView(), R.id.btnYoutube_player, null).performClick();
        Screens.settle(1000);
        Screens.screenshot(activity, "tabs-videos");
        // the player goes into the bottom box, which shows with the tapped video loaded
        assertTrue(videos.getChildFragmentManager().findFragmentById(R.id.youtube_videolayout) != null);
        assertEquals(View.VISIBLE, videos.getView().findViewById(R.id.video_box).getVisibility());
        assertTrue(Screens.texts(activity).toString(), Screens.texts(activity).contains("clayOven046"));

        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        TabsFixture.find(videos.getView(), R.id.btnYoutube_player, null).performClick();
        Screens.settle(1000);
        Fragment overlay = videos.getChildFragmentManager().findFragmentById(R.id.weblayout);
        assertTrue(String.valueOf(overlay), overlay instanceof YouTubeFragment);
        assertEquals(View.VISIBLE, videos.getView().findViewById(R.id.weblayout).getVisibility());
    }

    /** The box's X closes the player; Play on another row then shows that row's video, and back hides the box. */
    @Test
    public void closeThenPlayAnotherRow() {
        LockScreenActivity activity = TabsFixture.open(3);
        VideoFragment videos = (VideoFragment) TabsFixture.page(activity);
        RecyclerView list = (RecyclerView) videos.getView().findViewById(R.id.recycler_view);
        list.getChildAt(0).findViewById(R.id.btnYoutube_player).performClick();
        Screens.settle(1000);
        assertTrue(Screens.texts(activity).contains("clayOven046"));

        videos.getView().findViewById(R.id.btn_close).performClick();
        Screens.settle(1000);
        assertEquals(0, videos.getChildFragmentManager().getBackStackEntryCount());

        list.getChildAt(1).findViewById(R.id.btnYoutube_player).performClick();
        Screens.settle(1000);
        assertEquals(View.VISIBLE, videos.getView().findViewById(R.id.video_box).getVisibility());
        assertTrue(Screens.texts(activity).toString(), Screens.texts(activity).contains("wallMural45"));

        activity.onBackPressed();
        Screens.settle(1000);
        assertEquals(View.INVISIBLE, videos.getView().findViewById(R.id.video_box).getVisibility());
    }

    /** Row 4, 9, ... is the sponsored slot: left to the video while the recommendation stand-in has none, else the ad, with the video moved down. */
    @Test
    public void sponsoredRowEveryFifthPosition() {
        LockScreenActivity activity = TabsFixture.open(3);
        RecyclerView list = (RecyclerView) TabsFixture.page(activity).getView().findViewById(R.id.recycler_view);
        String fifth = "Street food tour in five minutes"; // the oldest of the five
        assertEquals(fifth, title(TabsFixture.row(list, 4)));
        assertEquals(5, list.getAdapter().getItemCount());

        // what the SDK would have handed over for the first slot
        RecommendationLoader.recommendations = new java.util.ArrayList<OBRecommendation>(java.util.Collections.singletonList(new OBRecommendation()));
        assertTrue(TabsFixture.row(list, 4).findViewById(R.id.ad_content_view) != null);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(fifth, title(TabsFixture.row(list, 5)));
        RecommendationLoader.recommendations = null;
    }

    /** On the lock screen the screen receiver opened (not the app), a recommendation fetched earlier makes no sponsored row. */
    @Test
    public void noSponsoredRowOnTheLockScreenOpenedBySwitchingOn() {
        LockScreenActivity activity = TabsFixture.open(3);
        app.utils.AppConfig.isOfflineMode = false; // as readExtras sets it for lock=1
        RecyclerView list = (RecyclerView) TabsFixture.page(activity).getView().findViewById(R.id.recycler_view);
        RecommendationLoader.recommendations = new java.util.ArrayList<OBRecommendation>(java.util.Collections.singletonList(new OBRecommendation()));
        try {
            assertEquals("Street food tour in five minutes", title(TabsFixture.row(list, 4)));
            assertEquals(5, list.getAdapter().getItemCount());
        } finally {
            RecommendationLoader.recommendations = null;
        }
    }

    private static String title(View row) {
        TextView title = (TextView) row.findViewById(R.id.listitem_name);
        return title == null ? "" : title.getText().toString();
    }
}
