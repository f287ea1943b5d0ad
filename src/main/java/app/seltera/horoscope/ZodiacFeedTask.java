package app.seltera.horoscope;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.network.api.ApiClient;
import com.network.api.ApiResult;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Holds what the astrology screens show, loaded from the database by the static loaders below
 * (AnalyticsLogger's loadUsers, loadAstrology, loadPersonality and checkAstrologyUpdate hand on to
 * them), and, run as a task, refreshes one sign from the backend: the day's readings
 * (updateAstrologySunSign) and the sign's feed of personality, compatibility and famous people,
 * which HoroscopeParser stores under the profile.
 */
public class ZodiacFeedTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Every saved profile, and the one the screens show.
     */
    public static ArrayList<HoroscopeData> signList = new ArrayList<>();
    public static HoroscopeData selectedSign = null;
    /**
     * The astrology_data row of the selected profile.
     */
    public static AstrologyData currentFeed = null;
    /**
     * The famous people of the selected profile's sign.
     */
    public static ArrayList<ProfileData> predictionList = new ArrayList<>();

    private final int userId;
    private final String sunSign;
    private final boolean reload;

    /**
     * With reload set, AstroMainFragment is reloaded on the profile once the refresh succeeded.
     */
    public ZodiacFeedTask(int userId, String sunSign, boolean reload) {
        this.userId = userId;
        this.sunSign = sunSign;
        this.reload = reload;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The feed is fetched even when the daily readings failed. Only fetchDaily's outcome
        // decides the result.
        boolean updated = fetchDaily(sunSign);
        fetchFeed(userId, sunSign);
        return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        // Runs on the main thread. A feed-only success does not reload.
        if (updated && reload)
            AstroMainFragment.reload(userId);
    }

    /**
     * The selected profile's sign as the love-compatibility form shows it: the title is the sign,
     * the name the person's name.
     */
    public static class ZodiacSignInfo {
        /**
         * The values are crossed: getTitle returns the profile's name and getName its title. All
         * three need selectedSign set, or they throw NullPointerException.
         */
        public static String getTitle() {
            return selectedSign.getName();
        }

        public static String getName() {
            return selectedSign.getTitle();
        }

        public static int getSignId() {
            return selectedSign.getSignId();
        }
    }

    /**
     * Reads every profile into signList and selects the one with the given id; with no such
     * profile selectedSign is left null.
     */
    public static void loadUsers(int userId) {
        ArrayList<HoroscopeData> users = new ArrayList<>();
        // Cleared first, so a failed read leaves no profile selected rather than the previous one.
        selectedSign = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppDatabase.getInstance().ensureReadable(null);
            cursor = db.rawQuery("Select * FROM user_data", null);
            while (cursor.moveToNext()) {
                HoroscopeData user = new HoroscopeData(cursor);
                users.add(user);
                if (user.getId() == userId)
                    selectedSign = user;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Assigned once at the end, so readers never see a list being filled. After a failure it
        // holds the rows read before it, possibly none.
        signList = users;
    }

    /**
     * Reads the profile's astrology_data row into currentFeed, or null when it has none.
     */
    public static void loadAstrology(int userId) {
        // Cleared first, so a failed read or a missing row leaves null, not the previous profile's
        // feed.
        currentFeed = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppDatabase.getInstance().ensureReadable(null);
            cursor = db.rawQuery("Select * FROM astrology_data where uId = ?", new String[]{String.valueOf(userId)});
            // Only the first row is used if the profile has several.
            if (cursor.moveToFirst())
                currentFeed = new AstrologyData(cursor);
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the famous people stored for the sign into predictionList.
     */
    public static void loadPersonality(String sunSign) {
        ArrayList<ProfileData> people = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppDatabase.getInstance().ensureReadable(null);
            // A null sign is sent as the text "null" rather than bound as SQL NULL.
            cursor = db.rawQuery("Select * FROM personality_data where sunSign = ?", new String[]{String.valueOf(sunSign)});
            while (cursor.moveToNext()) {
                ProfileData person = new ProfileData();
                person.setName(cursor.getString(cursor.getColumnIndex("name")));
                person.setSign(cursor.getString(cursor.getColumnIndex("dob")));
                person.setBirthDate(cursor.getString(cursor.getColumnIndex("imageUrl")));
                person.setBirthTime(cursor.getString(cursor.getColumnIndex("imagePath")));
                person.setBirthPlace(cursor.getString(cursor.getColumnIndex("clickUrl")));
                people.add(person);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Replaced whole. A failed read gives the rows read before the failure.
        predictionList = people;
    }

    /**
     * Starts a refresh of the selected profile's sign when its readings were not fetched today
     * (updatedOn holds the "d-M-yyyy" stamp the database writes).
     */
    public static void checkAstrologyUpdate(boolean reload) {
        if (currentFeed == null || currentFeed.getSignName() == null)
            return;
        // The pattern has no leading zeros and uses the device's default time zone. It must match
        // the stored stamp exactly, or a refresh starts on every call.
        String today = new SimpleDateFormat("d-M-yyyy").format(Calendar.getInstance().getTime());
        if (!today.equals(currentFeed.getUpdatedOn()))
            new ZodiacFeedTask(currentFeed.getSequence(), currentFeed.getSignName(), reload)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the day's readings of a sign and stores them on every profile of that sign.
     */
    static boolean fetchDaily(String sunSign) {
        try {
            // The sign is URL-encoded for the query. UTF-8 is always available, so the encoding
            // exception cannot occur here.
            ApiResult result = ApiClient.getInstance().get("/astrology/daily?sunSign=" + URLEncoder.encode(sunSign, "UTF-8"),
                    AppConfig.appContext.getString(R.string.ws_gh));
            // A non-200 status or an empty body stores nothing and returns false.
            if (result.getStatusCode() != 200 || result.getBody() == null)
                return false;
            JSONObject json = new JSONObject(result.getBody());
            // optString gives an empty string for a missing key, so absent readings are stored as
            // empty text, not null.
            AppDatabase.getInstance().updateAstrologySunSign(sunSign, signImageUrl(sunSign), signImagePath(sunSign),
                    json.optString("health"), json.optString("emotional"), json.optString("personal"),
                    json.optString("professional"), json.optString("travel"), json.optString("luck"), null);
            return true;
        } catch (Exception e) {
            // Any failure of the network, JSON or database returns false, so no reload follows.
            return false;
        }
    }

    /**
     * Fetches the sign's XML feed and hands it to HoroscopeParser, which stores its item under the
     * profile and its famous people under the sign.
     */
    static boolean fetchFeed(int userId, String sunSign) {
        try {
            ApiResult result = ApiClient.getInstance().get("/astrology/feed?sunSign=" + URLEncoder.encode(sunSign, "UTF-8"),
                    AppConfig.appContext.getString(R.string.ws_gh));
            if (result.getStatusCode() != 200 || result.getBody() == null)
                return false;
            // The body is turned back into UTF-8 bytes because the parser reads a stream.
            new HoroscopeParser().parse(userId, new ByteArrayInputStream(result.getBody().getBytes("UTF-8")), sunSign);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The sign's picture on the image server, as the love-compatibility screen builds it.
     */
    static String signImageUrl(String sunSign) {
        return AnalyticsLogger.getInstance().getString("srvrImagePrefix", null) + sunSign + ".png";
    }

    static String signImagePath(String sunSign) {
        // The directory needs its trailing separator. For example, "/astro/" and "Leo" give
        // "/astro/Leo.png".
        return AppConfig.astrologyPath + sunSign + ".png";
    }
}
