/*
 * Drives the country picker opened from the settings list against the server TestBackend starts,
 * with a guest signed in before each test. The test opens settings through SettingsActivityTest's
 * helpers and checks that the picker first lists all five countries. It then types a search term
 * and checks that only the three matching names remain. Finally it clicks one of them, confirms,
 * and expects the choice in AnalyticsLogger's preferences as both a code and a name, and on the
 * settings screen.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** The country picker from the settings country row: the list from the server, filtered, picked, saved. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void countryIsFilteredPickedAndSaved() throws Exception {
        Activity settings = SettingsActivityTest.openSettings();
        // Position 2 is the country row; the settle that follows lets the list arrive from the
        // server before the latest dialog is read.
        SettingsActivityTest.click(settings, 2);
        Screens.settle(1500);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(R.id.country_list);
        // Five is the full list from the server, before any search text is applied.
        assertEquals(5, list.getAdapter().getCount());

        ((EditText) picker.findViewById(R.id.search_country)).setText("uni");
        // The settle gives the adapter's filter time to publish its results before the texts and
        // counts are read.
        Screens.settle(200);
        assertTrue(Screens.texts(settings).containsAll(Arrays.asList("United Arab Emirates", "United Kingdom", "United States")));
        assertEquals(3, list.getAdapter().getCount());
        // The index is into the filtered list of three, not the full list of five.
        int uk = 1;
        assertEquals("United Kingdom", ((SettingsItem) list.getAdapter().getItem(uk)).getSubtitle());
        // The row is built straight from the adapter so its flag image can be checked and the same
        // view handed to performItemClick.
        android.view.View row = list.getAdapter().getView(uk, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.image_country)).getDrawable());
        list.performItemClick(row, uk, uk);
        Screens.screenshot(settings, "settings-country");

        // The pick is saved only after the confirmation step, which is why the preferences are
        // read after it.
        SettingsActivityTest.confirm();
        AnalyticsLogger prefs = AnalyticsLogger.getInstance();
        assertEquals("GB", prefs.getString("geoCountryCode", null));
        assertEquals("United Kingdom", prefs.getString("geoCountry", null));
        assertTrue(Screens.texts(settings).contains("United Kingdom"));
    }
}
