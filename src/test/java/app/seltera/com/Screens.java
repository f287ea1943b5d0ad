package app.seltera.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the start and the tests share: letting the app's background work (AsyncTasks, Volley)
 * finish on the main looper, following the activity a screen starts, and reading what a screen
 * shows.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs the main looper for about this long, its clock keeping pace with real time, so that
     * delayed posts run and background work (AsyncTasks, Volley) is delivered.
     */
    public static void settle(long millis) {
        // The deadline uses the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Advances the looper 50 ms and then really sleeps 50 ms. Background threads run in
            // real time, so this gives them time and then runs what they posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the app's background tasks have been idle for a second (at most
     * maxMillis), however long a loaded machine takes.
     */
    public static void quiet(long maxMillis) {
        // Only AsyncTask's pool is watched; requests on Volley's own threads are not counted.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + maxMillis;
        // calm counts back-to-back 100 ms rounds with the pool empty; any busy round resets it to
        // 0. Ten calm rounds make about a second. The deadline is checked only between rounds, so
        // it can be passed by one round.
        for (int calm = 0; calm < 10 && System.currentTimeMillis() < end; ) {
            settle(100);
            calm = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? calm + 1 : 0;
        }
    }

    /** Creates and shows the activity that the given one started last, or returns null. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity gives the next intent or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Implicit intents give null instead of being built.
        if (next == null || next.getComponent() == null)
            return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup takes the activity through create, start and resume, as a launch would.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the positive button of the dialog on top, if one is showing; false if none. */
    public static boolean confirmDialog() {
        // Only the latest dialog is checked; an older dialog still showing beneath it goes unseen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
            return false;
        Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // A hidden positive button counts as no button.
        if (ok == null || ok.getVisibility() != View.VISIBLE)
            return false;
        ok.performClick();
        return true;
    }

    /** The text of every visible TextView on the activity and the dialog on top of it. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree. Texts are trimmed,
        // blanks dropped, and the order is depth-first.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity (and the dialog on top of it) into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While a dialog is showing, its window is drawn instead of the activity's.
        if (dialog != null && dialog.isShowing())
            decor = dialog.getWindow().getDecorView();
        // A view not yet laid out has size 0, which createBitmap rejects, so the bitmap is at
        // least 1 × 1.
        int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
