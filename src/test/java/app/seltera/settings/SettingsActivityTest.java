/*
 * Clicks through the settings list row by row and checks each row's effect: the activity it
 * starts, the preference it flips or the dialog it shows. Settings is reached through the lock
 * screen's settings button. The static helpers openSettings, click and confirm are shared with
 * TimeSlotDialogTest. Rows are addressed by fixed adapter positions (3 to 15), so these numbers
 * follow the order in which the adapter builds the rows. Preferences are read back through
 * AnalyticsLogger, and started activities are consumed one at a time by nextUrl.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

/** The settings list, opened from the lock screen; each row does what its code says. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    private StubServer server;
    /**
     * Assigned only inside the test, and read by nextUrl, so nextUrl must not run before
     * openSettings.
     */
    private Activity settings;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens SettingsActivity the way the running app does: the lock screen's settings entry. */
    public static Activity openSettings() {
        Intent intent = new Intent().putExtra("isFromlock", 1);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        Screens.settle(300);
        lock.findViewById(R.id.lock_settings).performClick();
        // The returned activity is the one the lock screen's click started, so its intent is the
        // one the lock screen built rather than one made up here.
        Activity settings = Screens.follow(lock);
        Screens.settle(300);
        return settings;
    }

    /** Clicks row `position` as the adapter builds it. */
    public static void click(Activity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // The row is asked from the adapter with no view to reuse and is clicked directly. The
        // list's item-click path is bypassed, and only the row's own click handling runs.
        list.getAdapter().getView(position, null, list).performClick();
        Screens.settle(200);
    }

    private String nextUrl() {
        // The activity is checked first, then the application, because starts made through the
        // application context are recorded on the application's shadow. Each lookup removes the
        // intent it returns, so the next call sees only later starts.
        Intent next = shadowOf(settings).getNextStartedActivity();
        if (next == null)
            next = shadowOf(settings.getApplication()).getNextStartedActivity();
        if (next == null)
            return null;
        // A page opened in a custom tab falls back to the in-app browser on the host.
        String url = next.getData() != null ? next.getDataString() : next.getStringExtra("url");
        // When the intent has neither data nor a url extra, the target class name is returned; the
        // channels row is checked this way.
        return url != null ? url : next.getComponent().getClassName();
    }

    static void confirm() {
        // Fails when no dialog was there to confirm, so a row that should ask first must actually
        // ask.
        assertTrue(Screens.confirmDialog());
        Screens.settle(200);
    }

    private boolean pref(String key, boolean def) {
        return AnalyticsLogger.getInstance().getBoolean(key, def);
    }

    @Test
    public void everyRowDoesWhatItsCodeSays() throws Exception {
        settings = openSettings();
        assertTrue(Screens.texts(settings).containsAll(java.util.Arrays.asList("Hey, Guest", "Country", "India", "Channels")));
        Screens.screenshot(settings, "settings-list");

        click(settings, 3);
        assertEquals(NewChannelsActivity.class.getName(), nextUrl());

        click(settings, 4);                     // content off asks first
        confirm();
        assertTrue(pref("isDND", false));
        click(settings, 4);                     // and comes back on at once
        // Reading with a default of true means this passes only if isDND was really saved as
        // false, not merely missing.
        assertFalse(pref("isDND", true));

        click(settings, 6);
        // The default of true again proves that DataPolicy was stored as false.
        assertFalse(pref("DataPolicy", true));

        click(settings, 8);                     // notifications off asks first
        confirm();
        assertFalse(pref("isNotification", true));
        AnalyticsLogger.getInstance().initPreferences();   // what a new process reads
        // After the reload, the static notifications flag must match the stored preference.
        assertFalse(AppConfig.notificationsEnabled);
        click(settings, 8);
        assertTrue(pref("isNotification", false));

        click(settings, 11);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // Row 12 holds several social links inside dynamic_view. The fourth child of its first
        // group is the one expected to open the channel address.
        View social = list.getAdapter().getView(12, null, list);
        ((ViewGroup) ((ViewGroup) social.findViewById(R.id.dynamic_view)).getChildAt(0)).getChildAt(3).performClick();
        assertEquals("https://www.youtube.com/user/examplebrand", nextUrl());

        click(settings, 13);
        assertEquals(settings.getString(R.string.privacypolicyurl), nextUrl());
        click(settings, 14);
        assertEquals(settings.getString(R.string.faqurl), nextUrl());

        // Row 15 starts the store only when the stored versionCode is above the installed one.
        // With no value or with 102 nothing starts; with 103 the playstore_url page opens.
        click(settings, 15);                                        // no version known: no link
        assertEquals(null, nextUrl());
        AnalyticsLogger.getInstance().saveInt("versionCode", 102); // the installed version: no link
        click(settings, 15);
        assertEquals(null, nextUrl());
        AnalyticsLogger.getInstance().saveInt("versionCode", 103); // a newer one is known
        click(settings, 15);
        assertEquals(settings.getString(R.string.playstore_url), nextUrl());
    }
}
