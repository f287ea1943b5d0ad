/*
 * Keeps the installed_apps table in step with the apps on the device that can be launched, working
 * on a background thread. Given a package name, it either saves that one app with a store category
 * or deletes its row. Given none, it loads the stored ids, saves every launchable app, deletes
 * stored ids that were not found, and then fetches categories for the apps it saved. A category
 * comes from the app's Play Store page: Jsoup fetches it and the id of the genre link is turned
 * into a label. The static running flag is true while scan runs; finishScan then either calls back
 * the AppsFragment after one second or releases the task's state at once.
 */
package app.seltera.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;

import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppScanTask extends AsyncTask<String, Void, String> {
    /**
     * Static, so all instances share it; scan sets it true and clears it in its outer finally
     * block.
     */
    public static boolean running = false;
    private final String categoryPrefix = "category/";
    /**
     * Length of categoryPrefix: "category/" has 9 characters, so index plus 9 lands on the first
     * character of the category id.
     */
    private final int categoryPrefixLength = 9;
    private final String gameCategoryMarker = "GAME_";
    /**
     * In a full scan, false skips packages whose row already has a category; in single-package
     * mode, false means delete the package instead.
     */
    private boolean fetchCategory = true;
    private boolean notifyOnFinish = false;
    /**
     * Set by saveWithCategory and deleteApp; when true, scan's finally block tells AnalyticsLogger
     * the app list changed.
     */
    private boolean needsRefresh = false;
    private String targetPackage = null;
    private PackageManager packageManager = null;
    /**
     * Packages found here get the Others category without a fetch. The test is a substring search
     * of this comma-separated string, so any name contained in it matches, e.g.
     * com.android.calculator inside com.android.calculator2.
     */
    private final String systemPackages = "com.android.providers.downloads.ui, com.android.contacts, com.android.gallery3d, com.android.vending, com.android.calculator2, com.android.calculator, com.android.deskclock, com.android.messaging, com.android.settings, com.android.stk";
    private Handler handler = new Handler();
    /**
     * Ids read from the table at the start of a full scan; each installed package is struck off,
     * so the ids left over are deleted as stale.
     */
    private ArrayList<String> installedIds = new ArrayList<String>();
    /**
     * Packages saved in the first pass, kept without duplicates, that get a category in the second
     * pass.
     */
    private ArrayList<String> addedPackages = new ArrayList<String>();
    private AppsFragment listener;

    /**
     * packageName selects single-package mode when longer than one character; the delayed callback
     * happens only when notify is true and fragment is an AppsFragment.
     */
    public AppScanTask(String packageName, boolean detect, boolean notify, Fragment fragment) {
        this.targetPackage = packageName;
        this.fetchCategory = detect;
        this.notifyOnFinish = notify;

        if (fragment instanceof AppsFragment) {
            this.listener = (AppsFragment) fragment;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return scan(params);
    }
    @Override
    protected void onPostExecute(String result) {
        finishScan(result);
    }

    protected String scan(String... params) {
        List<ApplicationInfo> packages = null;
        try {
            running = true;

            packageManager = AppConfig.appContext.getPackageManager();

            if (this.targetPackage != null && this.targetPackage.length() > 1) {
                // A contains test, so any target that includes this app's own package name is
                // ignored.
                if (this.targetPackage.contains(AppConfig.appContext.getPackageName())) {
                    return null;
                }

                // Strips the prefix, e.g. "package:com.example.app" becomes "com.example.app".
                if (this.targetPackage.contains("package:")) {
                    this.targetPackage = this.targetPackage.replace("package:", "");
                }

                if (this.fetchCategory) {
                    saveWithCategory(this.targetPackage);
                }
                else {
                    deleteApp(this.targetPackage);
                }
            }
            else {
                // Must run before the loop so that each installed package can be struck off the
                // stored ids.
                loadInstalledIds();

                // Only apps that have a launch intent are kept.
                packages = filterLaunchable(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
                addedPackages = new ArrayList<>();

                try {
                    for (final ApplicationInfo appInfo : packages) {
                        final String appPackage = appInfo.packageName;
                        if (appPackage == null || appPackage.equals(AppConfig.appContext.getPackageName() )) continue;

                        try {
                            if (installedIds != null) {
                                // Struck off before the hasCategory skip, so a skipped app still
                                // counts as installed and its row is not deleted.
                                installedIds.remove(appPackage);
                            }

                            if (this.fetchCategory == false && hasCategory(appPackage)) {
                                continue;
                            }

                            if(appInfo != null) {
                                String appName = (String) appInfo.loadLabel(packageManager);
                                // A label shorter than four characters falls back to
                                // getApplicationLabel.
                                if(appName == null || appName.length() < 4) {
                                    appName = packageManager.getApplicationLabel(appInfo).toString();
                                }

                                // Stored with a null category here; the category is filled in by
                                // the second pass.
                                saveApp(appPackage, appName);
                            }
                        }
                        catch (final Exception ex) { }
                    }

                    // Ids still listed here are stored but no longer installed
                    deleteStaleIds();

                    // Second pass: each launchable app has a row from the first pass before any
                    // store page is fetched.
                    if (addedPackages != null && addedPackages.size() > 0) {
                        for(String appPackage : addedPackages) {
                            saveWithCategory(appPackage);
                        }
                    }
                }
                catch (final Exception ex) { }
                finally {
                    if (packages != null) {
                        packages.clear();
                    }
                }
            }
        }
        catch (final Exception ex) { }
        finally {
            // Runs on every exit path, including the early returns, so running never stays true
            // after scan ends.
            running = false;
            if (needsRefresh) {
                AnalyticsLogger.getInstance().notifyAppsChanged(AppsFragment.sortAlphabetically);
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread through onPostExecute.
     */
    protected void finishScan(final String reload) {
        try {
            if (this.notifyOnFinish && this.listener != null) {
                // The callback runs one second later on this handler; reset then removes any other
                // pending posts and drops the handler.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        listener.onScanFinished();
                        reset();
                    }
                }, 1000);
            }
            else {
                reset();
            }
        }
        catch (final Exception ex) { }
    }

    /**
     * An exception for one package drops only that package from the result.
     */
    private List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> packages) {
        final List<ApplicationInfo> result = new ArrayList<>();
        String appPackage = null;
        for(ApplicationInfo info : packages) {
            try {
                appPackage = info.packageName;
                if(packageManager.getLaunchIntentForPackage(appPackage) != null) {
                    result.add(info);
                }
            }
            catch (final Exception e){ }
        }
        return result;
    }

    /**
     * Writes the row with a null category and records the package for the category pass; the
     * link's hl parameter comes from the app_lang string resource.
     */
    private void saveApp(final String appPackage, final String appName) {
        final String playStoreLink = "https://play.google.com/store/apps/details?id=" + appPackage + "&hl=" + AppConfig.appContext.getString(R.string.app_lang);
        try {
            AppDatabase.getInstance().saveInstalledApp(appPackage, appName, null, playStoreLink);

            if (addedPackages == null) {
                return;
            }

            if (addedPackages.contains(appPackage) == false) {
                addedPackages.add(appPackage);
            }
        }
        catch (final Exception ex) { }
    }

    private void saveWithCategory(final String appPackage) {
        // Without a network connection it returns before writing anything, so the app keeps
        // whatever row it already had.
        if (AnalyticsLogger.getInstance().isNetworkAvailable() == false) {
            return;
        }

        final String playStoreLink = "https://play.google.com/store/apps/details?id=" + appPackage + "&hl=" + AppConfig.appContext.getString(R.string.app_lang);

        try {
            // Set before any fetch, so a refresh is asked for even if no category is found.
            this.needsRefresh = true;

            String category = null;

            if (systemPackages.contains(appPackage) == false) {
                try {
                    Document doc = Jsoup.connect(AppConfig.rewriteUrl(playStoreLink)).get();

                    long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime < 3000L && doc == null) { }

                    Elements categoryLinks = null;
                    if (doc != null) {
                        categoryLinks = doc.select("a[itemprop=genre]");
                        Element categoryTag = doc.select("a[itemprop=genre]").first();
                        if (categoryTag != null) {
                            categoryTag.text();
                        }
                    }

                    if (categoryLinks != null) {
                        // The category id follows "category/" in the store link
                        String categoryLink = categoryLinks.attr("abs:href");
                        if (categoryLink != null && categoryLink.length() > 4 && categoryLink.contains(categoryPrefix)) {
                            // For a link ending in ".../store/apps/category/TOOLS", indexOf finds
                            // "category/" and adding 9 leaves "TOOLS".
                            category = categoryLink.substring(categoryLink.indexOf(categoryPrefix) + categoryPrefixLength, categoryLink.length());
                            if (category != null && category.length() > 1) {
                                // Any id containing GAME_, such as GAME_PUZZLE, becomes the games
                                // string resource.
                                if (category.contains(gameCategoryMarker)) {
                                    category = AppConfig.appContext.getString(R.string.games);
                                }
                                else {
                                    if(category.contains("&amp;")){
                                        category = category.replace("&amp;", " & ");
                                    }

                                    // _AND_ is replaced before plain underscores, e.g.
                                    // MAPS_AND_NAVIGATION becomes "MAPS & NAVIGATION" rather than
                                    // "MAPS AND NAVIGATION".
                                    if (category.contains("_AND_")) {
                                        category = category.replace("_AND_"," & ");
                                    }

                                    if (category.contains("_")) {
                                        category = category.replace("_"," ");
                                    }
                                }
                            }
                        }
                    }
                }
                catch (IOException e){
                    // A failed fetch files the app under Others; other exceptions fall to the
                    // outer catch and nothing is saved.
                    category = AppConfig.appContext.getString(R.string.category_others);
                }
            }
            else {
                category = AppConfig.appContext.getString(R.string.category_others);
            }

            // If no category was parsed, nothing is written and the first-pass row keeps its null
            // category.
            if(category != null && category.length() > 0) {
                String appName = null;
                try {
                    // Loaded here if scan has not set it, or reset has cleared it.
                    if (packageManager == null) {
                        packageManager = AppConfig.appContext.getPackageManager();
                    }

                    ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
                    if(appInfo != null) {
                        appName = (String) appInfo.loadLabel(packageManager);
                        if(appName == null || appName.length() < 4) {
                            appName = packageManager.getApplicationLabel(appInfo).toString();
                        }
                    }
                }
                catch (final Exception ex) { }

                // appName is still null if the lookup failed.
                AppDatabase.getInstance().saveInstalledApp(appPackage, appName, category, playStoreLink);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every row with this appId; needsRefresh is set before the delete, so even a failed
     * delete asks for a refresh.
     */
    private void deleteApp(final String packageName) {
        SQLiteDatabase db = null;
        try {
            this.needsRefresh = true;
            db = AppDatabase.getInstance().ensureWritable(null);
            db.delete("installed_apps", "appId = ?", new String[] { packageName });
        }
        catch (final SQLiteException ex) { }
        catch (final Exception ex) { }
    }

    /**
     * True only when a row exists and its appCategory is longer than two characters. A missing
     * row, a null or short category, or any error gives false, so a full scan with fetchCategory
     * false saves the app again.
     */
    private boolean hasCategory(final String packageName) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = AppDatabase.getInstance().ensureReadable(null);
            cursor = db.rawQuery("Select appCategory FROM installed_apps WHERE appId = ?", new String[] { packageName });

            if (cursor == null || cursor.moveToFirst() == false) {
                return false;
            }

            int index = cursor.getColumnIndex("appCategory");
            String category = cursor.getString(index);

            if (category == null || category.length() <= 2) {
                return false;
            }
        }
        catch (final SQLiteException ex) {
            return false;
        }
        catch (final Exception ex) {
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Rebuilds installedIds from every stored appId, skipping nulls and repeats; after an error
     * the list holds whatever was read before it.
     */
    private void loadInstalledIds() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            installedIds = new ArrayList<>();

            db = AppDatabase.getInstance().ensureReadable(null);
            cursor = db.rawQuery("Select appId FROM installed_apps", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String packageName = cursor.getString(cursor.getColumnIndex("appId"));
                    if (packageName != null && installedIds.contains(packageName) == false) {
                        installedIds.add(packageName);
                    }
                }
            }
        }
        catch (final SQLiteException ex) {
        }
        catch (final Exception ex) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes each stored id that the full scan did not strike off as installed.
     */
    private void deleteStaleIds() {
        try {
            if (installedIds != null && installedIds.size() > 0) {
                for (String packageName : installedIds) {
                    deleteApp(packageName);
                }
            }
        }
        catch (final Exception ex) { }
    }

    /**
     * Drops the lists, package manager, listener and handler, so the task no longer refers to the
     * fragment; the handler's pending posts are removed before it is nulled.
     */
    private void reset() {
        try {
            if (installedIds != null) {
                installedIds.clear();
            }
            this.installedIds = null;

            if (addedPackages != null) {
                addedPackages.clear();
            }

            this.addedPackages = null;
            this.targetPackage = null;
            this.packageManager = null;
            this.listener = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
        catch (final Exception ex) { }
    }
}
