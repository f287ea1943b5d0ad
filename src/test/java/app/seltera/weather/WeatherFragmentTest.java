/*
 * Tests the weather screen reached from the lock screen's weather tile. It covers fetching weather
 * for the device location, switching the temperature unit, managing saved cities, and opening
 * weather alerts online and offline. setUp clears the app's static preferences, the weather_data
 * table and WeatherManager.lastWeather before building the lock screen, so every test starts with
 * no cached weather and the tile click runs the whole fetch chain. Assertions compare on-screen
 * text with the rows the app wrote to weather_data. They also count the requests logged by the
 * server, which shows what was fetched and what was served from storage.
 */
package app.seltera.weather;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import app.seltera.webview.WebActivity;
import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weather screen as the lock screen opens it (screen=weather), against the stand-in server:
 * the device location comes from LocationTask's IP lookup, as the fused provider has no fix here.
 */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherFragmentTest {
    /**
     * Location keys used by the server's responses for the two cities. They appear in request
     * paths and as location_key in weather_data rows.
     */
    private static final int DELHI = 202396, LONDON = 328328;
    private StubServer server;
    private LockScreenActivity screen;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // The app's statics outlive a test: start from no preferences and no stored weather.
        AppConfig.preferences = null;
        // The table is dropped rather than emptied, so the app has to create weather_data again
        // when it next stores weather.
        AppDatabase.getInstance().ensureWritable(null).execSQL("DROP TABLE IF EXISTS weather_data");
        WeatherManager.lastWeather = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockScreenActivity.class)
                .putExtra("isFromlock", 1);
        screen = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        // The weather screen opens inside the same activity, which is why every later lookup goes
        // through screen.
        screen.findViewById(R.id.lock_weather).performClick();
        settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the background work finish, running the fragment's delayed steps as their time comes. */
    private static void settle() {
        // Twenty rounds, each advancing the main looper clock by 100 ms so delayed posts run,
        // followed by Screens.settle for background work. That gives about two seconds of
        // simulated time in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Screens.settle(150);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String column(int key, String column) {
        try (Cursor c = AppDatabase.getInstance().ensureReadable(null).rawQuery(
                "SELECT " + column + " FROM weather_data WHERE location_key = ?", new String[]{"" + key})) {
            // Returns null when no row exists for the key, which the removal check relies on.
            // Try-with-resources closes the cursor.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(String request) {
        int n = 0;
        // Matches by substring, so a count of 1 means the stage was requested exactly once during
        // the whole test so far.
        for (String r : server.requests()) if (r.contains(request)) n++;
        return n;
    }

    @Test
    public void showsTheDeviceLocationWeatherAndAsksForLocationOnRefresh() throws Exception {
        // The expected order is one IP lookup, one geoposition search with its coordinates, then
        // one request for each of the four data stages of the resulting key.
        assertEquals(1, count("/ip-api.com/json"));
        assertEquals(1, count("/geoposition/search.json?apikey=YOUR_ACCUWEATHER_API_KEY&q=28.6139,77.209"));
        for (String stage : new String[]{"/currentconditions/v1/", "/hourly/12hour/", "/daily/5day/", "/alerts/v1/"})
            assertEquals(stage, 1, count(stage + DELHI + ".json"));
        // currentLocKey holds the device location's key. It is checked again after London is
        // shown, to prove that picking a city leaves it unchanged.
        assertEquals(DELHI, AnalyticsLogger.getInstance().getInt("currentLocKey", -1));
        assertEquals("New Delhi", text(R.id.locale));
        assertEquals(column(DELHI, "current_temp_c"), text(R.id.currentTemperatureInCelsius));
        assertEquals("℃", text(R.id.currentTemperatureUnit));
        assertEquals(column(DELHI, "weather_text"), text(R.id.weatherText));
        assertEquals("Sunrise: 05:26 AM", text(R.id.sunRiseTime));
        assertEquals("Sunset: 07:21 PM", text(R.id.sunSetTime));
        // The expected RealFeel is the shown temperature plus 5, so 30 on screen expects "Feels
        // like 35°".
        assertEquals("Feels like " + (Integer.parseInt(text(R.id.currentTemperatureInCelsius)) + 5) + "°", text(R.id.realFeelTemperatureInCelsius));
        assertEquals("UV index: " + column(DELHI, "uv_index"), text(R.id.uvIndex));
        assertEquals("Wind: 11 km/h", text(R.id.windSpeed));
        assertEquals("Visibility: 4 km", text(R.id.visibility));
        assertEquals("Humidity: 48 %", text(R.id.humidity));
        assertTrue(text(R.id.weatherForecast_Hour1).matches("\\d\\d:00 [AP]M"));
        assertEquals(column(DELHI, "forecastcondition_hour3"), text(R.id.weatherForecastCondition_Hour3));
        assertEquals(column(DELHI, "fcast_date3"), text(R.id.weatherForecastDate_3));
        assertTrue(text(R.id.weatherUpdatedOn).matches("Updated at \\d\\d:\\d\\d [AP]M \\(IST\\)"));
        Screens.screenshot(screen, "weather-1-device-location");

        // Location is not allowed: refresh asks for it, to reload the weather once it is granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.findViewById(R.id.img_refresh).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        // Compared by identity with the request made before the click, so a request left over from
        // setup cannot pass. Code 3 is the request code the refresh uses.
        assertTrue(ask != asked);
        assertEquals(3, ask.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);

        // Back on the lock screen, the Weather tile shows the stored temperature and place.
        screen.onBackPressed();
        settle();
        // The tile text joins the label, the temperature with its unit, and the place name with
        // newlines.
        assertEquals("Weather\n" + column(DELHI, "current_temp_c") + "℃\nNew Delhi", text(R.id.lock_weather));
        Screens.screenshot(screen, "weather-5-lock-tile");
    }

    @Test
    public void theUnitSwitchTurnsEveryTemperature() throws Exception {
        View toggle = screen.findViewById(R.id.toggle_pin);
        // A single ACTION_UP touch flips the switch; the same event is dispatched again later to
        // switch back.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("℉", AnalyticsLogger.getInstance().getString("temp_unit", null));
        assertEquals(column(DELHI, "current_temp_f"), text(R.id.currentTemperatureInCelsius));
        assertEquals("℉", text(R.id.currentTemperatureUnit));
        assertEquals("Feels like " + column(DELHI, "realfeel_temp_f") + "°", text(R.id.realFeelTemperatureInCelsius));
        // Fixed figures: 35°/25° in Celsius become 95°/77° in Fahrenheit, since 35*9/5+32 = 95 and
        // 25*9/5+32 = 77.
        assertEquals("Today 95°/77°", text(R.id.currentMaxMinTemperatureInCelsius));
        assertEquals(column(DELHI, "temperatureinfahrenheit_hour2") + "°", text(R.id.weatherForecastTemperatureInCelsius_Hour2));
        assertEquals("95°/77°", text(R.id.weatherForecastMaxMinTemperatureInCelsius_day3));
        Screens.screenshot(screen, "weather-2-fahrenheit");

        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("℃", AnalyticsLogger.getInstance().getString("temp_unit", null));
        assertEquals(column(DELHI, "current_temp_c"), text(R.id.currentTemperatureInCelsius));
        assertEquals("Today 35°/25°", text(R.id.currentMaxMinTemperatureInCelsius));
        assertEquals("35°/25°", text(R.id.weatherForecastMaxMinTemperatureInCelsius_day1));

        // With ℉ chosen, the lock screen's Weather tile shows it too.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        screen.onBackPressed();
        settle();
        assertEquals("Weather\n" + column(DELHI, "current_temp_f") + "℉\nNew Delhi", text(R.id.lock_weather));
    }

    @Test
    public void addsACityPicksSavedOnesAndRemovesOne() throws Exception {
        AutoCompleteTextView search = (AutoCompleteTextView) screen.findViewById(R.id.search_text);
        screen.findViewById(R.id.img_addprofile).performClick();
        // Two characters send no autocomplete request and the third does, so the lookup starts at
        // three characters.
        search.setText("Lo");
        settle();
        assertEquals(0, count("/autocomplete.json"));
        search.setText("Lon");
        settle();
        assertEquals(1, count("/cities/autocomplete.json?apikey=YOUR_API_KEY&q=Lon"));
        CityAutoCompleteAdapter found = (CityAutoCompleteAdapter) search.getAdapter();
        assertEquals(1, found.getCount());
        assertEquals("London, United Kingdom", found.getCityAt(0).getCountry());
        // The listener is called with null parent and view, so it must work from the position
        // alone.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
        assertEquals(1, count("/locations/v1/" + LONDON + ".json"));
        assertEquals("London", text(R.id.locale));
        assertEquals(column(LONDON, "current_temp_c"), text(R.id.currentTemperatureInCelsius));
        // London's own sunrise, and a RealFeel below its temperature (Delhi's is above).
        assertEquals("Sunrise: 04:47 AM", text(R.id.sunRiseTime));
        // Strips everything but digits and the minus sign from "Feels like N°" so the RealFeel can
        // be compared as an integer.
        assertTrue(Integer.parseInt(text(R.id.realFeelTemperatureInCelsius).replaceAll("[^-\\d]", "")) < Integer.parseInt(text(R.id.currentTemperatureInCelsius)));
        assertEquals(DELHI, AnalyticsLogger.getInstance().getInt("currentLocKey", -1));
        Screens.screenshot(screen, "weather-3-london");

        // Saved cities: Delhi is the current location and can't be removed; its row is fresh, so
        // it is shown from weather_data without a request.
        screen.findViewById(R.id.locale).performClick();
        // The same search field now carries a LocationListAdapter of saved cities in place of the
        // search suggestions.
        LocationListAdapter saved = (LocationListAdapter) search.getAdapter();
        assertEquals(2, saved.getCount());
        View delhiRow = saved.getView(0, null, (ViewGroup) search.getParent());
        assertEquals("New Delhi (current location)", ((TextView) delhiRow.findViewById(R.id.city_name)).getText().toString());
        assertEquals(View.GONE, delhiRow.findViewById(R.id.remove_locale).getVisibility());
        int requests = server.requests().size();
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
        assertEquals(requests, server.requests().size());
        assertEquals("New Delhi", text(R.id.locale));
        assertEquals(column(DELHI, "current_temp_c"), text(R.id.currentTemperatureInCelsius));

        // Past its 30 minutes London is fetched again.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        AppDatabase.getInstance().ensureReadable(null).execSQL("UPDATE weather_data SET fetchresponseat = ? WHERE location_key = ?",
                new Object[]{new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a").format(past.getTime()), LONDON});
        screen.findViewById(R.id.locale).performClick();
        // Position 1 is London, added after the current location at position 0.
        search.getOnItemClickListener().onItemClick(null, null, 1, 0);
        settle();
        assertEquals(2, count("/locations/v1/" + LONDON + ".json"));
        assertEquals("London", text(R.id.locale));

        // Removing London from the list deletes its row.
        screen.findViewById(R.id.locale).performClick();
        saved = (LocationListAdapter) search.getAdapter();
        saved.getView(1, null, (ViewGroup) search.getParent()).findViewById(R.id.remove_locale).performClick();
        // Removal takes effect at once: the row is deleted and the adapter drops from 2 to 1
        // without reopening the list.
        assertNull(column(LONDON, "location_key"));
        assertEquals(1, saved.getCount());
        assertEquals("Location removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAlertOpensItsLinkOnlineAndItsTextOffline() throws Exception {
        // The alert stage returned a warning for Delhi, so the alert strip is shown with its
        // summary.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alert_layout).getVisibility());
        assertEquals("Heat wave warning", text(R.id.alertSummery));
        screen.findViewById(R.id.alert_layout).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        // No browser on the host: the custom tab falls back to the in-app browser.
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The link carries the location key twice, in the path and at its end, followed by the
        // partner parameter.
        assertEquals("http://www.accuweather.com/en/in/new-delhi/" + DELHI + "/weather-warnings/" + DELHI + "?partner=YOUR_PARTNER_ID",
                page.getStringExtra("url"));
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        screen.findViewById(R.id.weatherForecastDay_1).performClick();
        // The first forecast tile links to day=2 of the daily forecast page.
        assertEquals("http://www.accuweather.com/en/in/new-delhi/" + DELHI + "/daily-weather-forecast/" + DELHI + "?day=2&partner=YOUR_PARTNER_ID",
                shadowOf(screen).getNextStartedActivity().getStringExtra("url"));

        while (shadowOf(screen).getNextStartedActivity() != null) ;
        // With no active network, the alert click shows the alert's full text in a dialog instead
        // of starting a page.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.alert_layout).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Heat wave warning", ((TextView) dialog.findViewById(R.id.alertDesc)).getText().toString());
        assertEquals("Heat wave warning for New Delhi until late evening.", ((TextView) dialog.findViewById(R.id.alertFullText)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.alertStartTime)).getText().toString().matches("Start at \\d\\d/\\w+, \\d\\d:\\d\\d [AP]M \\(IST\\)"));
        assertTrue(((TextView) dialog.findViewById(R.id.alertEndTime)).getText().toString().matches("End at \\d\\d/\\w+, \\d\\d:\\d\\d [AP]M \\(IST\\)"));
        // Nothing is started while offline; the dialog is the only result.
        assertNull(shadowOf(screen).getNextStartedActivity());
        Screens.screenshot(screen, "weather-4-alert");
    }
}
