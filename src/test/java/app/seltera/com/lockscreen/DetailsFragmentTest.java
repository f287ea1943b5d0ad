/*
 * Tests the category screen on the lock screen against a StubServer that has been synced with
 * channels and campaigns before each test. openCategory builds LockScreenActivity as the app opens
 * it and taps a category tile. The first test drives the rate prompt by rewriting rate_counter
 * before each reopen. The second walks through the News category's tabs, live search, refresh,
 * pinned filter, share menu and back button in one session. Each of these steps relies on the
 * state the step before it left.
 */
package app.seltera.com.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.seltera.category.ContentCache;
import app.seltera.category.TabsFixture;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** The category shell on the lock screen: tabs, search, refresh, pin, share, back, and the rate prompt's schedule. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsFragmentTest {
    private StubServer server;
    private LockScreenActivity activity;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
        // Without the sync the category tiles would have no channels or stories to show.
        TabsFixture.sync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The lock screen as the launcher opens it, with a category's tile tapped. */
    private void openCategory(int category) {
        // Unlike TabsFixture.open, this passes appLaunch and taps the tile rather than calling
        // showCategory; the rate test relies on this path counting the launch.
        activity = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent().putExtra("isFromlock", 1).putExtra("appLaunch", true)).setup().get();
        tile(category);
    }

    private void tile(int category) {
        ((ViewGroup) activity.findViewById(R.id.lock_categories)).getChildAt(category).performClick();
        Screens.settle(1500);
    }

    /** Whether the rate prompt shows when a category opens in this launch (dismissing it). */
    private boolean promptAt(int launch) {
        // Overwrites the launch count and then reopens News (tile 4) by going back and tapping it
        // again. For example, promptAt(10) stores 10 and expects the prompt after the reopen.
        AnalyticsLogger.getInstance().saveInt("rate_counter", launch);
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.img_back);
        tile(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the prompt comes a second later
        Dialog prompt = ShadowDialog.getLatestDialog();
        // A dialog left over from an earlier call does not count, and neither does one that is no
        // longer showing.
        if (prompt == before || prompt == null || !prompt.isShowing())
            return false;
        assertTrue(prompt.findViewById(R.id.ratingBar).isShown());
        // Dismissed so that the next call starts with no prompt showing.
        prompt.dismiss();
        return true;
    }

    /** The prompt from the tenth launch on, once; again early in the 20s and in the 30s, and every 50th launch. */
    @Test
    public void ratePromptSchedule() {
        openCategory(4);
        AnalyticsLogger prefs = AnalyticsLogger.getInstance();
        // Opening the category once raises the counter from 0 to 1.
        assertEquals("the launch is counted", 1, prefs.getInt("rate_counter", 0));
        assertFalse(promptAt(9));
        assertTrue(promptAt(10));
        assertFalse(promptAt(11));
        assertTrue(promptAt(23));
        assertFalse(promptAt(24));
        assertFalse(promptAt(36));
        assertTrue(promptAt(50));
        // Once ratingDone is true, launch 100 shows no prompt, even though it is a multiple of 50.
        prefs.saveBoolean("ratingDone", true);
        assertFalse(promptAt(100));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Screens.settle(500);
    }

    private void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) with the same timestamp, sent through the view's touch
        // dispatch rather than performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Screens.settle(500);
    }

    private Intent shared(int button) {
        // Reads the next started activity, which also consumes it, so each share button must be
        // checked right after its own click.
        click(button);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newsTabsSearchRefreshPinShareAndBack() throws Exception {
        // Registers the two packages with the shadow package manager; Twitter is not registered,
        // so it counts as not installed.
        for (String app : new String[]{"com.whatsapp", "com.google.android.gm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        openCategory(4);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // There is one tab for each cached subcategory of category 4.
        assertEquals(ContentCache.subCategoriesByCategory.get(4).size(), tabs.getTabCount());
        assertEquals("Cricket", tabs.getTabAt(0).getText().toString());
        assertEquals("Technology", tabs.getTabAt(1).getText().toString());
        assertEquals("News", ((TextView) activity.findViewById(R.id.channel_name)).getText().toString());
        Screens.screenshot(activity, "lock-details-news");

        // Live search: each letter typed filters the tab; back closes the search and brings all back.
        click(R.id.img_search);
        assertTrue(activity.findViewById(R.id.actionbar_search).isShown());
        ((EditText) activity.findViewById(R.id.search_bar)).setText("Rain");
        Screens.settle(500);
        List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("Rain cuts the final day short") && !texts.contains("Young spinner named in the Test squad"));
        Screens.screenshot(activity, "lock-details-search");
        click(R.id.img_back);
        assertFalse(activity.findViewById(R.id.actionbar_search).isShown());
        assertTrue(Screens.texts(activity).contains("Young spinner named in the Test squad"));

        // Only the requests made after this point are checked, so the subcategory_id=11 match has
        // to come from the refresh.
        int before = server.requests().size();
        click(R.id.img_refresh);
        Screens.settle(1000);
        assertTrue(server.requests().subList(before, server.requests().size()).toString().contains("subcategory_id=11"));

        touch(activity.findViewById(R.id.toggle_pin)); // the tab's pinned stories only
        texts = Screens.texts(activity);
        assertTrue(texts.contains(activity.getString(R.string.nopinnedfound)) && !texts.contains("Rain cuts the final day short"));

        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menu_share);
        // Of the menu's children, only the one with no id that is a FloatingActionButton is
        // clicked.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i).getId() == View.NO_ID && menu.getChildAt(i) instanceof FloatingActionButton)
                menu.getChildAt(i).performClick(); // the menu's own button opens it
        Screens.settle(1000);
        // A direct share shows only for an installed app: WhatsApp and Gmail (the invite) here, not Twitter.
        assertTrue(activity.findViewById(R.id.wapp_share).isShown() && activity.findViewById(R.id.mail_share).isShown());
        assertFalse(activity.findViewById(R.id.twitter_share).isShown());
        Screens.screenshot(activity, "lock-details-share");
        // The invite text is the invite string followed by the URL string; WhatsApp gets it
        // directly, and "others" gets it inside the chooser's wrapped intent.
        String invite = activity.getString(R.string.app_invite) + activity.getString(R.string.appinvite_url);
        Intent whatsapp = shared(R.id.wapp_share);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(invite, whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        Intent others = shared(R.id.others);
        assertEquals(Intent.ACTION_CHOOSER, others.getAction());
        assertEquals(invite, ((Intent) others.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.mail_share);
        // Mail starts for a result with request code 2 and carries the invite URL as its deepLink
        // extra.
        ShadowActivity.IntentForResult mail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, mail.requestCode);
        assertEquals(activity.getString(R.string.appinvite_url), String.valueOf(mail.intent.getExtras().get("deepLink")));

        click(R.id.img_back);
        // Back from the category screen shows the category grid again.
        assertTrue(activity.findViewById(R.id.lock_categories).isShown());
    }
}
