/*
 * Opens the lock screen with the "lock" extra set to 1. After the score fetch settles, it checks
 * that the cricket card shows a live match line and that ScoreCache holds two panels. The server
 * is started in the field initializer, so each test instance gets its own, which stop() ends.
 */
package app.seltera.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import server.StubServer;

/** The lock screen fetches the live scores and shows the live match on its cricket card. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CricketCardTest {
    private final StubServer server = TestBackend.start();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void lockScreenShowsTheLiveMatch() throws Exception {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent().putExtra("lock", 1)).setup().get();
        // Three seconds give the score fetch time to answer and the card time to fill.
        Screens.settle(3000);
        TextView card = lock.findViewById(R.id.cricket_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The pattern allows either pairing, for example "IND 245/6 ... v AUS ...", with the score
        // as runs over a single wicket digit.
        assertTrue(card.getText().toString(), card.getText().toString().matches("(IND|ENG) \\d+/\\d .* v (AUS|NZ) .*"));
        // ScoreCache.panels is static, so it is read straight after the fetch; two panels are
        // expected.
        assertEquals(2, ScoreCache.panels.size());
        Screens.screenshot(lock, "lock-cricket");
    }
}
