/*
 * Builds CustomHomeScreenDialogActivity, which shows its list of display choices as an
 * AlertDialog. The test picks the second entry, then checks that isDND was saved as true and that
 * the host is finishing.
 */
package app.seltera.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.utils.AnalyticsLogger;

/** The home-screen entry shows the display settings; choosing "off" keeps content off the lock screen. */
@RunWith(SelteraRunner.class)
public class DisplaySettingsTest {

    @Test
    public void choosingOffStoresItAndCloses() {
        CustomHomeScreenDialogActivity host = Robolectric.buildActivity(CustomHomeScreenDialogActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(host).contains(host.getString(R.string.display_content_off)));
        // Position 1 is the second entry, with id 1; no row view is passed.
        dialog.getListView().performItemClick(null, 1, 1);
        // Lets the posted click handling run before the preference and the finish are checked.
        Screens.settle(100);
        assertTrue(AnalyticsLogger.getInstance().getBoolean("isDND", false));
        assertTrue(host.isFinishing());
    }
}
