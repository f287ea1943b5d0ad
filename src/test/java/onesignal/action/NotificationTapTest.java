/*
 * Drives NotificationOpenActionHandler with hand-built OneSignal open results and checks which
 * activity or service each tap starts under Robolectric. tap() fills only the payload's
 * additionalData and picks ActionTaken when the data names an actionSelected, Opened otherwise.
 * started() advances the main looper by a given time and then takes the next started activity, so
 * a delayed start shows up only after enough time has passed. A StubServer is started for each
 * test instance and stopped after each test; it serves the channel data the lock-screen deep link
 * needs.
 */
package onesignal.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Locale;

import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.settings.SettingsActivity;
import app.seltera.webview.WebActivity;
import app.tasks.SubCategoryTask;
import app.utils.AppConfig;
import server.StubServer;

/** Job 7: a tap on a notification, as OneSignal hands it to the opened handler the app registers. */
@RunWith(SelteraRunner.class)
public class NotificationTapTest {
    private final StubServer server = TestBackend.start();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        server.stop();
    }

    private static void tap(JSONObject data) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = data;
        result.action = new OSNotificationAction();
        // Only the presence of actionSelected decides the type, so the lock/content tap below,
        // which has none, arrives as a plain open.
        result.action.type = data.has("actionSelected") ? OSNotificationAction.ActionType.ActionTaken : OSNotificationAction.ActionType.Opened;
        new NotificationOpenActionHandler().notificationOpened(result);
    }

    private Intent started(long waitMillis) {
        // Runnables due within waitMillis run first; each call then takes one started activity off
        // the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapsOpenTheNamedScreenTheUrlOrTheLockScreenAtTheChannel() throws Exception {
        tap(new JSONObject().put("actionSelected", "__DEFAULT__").put("activity", "settings"));
        // At zero delay nothing has started yet; the next call idles 500 ms, which runs the
        // delayed start.
        assertNull(started(0)); // opened after half a second
        Intent settings = started(500);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("is_dl", false));

        tap(new JSONObject().put("actionSelected", "__DEFAULT__").put("activity", "nowhere"));
        // An unknown activity name falls back to the launch activity, which starts with no delay.
        assertEquals(AppLaunchActivity.class.getName(), started(0).getComponent().getClassName());

        tap(new JSONObject().put("actionSelected", "view").put("url", "https://www.service.example/news/1"));
        // A url under an action other than the default opens WebActivity, passing the url in the
        // url extra; 100 ms of idling is enough for it to start.
        Intent web = started(100);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.service.example/news/1", web.getStringExtra("url"));

        // the lock/content deep link opens the lock screen at the category holding the channel the server lists
        new SubCategoryTask(AppConfig.appContext, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The task runs on the pool, so 1.5 s of settling lets the channels and categories land
        // before the tap looks up channel 3.
        Screens.settle(1500);
        tap(new JSONObject().put("activity", "Content").put("channelid", 3).put("campaignid", 0));
        Intent lock = started(0);
        // The tap carries isFromlock 1 and the payload's channel id; a campaign id of 0 adds no
        // dl_campaignid extra.
        assertEquals(1, lock.getIntExtra("isFromlock", 0));
        assertEquals(3, lock.getIntExtra("dl_channelid", -1));
        assertFalse(lock.hasExtra("dl_campaignid"));
        // The lock screen is built from the deep-link intent itself, so it has to open at the
        // channel's category, shown as a DetailsFragment.
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        Screens.settle(500);
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.myfragment);
        assertTrue(String.valueOf(shown), shown instanceof DetailsFragment);
        assertEquals(1, shown.getArguments().getInt("categoryId")); // Wallpapers (3) is a photos channel
        assertTrue(AppConfig.isOfflineMode);
    }

    @Test
    public void listenReadsTheSharedTextAloudAndStops() throws Exception {
        // The share tap with a url comes first because the listen tap carries no text; what is
        // spoken is built from the shared url.
        tap(new JSONObject().put("actionSelected", "share").put("url", "https://www.service.example/news/1"));
        tap(new JSONObject().put("actionSelected", "listen"));
        // A listen tap starts the TTS service rather than an activity.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TTS.class.getName(), service.getComponent().getClassName());

        // US is made available in the shadow engine before the service creates its TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TTS tts = Robolectric.buildService(TTS.class, service).create().startCommand(0, 1).get();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not initialise by itself, so onInit is called by hand; idling the
        // looper then runs what the service posts.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        shadowOf(Looper.getMainLooper()).idle();
        // The spoken text starts with a newline, then See More with the shared url, then the Play
        // Store url from resources.
        assertEquals("\nSee More: https://www.service.example/news/1\nCheckout Seltera App: "
                + app.getString(R.string.playstore_url), engine.getLastSpokenText());
        // After speaking, the service stops itself.
        assertTrue(shadowOf(tts).isStoppedBySelf());
    }
}
