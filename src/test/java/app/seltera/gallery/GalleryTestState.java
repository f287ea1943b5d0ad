/*
 * Runs before a gallery test to undo what earlier tests in the same JVM left behind. It nulls the
 * static singletons, clears the gallery's shared collections and resets its flags.
 */
package app.seltera.gallery;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Clears what a test before left in the app's process-wide singletons and gallery state (one JVM runs all tests). */
final class GalleryTestState {
    static void reset() throws Exception {
        // Only static, non-final, non-primitive fields are nulled; static primitives and final
        // fields in these classes keep their values.
        for (String name : new String[]{"app.seltera.db.DatabaseHelper", "app.seltera.db.AppDatabase", "app.utils.AnalyticsLogger"})
            for (Field f : Class.forName(name).getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        Field running = app.tasks.PosterDownloader.class.getDeclaredField("running");
        running.setAccessible(true);
        // Clearing running lets PosterDownloader start again in the next test.
        running.set(null, false);
        GalleryState.themeCache.clear();
        GalleryState.categoryNames.clear();
        GalleryState.themeGroups.clear();
        GalleryState.downloadedIds.clear();
        // Puts themeApplying back to false and defaultEnabled back to true.
        GalleryState.themeApplying = false;
        GalleryState.defaultEnabled = true;
    }
}
