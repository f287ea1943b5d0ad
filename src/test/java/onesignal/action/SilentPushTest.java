/*
 * Feeds silent pushes to ExampleNotificationReceivedHandler and checks their effects against a
 * StubServer started for each test instance. receive() wraps each action the way OneSignal's
 * rawPayload holds it, as an object under custom.a. One test maps each run_service name to the
 * request its task must send, looking only at requests logged after that push. The other sends
 * theme pushes on a Wi-Fi connection, once through the handler and once as a push broadcast, and
 * then reads the stored rows back from the database.
 */
package onesignal.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.db.AppDatabase;
import app.tasks.UpdateChannelsTask;
import app.utils.AppConfig;
import server.StubServer;

/** Job 6: a silent push, as OneSignal hands it to the app's received handler and as the push broadcast brings it. */
@RunWith(SelteraRunner.class)
public class SilentPushTest {
    private final StubServer server = TestBackend.start();

    @After
    public void tearDown() {
        server.stop();
    }

    /** The received handler the app registers with OneSignal (SelteraApplication), given the payload OneSignal reads. */
    private static void receive(JSONObject action) throws Exception {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        // Here the action is nested as a JSON object; the broadcast path below passes it as a
        // string instead.
        notification.payload.rawPayload = new JSONObject().put("custom", new JSONObject().put("a", action)).toString();
        new ExampleNotificationReceivedHandler().notificationReceived(notification);
    }

    @Test
    public void eachRunServiceNameStartsItsTaskAgainstTheServer() throws Exception {
        // The guest login, mounted storage and followed channels 2 and 3 are what the services
        // below need; channel 3's icon is the file that getChannelImages fetches.
        TestBackend.guestLogin();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // for the channel icons
        new UpdateChannelsTask(AppConfig.appContext, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "2,3"); // channels followed
        Screens.settle(1500);
        // Each pair is a run_service name and a fragment its request URL must contain; the cases
        // run in order against one server.
        String[][] cases = {{"getContentCategory", "/masterData/contentCategory"}, {"getChannel", "/masterData/subCategory"},
                {"getChannelImages", "/images/channels/icon_3.png"}, {"getTheme", "/app/rest/theme/"},
                {"updateAuthId", "/user-management/updateId/"}, {"getCashOutPartnerImage", "/cashout/allPartnerImages"},
                {"getCashOutPartner", "/cashout/allPartnerOptions"}, {"getReferralStatus", "/masterData/referal"},
                {"getCampaign", "/campaigns.example"}};
        for (String[] c : cases) {
            // Only requests logged after this index count, so a URL sent by the setup or an
            // earlier case cannot satisfy this one.
            int before = server.requests().size();
            receive(new JSONObject().put("run_service", c[0]));
            String seen = null;
            // Polls up to 60 times at 100 ms, about six seconds, and stops as soon as a matching
            // request appears.
            for (int i = 0; i < 60 && seen == null; i++) {
                Screens.settle(100);
                List<String> all = server.requests();
                for (String r : all.subList(before, all.size())) if (r.contains(c[1])) seen = r;
            }
            assertTrue(c[0] + " -> " + server.requests(), seen != null);
            Screens.settle(500); // the task stores what it fetched (getChannelImages needs the channels)
        }
    }

    @Test
    public void themePushesAreSavedOnAFastNetworkByBothPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes connected Wi-Fi the active network, the fast network on which both theme pushes
        // are expected to be saved at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        receive(theme(21, "Autumn"));

        Bundle data = new Bundle();
        data.putString("custom", new JSONObject().put("a", theme(22, "Winter").toString()).toString()); // "a" as a JSON string
        // As a broadcast, the push reaches the app's push receiver instead of the OneSignal
        // handler, with the payload in a Bundle under data.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", data));
        Screens.settle(200);

        // Both themes must be stored with their names and isenabled 1; ORDER BY themeId fixes the
        // row order in the expected string.
        try (Cursor c = AppDatabase.getInstance().ensureReadable(null)
                .rawQuery("SELECT themeId, themeName, isenabled FROM bgtheme_posters WHERE themeId IN (21, 22) ORDER BY themeId", null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) rows.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append(';');
            assertEquals("21 Autumn 1;22 Winter 1;", rows.toString());
        }
    }

    /**
     * Builds the theme payload both paths receive; entryId is what ends up as themeId in
     * bgtheme_posters.
     */
    private static JSONObject theme(int id, String name) throws Exception {
        return new JSONObject().put("content_type", "theme").put("entryId", id).put("themeName", name)
                .put("themeCategory", "Nature").put("themeCoverPhotoUrl", "http://api.lockscreen.example:8080/images/theme_" + id + ".png")
                .put("updatedTimestamp", "1714521600");
    }
}
