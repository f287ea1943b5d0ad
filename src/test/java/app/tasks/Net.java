package app.tasks;

import android.database.Cursor;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import app.seltera.com.Screens;
import app.seltera.db.AppDatabase;
import app.seltera.db.DatabaseHelper;
import app.utils.AccountVerifier;
import app.utils.AppConfig;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the task tests share: waiting for background work and reading one value from the app's tables. */
final class Net {

    private Net() {
    }

    /**
     * Forgets what an earlier test in this sandbox left in the app's process-wide statics (the
     * database singletons, the preferences and the signed-in account), as a fresh process would.
     */
    static void reset() throws Exception {
        // Each helper is closed before its field is cleared, so the earlier test's database
        // connection does not stay open.
        for (String f : new String[]{"primaryInstance", "secondaryInstance"}) {
            Field h = DatabaseHelper.class.getDeclaredField(f);
            h.setAccessible(true);
            // Static fields, so get and set take null as the instance.
            if (h.get(null) != null) ((DatabaseHelper) h.get(null)).close();
            h.set(null, null);
        }
        set(AppDatabase.class, "instance", null);
        set(AccountVerifier.class, "instance", null);
        // Left null and false as a fresh process has them, so no test sees an earlier test's
        // account or locale.
        AppConfig.preferences = null;
        AppConfig.localeName = AppConfig.userEmail = AppConfig.userToken = AppConfig.appVersion = null;
        AppConfig.countryName = AppConfig.selectedCountry = null;
        AppConfig.channelItems = null;
        AppConfig.isLoggedIn = AppConfig.isFirstLaunch = false;
        // a device has an Android id; Robolectric's settings have none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds or the time (10 s) has passed; returns the condition. */
    static boolean await(Callable<Boolean> done) throws Exception {
        return await(done, 10000);
    }

    static boolean await(Callable<Boolean> done, long millis) throws Exception {
        // The condition is checked before each 100 ms settle, so a condition that already holds
        // costs no polling.
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end)
            Screens.settle(100);
        // This runs even after a timeout and lets work that follows the condition finish; the
        // condition is then checked once more.
        Screens.settle(300);
        return done.call();
    }

    /** The first column of the first row of the query, or null (also when the table is missing). */
    static String one(String sql, String... args) {
        Cursor c = null;
        try {
            c = AppDatabase.getInstance().ensureReadable(null).rawQuery(sql, args);
            // Values come back as text, so a count(*) reads as "6".
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.close();
        }
    }
}
