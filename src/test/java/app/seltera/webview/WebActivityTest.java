/*
 * Drives WebActivity under Robolectric with an Intent carrying a url extra and one mode flag, then
 * checks results through shadows instead of the real screen. The first test follows one activity
 * through its menu and its back key: the loaded URL, the view intent, the share text and the lock
 * screen started as the page finishes. The second test reports a complete page and then moves the
 * main looper's clock forward in two steps, so the reward toast must appear between them.
 */
package app.seltera.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.lockscreen.LockScreenActivity;

/** The in-app browser: its menu, the sponsored page's reward, and back to the lock screen. */
@RunWith(SelteraRunner.class)
public class WebActivityTest {
    /**
     * One URL is loaded and expected back in the browser and share intents, so a single constant
     * ties those checks together.
     */
    private static final String PAGE = "https://www.content-reader.example/story/1";

    @Test
    public void menuRefreshOpenInBrowserShareAndBack() {
        // With is_dl set, the back key below is expected to open the lock screen and finish this
        // page.
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", PAGE).putExtra("is_dl", true)).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // Shows that the url extra reached the WebView during setup.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        shadowOf(page).clickMenuItem(R.id.img_browser);
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());

        shadowOf(page).clickMenuItem(R.id.img_share);
        // The started intent carries the share intent as its EXTRA_INTENT extra, the way a chooser
        // intent does.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Checked with startsWith, so any text after the URL is allowed.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("See More: " + PAGE));

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(LockScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void sponsoredPageRewardsOnceReadForSixSeconds() {
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", PAGE).putExtra("is_sponsor", true)).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // Robolectric's WebView reports no progress of its own, so the test calls the chrome
        // client with 100, as a finished load would.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // No toast after 5 s, then the credit toast by 5 + 2 = 7 s, which puts the reward timer
        // between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("uCoins has been credited", ShadowToast.getTextOfLatestToast());
        Screens.settle(200);
    }
}
