package app.seltera.com;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.utils.AppConfig;
import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as its host. It starts the stand-in server, points
 * the app at it, launches AppLaunchActivity (SelteraApplication comes first) and follows each
 * activity a screen starts, printing each screen's text and writing its screenshot to
 * target/screens/. Where a screen waits on a dialog, the dialog's OK is pressed. Run it with the README's start command; plain `mvn test` leaves it out.
 */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        // Set before the launch so the app's first request already goes to this server.
        AppConfig.serverBase = server.baseUrl();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granted up front so the run is not held at a permission request, which the launch
            // makes when storage is not granted.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
            Activity screen = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
            // At most six screens. The run also ends as soon as a screen starts nothing and
            // neither a dialog nor the tutorial button moves it on.
            for (int n = 1; screen != null && n <= 6; n++) {
                Screens.settle(8000);
                // The number prefix keeps screenshots in order and apart when the same activity
                // comes back.
                String name = n + "-" + screen.getClass().getSimpleName();
                System.out.println("== " + name);
                for (String text : Screens.texts(screen))
                    System.out.println("   " + text);
                System.out.println("   screenshot: " + Screens.screenshot(screen, name));
                Activity next = Screens.follow(screen);
                // The dialog is tried first. pressGoOn runs only when no dialog was answered, and
                // follow is tried a second time because the first call used up nothing.
                if (next == null && (Screens.confirmDialog() || pressGoOn(screen))) {
                    // The screen waits on a person: answer its dialog with OK, or press its button.
                    Screens.settle(3000);
                    next = Screens.follow(screen);
                }
                screen = next;
            }
        } finally {
            // Stops the server even when a screen throws.
            server.stop();
        }
    }

    /** The tutorial's own button, once its wait is over, goes on to the lock screen. */
    private static boolean pressGoOn(Activity screen) {
        View button = screen.findViewById(R.id.btnSignIn);
        // Only the tutorial's button counts. While it is disabled its wait is not over, so false
        // ends the loop.
        if (!(screen instanceof TutorialsActivity) || button == null || !button.isEnabled())
            return false;
        return button.performClick();
    }
}
