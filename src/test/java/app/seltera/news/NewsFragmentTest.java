package app.seltera.news;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.seltera.webview.WebActivity;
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
public class NewsFragmentTest {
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

    /** The cricket tab shows its cards; a tap opens the story's link in a custom tab. */
    @Test
    public void tapOpensStoryInCustomTab() throws Exception {
        LockScreenActivity activity = TabsFixture.open(4);
        NewsFragment news = (NewsFragment) TabsFixture.page(activity);
        assertTrue(Screens.texts(activity).toString(), Screens.texts(activity).contains("Rain cuts the final day short"));
        Screens.screenshot(activity, "tabs-news");

        TabsFixture.find(news.getView(), R.id.cardlist_item, null).performClick();
        Screens.settle(500);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // No browser on the host: the custom tab falls back to the in-app browser.
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.content-reader.example/story/9003", opened.getStringExtra("url"));
    }
}
