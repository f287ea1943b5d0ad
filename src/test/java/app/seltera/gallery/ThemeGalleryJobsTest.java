/*
 * Drives the lock screen's themes tab through the real UI against the test server, then checks the
 * result on screen, in the server's request log and in the bgtheme_posters table. Each test starts
 * from a reset gallery state, a mounted external storage with the needed permissions, a guest
 * login and a freshly built LockScreenActivity. Shared helpers find the visible fragment of a
 * type, a visible text, and a card's button beside its title. Some tests call ThemeDownloader
 * directly to check retry and error handling.
 */
package app.seltera.gallery;

import android.Manifest;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The themes tab (category 0 of the lock screen) against the stand-in server's theme endpoints. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeGalleryJobsTest {
    private StubServer server;
    private ActivityController<LockScreenActivity> controller;
    private LockScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts and before the activity is built.
        GalleryTestState.reset();
        server = TestBackend.start();
        // Storage is mounted and permissions are granted before the activity is built, so it
        // starts as if they had already been given.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        TestBackend.guestLogin();
        // The same isFromlock extra that TabsFixture.open uses.
        controller = Robolectric.buildActivity(LockScreenActivity.class,
                new android.content.Intent().putExtra("isFromlock", 1)).setup();
        // The controller is kept so the recreation test can rebuild the activity.
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the themes tile of the lock screen and pulls the gallery to refresh. */
    private ThemeGalleryFragment2 openThemes(boolean refresh) {
        ((ViewGroup) activity.findViewById(R.id.lock_categories)).getChildAt(0).performClick();
        Screens.settle(1500);
        // Only a visible gallery counts, so a gallery hidden behind another screen is not
        // returned.
        ThemeGalleryFragment2 gallery = find(activity.getSupportFragmentManager(), ThemeGalleryFragment2.class);
        if (refresh) {
            // The refresh is called directly rather than by a swipe, and settle then gives the
            // theme list request time to finish.
            gallery.onRefresh();
            Screens.settle(4000);
        }
        return gallery;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Depth-first search. A visible instance of the type is returned first, and then the
            // child managers are searched. Fragments without a view are not searched, which skips
            // fragments that are detached or not yet created.
            if (type.isInstance(f) && f.isVisible()) return (T) f;
            T inner = f.getView() == null ? null : find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The visible view whose text is the given one (first found), or null. */
    private static TextView text(View view, String text) {
        // A hidden view cuts off its whole subtree, so a matching text inside a GONE parent is
        // never returned.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters, so styled (spanned) text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A card's view (R.id.btnSend or R.id.img_delete) beside the card title, the first one shown. */
    private View card(String title, int id) {
        View found = card(activity.getWindow().getDecorView(), title, id);
        assertNotNull(title + " shown", found);
        return found;
    }

    private static View card(View view, String title, int id) {
        // isShown also checks the ancestors, so cards on a hidden page are skipped.
        if (!view.isShown()) return null;
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            // The button is looked up under the title's parent, so it must sit in the same
            // container as the title.
            View target = ((View) view.getParent()).findViewById(id);
            // A title whose button is missing or hidden gives null, and the loop above moves on to
            // the next matching title.
            return target != null && target.isShown() ? target : null;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i), title, id);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The column name is joined into the SQL, while themeId is passed as a bound argument. When no
     * row exists the result is -1, which no 0/1 flag can be.
     */
    private static int posterColumn(int themeId, String column) {
        Cursor c = AppDatabase.getInstance().ensureReadable(null).rawQuery(
                "SELECT " + column + " FROM bgtheme_posters WHERE themeId = ?", new String[]{String.valueOf(themeId)});
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            // The cursor is closed even when getInt throws.
            c.close();
        }
    }

    private boolean onLockScreen() {
        // The category strip is used as the sign that the gallery has closed and the lock screen
        // is back.
        return activity.findViewById(R.id.lock_categories) != null && activity.findViewById(R.id.lock_categories).isShown();
    }

    @Test
    public void galleryShowsCategoriesRefreshesAndSearches() throws Exception {
        openThemes(false);
        Screens.settle(3000);
        // Counted after the first load has settled, so the assertion below sees only the request
        // made by the one refresh.
        int fetched = themeListRequests();
        openThemesRefreshOnly();
        assertEquals(fetched + 1, themeListRequests());
        java.util.List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("Lock screen gallery") && texts.contains("Offline Themes")
                && texts.contains("Downloadable themes") && texts.contains("Ocean") && texts.contains("View all"));
        // Festive appears only after it is stored as a pushed theme in the download test.
        assertFalse(texts.contains("Festive")); // not for display
        shot("themes-gallery");

        activity.findViewById(R.id.img_search).performClick();
        ((EditText) activity.findViewById(R.id.search_bar)).setText("OCEAN");
        Screens.settle(1000);
        texts = Screens.texts(activity);
        // Typing "OCEAN" still finds Ocean, so the search ignores letter case.
        assertTrue(texts.toString(), texts.contains("Ocean") && !texts.contains("Desert"));
        shot("themes-search");
        ((EditText) activity.findViewById(R.id.search_bar)).setText("zebra"); // matches nothing
        Screens.settle(1000);
        // The empty result from the search is left in place before closing, which checks that
        // closing restores the full gallery.
        activity.findViewById(R.id.img_back).performClick(); // closes the search: all comes back
        Screens.settle(1000);
        assertTrue(Screens.texts(activity).toString(), Screens.texts(activity).contains("Lock screen gallery"));
    }

    /** Lets the screen's fade transitions end, then writes its screenshot. */
    private void shot(String name) throws Exception {
        Screens.settle(300);
        // The extra second on the main looper lets fade animations finish before the screenshot is
        // taken.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Screens.screenshot(activity, name);
    }

    private int themeListRequests() {
        int n = 0;
        // endsWith matches only the list endpoint, so downloads such as /theme/5 are not counted.
        for (Object r : server.requests()) if (String.valueOf(r).endsWith("/rest/theme/")) n++;
        return n;
    }

    private void openThemesRefreshOnly() {
        find(activity.getSupportFragmentManager(), ThemeGalleryFragment2.class).onRefresh();
        Screens.settle(4000);
    }

    @Test
    public void downloadApplyAndDeleteThemes() throws Exception {
        openThemes(true);
        // Ocean is theme 5, as the request and posterColumn(5) checks below show.
        View ocean = card("Ocean", R.id.btnSend);
        assertEquals("Download", ((TextView) ocean).getText().toString());
        ocean.performClick();
        Screens.settle(4000);
        assertTrue(server.requests().toString().contains("/theme/5"));
        assertEquals(1, posterColumn(5, "isdownloaded"));
        assertEquals("Apply", ((TextView) card("Ocean", R.id.btnSend)).getText().toString());
        shot("themes-downloaded");

        // On a downloaded theme, the button now applies it and closes the gallery.
        card("Ocean", R.id.btnSend).performClick();
        Screens.settle(1000);
        assertTrue(onLockScreen());
        assertEquals(5, AnalyticsLogger.getInstance().getInt("appliedTheme", -1));
        assertNotNull(AppConfig.backgroundDrawable);
        shot("themes-applied");

        // A theme sent to be applied (as a push stores it) is labelled Download and fetched when applied.
        AnalyticsLogger.getInstance().saveThemesFromJson(new JSONObject("{\"entryId\":2,\"themeName\":\"Festive\","
                + "\"themeCategory\":\"Festivals\",\"updatedTimestamp\":\"1\",\"themeCoverPhotoUrl\":"
                + "\"https://cdn.example/images/themes/2/cover.jpg\"}"), false);
        // The pushed theme has no downloaded data, so it shows Download. One tap downloads theme 2
        // and applies it.
        openThemes(false);
        View festive = card("Festive", R.id.btnSend);
        assertEquals("Download", ((TextView) festive).getText().toString());
        festive.performClick();
        Screens.settle(4000);
        assertTrue(onLockScreen());
        assertEquals(2, AnalyticsLogger.getInstance().getInt("appliedTheme", -1));
        assertTrue(server.requests().toString().contains("/theme/2"));
        assertEquals(1, posterColumn(2, "isdownloaded"));

        openThemes(false);
        // The offline strip holds id 0, Festive and Ocean, so Ocean's delete button becomes
        // reachable there.
        activity.findViewById(R.id.right_arrow).performClick(); // the offline strip: id 0, Festive, Ocean
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        card("Ocean", R.id.img_delete).performClick();
        shot("themes-delete");
        // Confirms the delete dialog. The row stays with isdownloaded 0, so Ocean goes back to
        // Download.
        assertTrue(Screens.confirmDialog());
        Screens.settle(500);
        assertEquals(0, posterColumn(5, "isdownloaded"));
        assertEquals("Download", ((TextView) card("Ocean", R.id.btnSend)).getText().toString());
    }

    @Test
    public void viewAllAndCustomiseOneThemeGroup() throws Exception {
        openThemes(true);
        text(activity.getWindow().getDecorView(), "View all").performClick();
        Screens.settle(1500);
        assertNotNull(find(activity.getSupportFragmentManager(), SubGalleryFragment.class));
        java.util.List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("Nature") && texts.contains("Mountains") && texts.contains("Desert"));
        // Mountains (theme 4) has one image, so downloading it makes one theme group.
        card("Mountains", R.id.btnSend).performClick(); // one image: one theme group
        Screens.settle(4000);
        assertEquals(1, posterColumn(4, "isdownloaded"));
        assertEquals("Apply", ((TextView) card("Mountains", R.id.btnSend)).getText().toString());
        shot("themes-viewall");

        activity.onBackPressed();
        Screens.settle(1000);
        // Back in the main gallery, the customise card opens ThemeGalleryFragment.
        card("Make Your Own Theme", R.id.btnSend).performClick();
        Screens.settle(1500);
        ThemeGalleryFragment customise = find(activity.getSupportFragmentManager(), ThemeGalleryFragment.class);
        assertNotNull(customise);
        // The single row is the group just downloaded, and its check mark is shown.
        assertEquals(1, customise.recyclerView.getAdapter().getItemCount());
        assertTrue(customise.recyclerView.getChildAt(0).findViewById(R.id.img_check).isShown());
        shot("themes-customise");
        activity.findViewById(R.id.btnapply).performClick();
        Screens.settle(2500);
        assertTrue(onLockScreen());
        // Applying the customise selection leaves theme 4's isenabled at 0 and stores
        // isdefaultenabled as 1.
        assertEquals(0, posterColumn(4, "isenabled"));
        assertEquals(1, AnalyticsLogger.getInstance().getInt("isdefaultenabled", 0));
    }

    /** The view-all grid still holds its category's themes after the system recreates the screen (e.g. on rotation). */
    @Test
    public void viewAllKeepsItsThemesWhenTheScreenIsRecreated() throws Exception {
        openThemes(true);
        text(activity.getWindow().getDecorView(), "View all").performClick();
        Screens.settle(1500);
        // recreate returns a new activity, so the field is replaced and every later lookup uses
        // the new window.
        activity = controller.recreate().get();
        Screens.settle(1500);
        assertNotNull(find(activity.getSupportFragmentManager(), SubGalleryFragment.class));
        java.util.List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("Nature") && texts.contains("Mountains") && texts.contains("Desert"));
    }

    /** A theme the server no longer has: one retry of the same theme, then the error toast, and the download state is cleared. */
    @Test
    public void themeRequestFailingTwiceRetriesOnceAndShowsTheError() throws Exception {
        // Theme 99 is one the server does not have. Called straight from the task, no gallery
        // needs to be open.
        new app.tasks.ThemeDownloader(99, null, null, false, null, null).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        Screens.settle(3000);
        String requests = server.requests().toString();
        // Splitting on the path and subtracting one counts its occurrences. For example, text
        // holding it twice splits into three pieces, which gives 2. Some text must follow the last
        // match, because split drops trailing empty strings.
        assertEquals(requests, 2, requests.split("/app/rest/theme/99").length - 1);
        // The retry asks for the same theme again, never theme 0.
        assertFalse(requests, requests.contains("/app/rest/theme/0"));
        assertEquals(activity.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
        // The default is 0, so only a stored -1 passes, which shows the downloading id was
        // cleared.
        assertEquals(-1, AnalyticsLogger.getInstance().getInt("downloadingthemeId", 0));
    }

    /** A theme the server lists with no images: the download error toast, and the download state is reset. */
    @Test
    public void themeWithNoImagesShowsTheDownloadError() throws Exception {
        // Theme 7 is listed by the server but has no images.
        new app.tasks.ThemeDownloader(7, null, null, false, null, null).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        Screens.settle(3000);
        assertEquals(activity.getString(R.string.downloadtheme_error), ShadowToast.getTextOfLatestToast());
        assertTrue(AnalyticsLogger.getInstance().getBoolean("resetdownloadvars", false));
    }
}
