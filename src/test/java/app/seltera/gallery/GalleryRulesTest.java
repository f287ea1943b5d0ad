/*
 * Checks the themes gallery's rules against the static GalleryState caches, so every test first
 * resets them. cache() fills categoryNames and themeCache in argument order. GalleryAdapter2 turns
 * those into row view types. ThemeGalleryFragment2.filterThemes rewrites the cache in place and
 * sets showOfflineThemes. The customise test saves a poster and three images in AppDatabase, hosts
 * ThemeGalleryFragment in a real LockScreenActivity, applies selections, and reads each image's
 * activeStatus back in id order.
 */
package app.seltera.gallery;

import android.database.Cursor;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the themes gallery rests on: its row mapping, the search filter, the customise id list. */
@RunWith(SelteraRunner.class)
public class GalleryRulesTest {

    /**
     * Every constructor argument is fixed except id, name and the last one, flag.
     */
    private static ThemeItem theme(int id, String name, int flag) {
        return new ThemeItem(id, name, null, null, -1, null, 1, 1, 0, flag);
    }

    /**
     * Takes name and ThemeItem[] pairs; an odd count fails with ArrayIndexOutOfBounds. The lists
     * are copied into ArrayLists so filterThemes can remove from them.
     */
    private static void cache(Object... categoryThenThemes) {
        GalleryState.themeCache.clear();
        GalleryState.categoryNames.clear();
        for (int i = 0; i < categoryThenThemes.length; i += 2) {
            GalleryState.categoryNames.add((String) categoryThenThemes[i]);
            GalleryState.themeCache.put((String) categoryThenThemes[i], new ArrayList<>(Arrays.asList((ThemeItem[]) categoryThenThemes[i + 1])));
        }
    }

    /**
     * Joins each position's view type with spaces, for example "0 3 1".
     */
    private static String types(GalleryAdapter2 adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) out.append(adapter.getItemViewType(i)).append(' ');
        return out.toString().trim();
    }

    @Test
    public void rowsMapOfflineAndOnlineGroups() {
        GalleryAdapter2 adapter = new GalleryAdapter2();
        cache("Offline Themes", new ThemeItem[]{theme(0, "Make Your Own Theme", 1)}, "Nature", new ThemeItem[]{theme(1, "Ocean", 0)});
        ThemeGalleryFragment2.showOfflineThemes = true; // header, list, divider, header, title, list, divider
        // With offline shown, the offline group gives list and divider with no title (3 1). Nature
        // gives title, list, divider (2 3 1). One header 0 comes first.
        assertEquals("0 3 1 0 2 3 1", types(adapter));
        ThemeGalleryFragment2.showOfflineThemes = false; // header, then title, list, divider per group
        assertEquals("0 2 3 1 2 3 1", types(adapter));
        cache("Offline Themes", new ThemeItem[]{theme(0, "Make Your Own Theme", 1)});
        ThemeGalleryFragment2.showOfflineThemes = true;
        assertEquals("0 3 1", types(adapter));
        GalleryState.themeCache.clear();
        // An empty cache still yields one row, of type -1.
        assertEquals("-1", types(adapter));
    }

    @Test
    public void searchMatchesCategoriesAndTitlesWhateverTheCase() {
        String offline = "Offline Themes";
        cache(offline, new ThemeItem[]{theme(0, "Make Your Own Theme", 1), theme(5, "Ocean", 1)},
                "Nature", new ThemeItem[]{theme(5, "Ocean", 1), theme(6, "Ocean Dunes", 0)}, "Art", new ThemeItem[]{theme(3, "Waves", 0)});
        // The uppercase query matches titles written as "Ocean", so the search ignores case. Art
        // has no match and drops out, leaving two categories, and the offline flag stays on.
        new ThemeGalleryFragment2().filterThemes("OCEAN");
        // A flag 1 theme stays only in the offline category.
        assertEquals(Arrays.asList(5), ids(offline));
        assertEquals(Arrays.asList(6), ids("Nature"));
        assertEquals(2, GalleryState.themeCache.size());
        assertTrue(ThemeGalleryFragment2.showOfflineThemes);

        cache(offline, new ThemeItem[]{theme(0, "Make Your Own Theme", 1)}, "Art", new ThemeItem[]{theme(3, "Waves", 0)});
        new ThemeGalleryFragment2().filterThemes("Art"); // a category title match keeps all its themes
        assertEquals(Arrays.asList(3), ids("Art"));
        assertEquals(1, GalleryState.themeCache.size());
        // A query of only blanks leaves the cache as it was.
        new ThemeGalleryFragment2().filterThemes("  ");
        assertEquals(1, GalleryState.themeCache.size());
    }

    /**
     * Fails with a NullPointerException if the category was filtered out of the cache.
     */
    private static ArrayList<Integer> ids(String category) {
        ArrayList<Integer> out = new ArrayList<>();
        for (ThemeItem t : GalleryState.themeCache.get(category)) out.add(t.getId());
        return out;
    }

    @Test
    public void customiseAppliesTheChosenImageIds() throws Exception {
        GalleryTestState.reset();
        AppDatabase.getInstance().saveBgThemePoster(1, "Nature", "Nature", null, -1, null, "1", 1, 0, 1, 1, 0, null, null, false);
        for (int image = 1; image <= 3; image++) {
            // Image 2 gets 0 in the argument where the others get 1, and it is the one missing
            // from downloadedIds below.
            AppDatabase.getInstance().saveBgThemeImage(1, image, "https://cdn.example/images/themes/1/" + image + ".jpg", -1,
                    "/none/" + image + ".jpg", "1", image == 2 ? 0 : 1, 1, 1, null, null);
            AnalyticsLogger.getInstance().updateDownloadStatus(0, image, true);
        }
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.myfragment, ThemeGalleryFragment.newInstance(activity)).commitNow();
        assertEquals(Arrays.asList(1, 3), GalleryState.downloadedIds);
        activity.findViewById(R.id.btnapply).performClick(); // "[1, 3]" -> id IN (1, 3)
        Screens.settle(1500);
        // Rows in id order: images 1 and 3 active, 2 not.
        assertEquals("101", activeStatus());

        ThemeGalleryFragment customise = ThemeGalleryFragment.newInstance(activity);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.myfragment, customise).commitNow();
        // Clear all then select all takes in image 2 as well. Clicking the first row then
        // deselects image 1, so applying gives "011".
        activity.findViewById(R.id.btnclearall).performClick();
        activity.findViewById(R.id.btnSelectall).performClick();
        Screens.settle(500);
        customise.recyclerView.getChildAt(0).performClick();
        activity.findViewById(R.id.btnapply).performClick();
        Screens.settle(1500);
        assertEquals("011", activeStatus());
    }

    /**
     * Joins each image's activeStatus in id order into a string such as "101".
     */
    private static String activeStatus() {
        Cursor c = AppDatabase.getInstance().ensureReadable(null).rawQuery("SELECT activeStatus FROM bgtheme_images ORDER BY id", null);
        StringBuilder active = new StringBuilder();
        while (c.moveToNext()) active.append(c.getInt(0));
        c.close();
        return active.toString();
    }
}
