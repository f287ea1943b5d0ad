/*
 * Checks the do-not-disturb slot dialog opened from settings row 5. Saving with only a start time
 * is refused; saving with both times stores the flag, the display text and the hour and minute
 * pairs. SettingsActivityTest's openSettings and click reach the dialog, and pick drives the
 * platform TimePickerDialog that each time field opens. Results are read back from AnalyticsLogger
 * after the positive button.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** The do-not-disturb slot picked in the settings row 5 dialog (UnlockReceiverTest applies it). */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeSlotDialogTest {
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

    /**
     * Clicking a time field opens a TimePickerDialog, which becomes the latest dialog. It is set
     * and confirmed so the field's listener receives the hour and minute, while the slot dialog
     * stays underneath.
     */
    private static void pick(Dialog slot, int field, int hour, int minute) {
        slot.findViewById(field).performClick();
        Screens.settle(200);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(200);
    }

    @Test
    public void slotIsSavedOnlyWithBothTimesAndShownWithTwoDigitMinutes() throws Exception {
        Activity settings = SettingsActivityTest.openSettings();
        SettingsActivityTest.click(settings, 5);
        AlertDialog slot = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(slot, R.id.edt_fromtime, 22, 5);
        // Only the start time is set here, so the positive button must give the valid_timeslot
        // toast and leave isTimeDND unset.
        slot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(200);
        assertEquals(settings.getString(R.string.valid_timeslot), ShadowToast.getTextOfLatestToast());
        assertFalse(AnalyticsLogger.getInstance().getBoolean("isTimeDND", false));

        // A fresh dialog is taken from the row for the complete attempt, so the second try does
        // not depend on the first form's state.
        SettingsActivityTest.click(settings, 5);
        slot = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(slot, R.id.edt_fromtime, 22, 5);
        pick(slot, R.id.edt_totime, 6, 0);
        // 22:05 shows as 10:05 pm and 6:00 as 6:00 am. The format is a twelve-hour clock with
        // lower-case am/pm and minutes always padded to two digits.
        assertEquals("10:05 pm", ((EditText) slot.findViewById(R.id.edt_fromtime)).getText().toString());
        assertEquals("6:00 am", ((EditText) slot.findViewById(R.id.edt_totime)).getText().toString());
        slot.show();                            // back on top for the screenshot
        Screens.screenshot(settings, "settings-dnd-slot");

        slot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(200);
        AnalyticsLogger prefs = AnalyticsLogger.getInstance();
        assertTrue(prefs.getBoolean("isTimeDND", false));
        assertEquals("10:05 pm", prefs.getString("startTimeDND", null));
        // Hours and minutes are stored as separate keys, and hour*60+minute checks both at once:
        // 22*60+5 = 1325 and 6*60 = 360. A missing key reads -1 and throws the sum off.
        assertEquals(22 * 60 + 5, prefs.getInt("fromHour_dnd", -1) * 60 + prefs.getInt("fromMinute_dnd", -1));
        assertEquals(6 * 60, prefs.getInt("toHour_dnd", -1) * 60 + prefs.getInt("toMinute_dnd", -1));
    }
}
