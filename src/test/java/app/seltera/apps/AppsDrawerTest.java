/*
 * Drives the lock screen's apps drawer under Robolectric against the backend. Each test first
 * registers four launchable packages with the shadow package manager and empties the
 * installed_apps table and the static AppCache maps, so the drawer has to scan from scratch. The
 * long test opens the drawer and waits out the scan. It then checks the category headers, search,
 * the A–Z sort, launching an installed app, the store-page fallback for a removed one, and the
 * long-press options dialog. The second test calls AppScanTask.scan directly for each package and
 * reads back the category it stored.
 */
package app.seltera.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** The apps drawer from the lock screen, over the apps installed on the device and their Play-Store categories. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppsDrawerTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so no request crosses into another test.
     */
    private StubServer server;
    /**
     * Kept so tearDown can walk the activity through pause, stop and destroy; lock is the activity
     * it built.
     */
    private ActivityController<LockScreenActivity> controller;
    private LockScreenActivity lock;

    /**
     * Makes a package both installed and resolvable as a launcher entry. The ResolveInfo shares
     * the package's ApplicationInfo, so the label the drawer reads is the one given here.
     */
    private static void install(String pkg, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // The intent carries setPackage, so this entry answers only a launcher query scoped to
        // this one package.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        // Registers the Main component as an activity, so the intent the drawer fires at it can be
        // resolved.
        shadowOf(pm).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
    }

    @Before
    public void setUp() {
        // Started before anything else, so the app config points at this server before the lock
        // screen is built.
        server = TestBackend.start();
        install("com.whatsapp", "WhatsApp Messenger");
        install("com.king.candycrushsaga", "Candy Crush Saga");
        install("com.twitter.android", "Xpost");
        install("org.sample.notes", "Sample Notes");
        // The delete runs only when the table exists, since deleting from a missing table would
        // throw. Emptying it forces the categories to be worked out again.
        if (AnalyticsLogger.getInstance().tableExists(null, "installed_apps"))
            AppDatabase.getInstance().ensureWritable(null).delete("installed_apps", null, null);
        // Static state lives on across tests in one JVM, so a flag left set by an earlier run
        // could stop this drawer from starting its own scan.
        AppScanTask.running = false; // a new process: no scan under way
        AppCache.appsByCategory.clear();
        AppCache.categories.clear();
        // setup() runs create, start and resume, so the drawer button is ready to click once this
        // returns.
        controller = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LockScreenActivity.class).putExtra("isFromlock", 1)).setup();
        lock = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the server stops, so no live screen is left calling it.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Searches inside the view of whichever fragment currently sits in R.id.myfragment, not the
     * whole activity. It fails with a NullPointerException if that fragment has no view.
     */
    private View find(int id) {
        return lock.getSupportFragmentManager().findFragmentById(R.id.myfragment).getView().findViewById(id);
    }

    /**
     * Matches a row by the title of the AppItem in its tag, not by its text. A row that is
     * filtered out or not bound ends the test with the label in the message.
     */
    private View appRow(String label) {
        for (View v : allViews(find(R.id.recyclerviewlayout)))
            if (v.getTag() instanceof AppItem && label.equals(((AppItem) v.getTag()).getTitle())) return v;
        throw new AssertionError(label + " not shown");
    }

    /**
     * Depth-first, root first. It returns only views that are attached now, which is why a
     * recycled or off-screen row is not found.
     */
    private static List<View> allViews(View v) {
        List<View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(allViews(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Sends DOWN then UP at (5, 5) in view coordinates. With holdMillis 0 it is a plain tap. With
     * 1000 the main looper runs a full second between the two events, so any pending long-press
     * callback fires before UP. The final 500 ms lets click handlers that were posted run.
     */
    private static void press(View v, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // The UP time is DOWN plus 50 plus the hold: for a 1000 ms hold that is t + 1050.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + holdMillis, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void drawerListsInstalledAppsByCategorySearchesSortsLaunchesAndOffersOptions() throws Exception {
        lock.findViewById(R.id.lock_apps).performClick();
        Screens.settle(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the scan reports back a second after it ends
        Screens.settle(300);
        Screens.screenshot(lock, "apps-drawer");
        List<String> texts = Screens.texts(lock);
        // Four category headers come from four packages, one per category, including the Others
        // bucket, alongside every label.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("COMMUNICATION", "Games", "NEWS & MAGAZINES", "Others",
                "WhatsApp Messenger", "Candy Crush Saga", "Xpost", "Sample Notes")));

        find(R.id.img_search).performClick();
        ((EditText) find(R.id.search_bar)).setText("cand");
        Screens.settle(500);
        texts = Screens.texts(lock);
        assertTrue(texts.toString(), texts.contains("Candy Crush Saga") && !texts.contains("WhatsApp Messenger"));
        // The close icon is clicked twice before sorting; the sort assertion below expects the
        // full Games list back.
        find(R.id.img_close).performClick();
        find(R.id.img_close).performClick();
        Screens.settle(500);

        find(R.id.img_sortby).performClick();
        Screens.settle(500);
        // The sort choice is saved in the appCatSort preference and also reorders the cached
        // category lists, which is what the next line reads.
        assertTrue(AnalyticsLogger.getInstance().getBoolean("appCatSort", false));
        assertEquals("Candy Crush Saga", AppCache.appsByCategory.get("Games").get(0).getTitle());
        Screens.screenshot(lock, "apps-drawer-az");

        press(appRow("WhatsApp Messenger"), 0);
        assertEquals("com.whatsapp", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
        // The package is removed after its row is on screen, so tapping the row must open the
        // store page for it rather than launch it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.king.candycrushsaga");
        press(appRow("Candy Crush Saga"), 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.king.candycrushsaga",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // A one-second hold is long enough to trigger the long-press handler, which shows the
        // options AlertDialog.
        press(appRow("Xpost"), 1000);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof AlertDialog && options.isShowing());
        Screens.screenshot(lock, "apps-options");
    }

    /** The category of one added package, as the screen receiver asks for it, from its Play-Store page. */
    @Test
    public void addedPackagesTakeTheirCategoryFromThePlayStorePage() {
        // The first case uses the "package:" form a package broadcast carries. The query strips
        // it, so both forms must store the bare id. The last package has no store category and
        // must land in Others.
        String[][] cases = {{"package:com.king.candycrushsaga", "Games"}, {"com.twitter.android", "NEWS & MAGAZINES"},
                {"com.whatsapp", "COMMUNICATION"}, {"org.sample.notes", "Others"}};
        for (String[] c : cases) {
            // scan() runs synchronously here, so its row is in the table before the query below.
            new AppScanTask(c[0], true, false, null).scan();
            // c[0] is the assertion message, so a failure names the package that went wrong.
            assertEquals(c[0], c[1], one("Select appCategory FROM installed_apps where appId = ?", c[0].replace("package:", "")));
        }
    }

    /**
     * Returns the first column of the first row, or null when nothing matches. The finally block
     * closes the cursor even if getString throws.
     */
    private static String one(String sql, String... args) {
        android.database.Cursor c = AppDatabase.getInstance().ensureReadable(null).rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
