/*
 * Exercises two settings rows that open dialogs: support feedback (row 10) and the rate prompt
 * (row 11). Each test starts a backend, logs in as guest and opens a SettingsActivity through
 * Account.settings(). The feedback test returns a picked image through Robolectric's
 * activity-result shadow and then reads the mail the server received. The rate test checks the
 * analytics preference flags, the store page it starts, and which activity window hosts a reopened
 * prompt.
 */
package app.seltera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.seltera.com.R;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** Job: feedback with an attached image, and the rate prompt, from the settings rows. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateAppDialogTest {

    private StubServer server;
    /**
     * Created in start after the guest login, so the rows are built for a signed-in guest.
     */
    private SettingsActivity settings;

    @Before
    public void start() throws Exception {
        server = TestBackend.start();
        TestBackend.guestLogin();
        settings = Account.settings();
    }

    @After
    public void stop() {
        Account.release();
        server.stop();
    }

    @Test
    public void feedbackIsSentWithThePickedImage() throws Exception {
        Account.row(settings, 10).performClick();
        android.support.v7.app.AlertDialog form = Account.alert();
        ((EditText) form.findViewById(R.id.edtEmail)).setText("guest@mail.example");
        ((EditText) form.findViewById(R.id.rateapp_feedback)).setText("The weather card is late");

        form.findViewById(R.id.attach_file).performClick();
        // The attach button starts a picker for a result. The same intent must be handed back to
        // receiveResult so the activity matches the result to its request.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/42");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 8x8 PNG is encoded so the app can decode whatever stream it opens for the picked
        // URI. registerInputStream makes the content resolver return exactly these bytes for that
        // URI.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(settings.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // The attachment label is expected to read 42, the last segment of the picked content URI.
        assertEquals("42", ((TextView) form.findViewById(R.id.attachment_text)).getText().toString());
        Account.shot(form, "account-feedback");

        Account.press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.querysubmission), Account.toast());
        String mail = server.mail("support");
        // Passing mail as the message puts the whole body in the failure report. The body must
        // start with the sender line, contain the typed text and end with the attachment marker.
        assertTrue(mail, mail.startsWith("From guest@mail.example") && mail.contains("The weather card is late") && mail.endsWith("[attachment]"));
    }

    @Test
    public void ratePromptIsRecordedAsShownAHighRatingAsDoneAndItOpensOnTheNextScreen() throws Exception {
        Account.row(settings, 11).performClick();
        // Only opening the prompt sets ratedialog_display; nothing has been rated yet at this
        // point.
        assertTrue(AnalyticsLogger.getInstance().getBoolean("ratedialog_display", false));
        Account.shot(Account.top(), "account-rate");
        ((RatingBar) Account.top().findViewById(R.id.ratingBar)).setRating(5f);
        // A five-star rating sets ratingDone and starts the playstore_url page at once, with no
        // further click.
        assertTrue(AnalyticsLogger.getInstance().getBoolean("ratingDone", false));
        assertEquals(Uri.parse(settings.getString(R.string.playstore_url)), shadowOf(settings).getNextStartedActivity().getData());

        // The prompt is opened again from a new SettingsActivity after the first one has finished.
        // Equal window tokens show the dialog is attached to the new activity's window.
        settings.finish();
        SettingsActivity next = Account.settings();
        Account.row(next, 11).performClick();
        assertTrue(Account.top().isShowing());
        assertSame("the prompt opens on the screen in front", next.getWindow().getAttributes().token,
                Account.top().getWindow().getAttributes().token);
    }
}
