/*
 * Static helpers that tests share. start() points AppConfig.serverBase at a new StubServer, so
 * every request the app makes goes there. guestLogin() rebuilds the state of a finished first
 * launch.
 */
package app.seltera.com;

import android.app.Application;
import android.os.AsyncTask;

import org.robolectric.RuntimeEnvironment;

import app.tasks.GuestLoginTask;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import server.StubServer;

/**
 * The stand-in server for a test, with the app pointed at it, and a guest signed in the way
 * AppLaunchActivity signs one in.
 */
public final class TestBackend {

    private TestBackend() {
    }

    public static StubServer start() {
        StubServer server = StubServer.start();
        // Must be set before any activity or task makes a request, or it would use the previous
        // base URL.
        AppConfig.serverBase = server.baseUrl();
        return server;
    }

    /**
     * Measures and saves the screen size as the first launch does, signs this device in as a guest
     * against the server and waits until the user and token are stored.
     */
    public static void guestLogin() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsLogger logger = AnalyticsLogger.getInstance();
        AppConfig.screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        AppConfig.screenHeight = app.getResources().getDisplayMetrics().heightPixels;
        logger.saveScreenSize();
        // Runs the same task the launch uses on the thread pool, so the loop below has to wait for
        // it.
        new GuestLoginTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logger.getImei(),
                logger.getUserAgent(), logger.getAndroidId(), "1.0", "1");
        // Waits up to 30 seconds until both the logged-in flag and the Auth token are stored. On
        // timeout it returns quietly and leaves the failure to the caller's assertions.
        long end = System.currentTimeMillis() + 30000;
        while ((!logger.isUserLoggedIn() || logger.getString("Auth", null) == null) && System.currentTimeMillis() < end)
            Screens.settle(100);
    }
}
