/*
 * Checks WeatherManager's rounding, its storage of five server answers into one weather_data row,
 * and LocationListAdapter's city-name filter. setUp drops weather_data so each test starts with no
 * stored rows, and it saves the default locale, which tearDown restores because one test switches
 * to a comma-decimal locale. fetch() starts a fetch and polls the server's request log until the
 * alerts request for that key appears, the last of the five. It then waits briefly so the row is
 * written before column() reads it.
 */
package app.seltera.weather;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.db.AppDatabase;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the weather screen rests on: rounding, °F to °C, the five-stage parse, the saved-city filter. */
@RunWith(SelteraRunner.class)
public class WeatherManagerTest {
    private StubServer server;
    private Locale locale;

    @Before
    public void setUp() {
        server = TestBackend.start();
        locale = Locale.getDefault();
        AppDatabase.getInstance().ensureWritable(null).execSQL("DROP TABLE IF EXISTS weather_data");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        server.stop();
    }

    private static String column(int key, String column) {
        // The key goes in as a bound argument, while the column name is joined into the SQL, so
        // only this test's fixed column names are passed here.
        try (Cursor c = AppDatabase.getInstance().ensureReadable(null).rawQuery(
                "SELECT " + column + " FROM weather_data WHERE location_key = ?", new String[]{"" + key})) {
            // The result is null when no row exists for the key, or when the column holds null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs the five requests for a city and waits until its row is stored. */
    private void fetch(int key) {
        WeatherManager.getInstance().fetchWeather(null, key);
        // This allows up to 100 waits of 100 ms, about ten seconds; if the alerts request never
        // appears, the loop simply ends and the assertions report the failure.
        for (int i = 0; i < 100 && !server.requests().toString().contains("/alerts/v1/" + key); i++)
            Screens.settle(100);
        // Seeing the alerts request doesn't mean the row is stored yet, hence the extra 300 ms.
        Screens.settle(300);
    }

    @Test
    public void roundsHalvesUpAndKeepsWhatIsNoNumber() {
        WeatherManager manager = WeatherManager.getInstance();
        // Halves round up toward positive: 21.5 gives 22 and -2.5 gives -2, not -3, while -2.51
        // gives -3; text that is no number comes back unchanged, and null stays null.
        assertEquals("22", manager.roundToInt("21.5"));
        assertEquals("-2", manager.roundToInt("-2.5"));
        assertEquals("-3", manager.roundToInt("-2.51"));
        assertEquals("n/a", manager.roundToInt("n/a"));
        assertNull(manager.roundToInt(null));
    }

    @Test
    public void storesTheFiveAnswersInOneRowWithCelsiusBy5Ninths() {
        // A comma-decimal locale: the converted values must still be rounded.
        Locale.setDefault(Locale.GERMANY);
        fetch(202396);
        String[] stages = {"/locations/v1/202396.json", "/currentconditions/v1/202396.json", "/hourly/12hour/202396.json",
                "/daily/5day/202396.json", "/alerts/v1/202396.json"};
        // The five requests must be the first five in the log, in this order: location, current,
        // hourly, daily, alerts.
        for (int i = 0; i < stages.length; i++)
            assertTrue(stages[i], server.requests().get(i).contains(stages[i]));
        String link = "http://www.accuweather.com/en/in/new-delhi/202396/";
        assertEquals(Arrays.asList("New Delhi", "Delhi", "India", "IST", "Asia/Kolkata"), Arrays.asList(column(202396, "locationlocal_name"),
                column(202396, "adminarealocal_name"), column(202396, "countrylocal_name"), column(202396, "timezone_code"), column(202396, "gmt_offset")));
        assertEquals(Arrays.asList("48", "11 km/h", "4 km", link + "current-weather/202396"), Arrays.asList(column(202396, "humidity"),
                column(202396, "wind_speed"), column(202396, "visibility"), column(202396, "current_clickurl")));
        assertEquals(link + "hourly-weather-forecast/202396", column(202396, "clickurl_hour3"));
        // Like the 35 and 25 below ((95 − 32) × 5/9 = 35 and (77 − 32) × 5/9 = 25), each Celsius
        // value is stored rounded; a value printed with the German decimal comma would fail \d+.
        assertTrue(column(202396, "temperatureincelsius_hour1").matches("\\d+"));
        // The day: 95°F at 15:00 and 77°F at 03:00; the next days the same.
        assertEquals(Arrays.asList("35", "95", "25", "77", "35", "25"), Arrays.asList(column(202396, "current_temp_max_c"),
                column(202396, "current_temp_max_f"), column(202396, "current_temp_min_c"), column(202396, "current_temp_min_f"),
                column(202396, "fcast_maxtemp3_c"), column(202396, "fcast_mintemp3_c")));
        assertTrue(column(202396, "weather_details").endsWith(" today, highs near 95°F"));
        // The first forecast-day link points at day=2, the day after today.
        assertEquals(link + "daily-weather-forecast/202396?day=2", column(202396, "clickurl_day1"));
        assertEquals(Arrays.asList("Heat wave warning", "Heat wave warning for New Delhi until late evening.", "Heat wave warning",
                link + "weather-warnings/202396"), Arrays.asList(column(202396, "alert_desc"), column(202396, "alert_text"),
                column(202396, "alert_summery"), column(202396, "alert_clickurl")));

        // Bengaluru peaks at 83°F: 28.3°C (a factor of 0.56 gives 28.6, shown as 29).
        fetch(204108);
        assertEquals("28", column(204108, "current_temp_max_c"));
        assertEquals("21", column(204108, "current_temp_min_c"));
        // Bengaluru's answer carries no alert, so its alert columns stay null.
        assertNull(column(204108, "alert_desc"));
    }

    @Test
    public void theSavedCityFilterMatchesNamePrefixesInAnyCase() {
        LocationListAdapter adapter = new LocationListAdapter(RuntimeEnvironment.getApplication(), 0, Arrays.asList(
                new City(202396, "New Delhi", "Delhi, India", null), new City(349727, "New York", "New York, United States", null),
                new City(328328, "London", "London, United Kingdom", null)), null);
        // "new" matches two names by prefix with case ignored, and the input order is kept, so New
        // York is at index 1.
        adapter.getFilter().filter("new");
        Screens.settle(300);
        assertEquals(2, adapter.getCount());
        assertEquals("New York", adapter.getCityAt(1).getName());
        adapter.getFilter().filter("LON");
        Screens.settle(300);
        assertEquals(1, adapter.getCount());
        assertEquals("London", adapter.getCityAt(0).getName());
        // "york" starts the second word of "New York" and begins no name, so nothing matches: only
        // the start of the whole name counts, not later words or the subtitle.
        adapter.getFilter().filter("york");
        Screens.settle(300);
        assertEquals(0, adapter.getCount());
    }
}
