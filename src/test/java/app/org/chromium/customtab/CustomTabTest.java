/*
 * Robolectric tests of link opening and the share action. With no browser installed, openCustomTab
 * must start WebActivity and carry the link in the url extra. ActionBroadcastReceiver must answer
 * each share broadcast with a chooser that wraps a share intent.
 */
package app.org.chromium.customtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.seltera.webview.WebActivity;
import app.utils.AnalyticsLogger;

/** Links open in a custom tab where a browser offers one, else in WebActivity; the tab's share shares its page. */
@RunWith(app.seltera.com.SelteraRunner.class)
public class CustomTabTest {

    @Test
    public void withoutABrowserTheLinkOpensInWebActivity() {
        // A bare activity in Robolectric's empty package manager, so no browser can offer a custom
        // tab and the fallback path is taken.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsLogger.getInstance().openCustomTab(host, 0xff2196f3, "https://news.example/a", null);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://news.example/a", next.getStringExtra("url"));
    }

    @Test
    public void shareSharesTheCurrentPageEachTime() {
        Application app = RuntimeEnvironment.getApplication();
        ActionBroadcastReceiver receiver = new ActionBroadcastReceiver();
        // Two different URLs are shared in turn, so the test fails if the receiver reuses the
        // first page's text for the second.
        for (String url : new String[]{"https://news.example/a", "https://news.example/b"}) {
            // The page URL travels as the intent data, and the ACTION_SOURCE extra is what the
            // receiver reads to pick its action.
            receiver.onReceive(app, new Intent(app, ActionBroadcastReceiver.class).setData(Uri.parse(url))
                    .putExtra("app.org.chromium.customtab.ACTION_SOURCE", 1));
            Intent chooser = shadowOf(app).getNextStartedActivity();
            // The share intent sits inside the chooser under EXTRA_INTENT. startsWith allows text
            // to follow the URL.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("See More: " + url));
        }
    }
}
