/*
 * Immutable value holder for one entry of the apps drawer: the constructor fills five final fields
 * and the getters only return them, so an item never changes after it is built.
 */
package app.seltera.apps;

/**
 * One app of the apps drawer: an installed_apps row, or a recommended app with its store link and
 * icon.
 */
public class AppItem {
    private final String packageName;
    private final String title;
    private final String section;
    private final String url;
    /**
     * Null for entries built from installed_apps rows by AnalyticsLogger.loadInstalledApps.
     */
    private final String iconUri;

    public AppItem(String packageName, String title, String section, String url, String iconUri) {
        this.packageName = packageName;
        this.title = title;
        this.section = section;
        this.url = url;
        this.iconUri = iconUri;
    }

    /** The package name, also the key of the icon cache. */
    public String getPackageName() {
        return packageName;
    }

    /** The title shown under the icon. */
    public String getTitle() {
        return title;
    }

    /** The section (category) the app is listed under. */
    public String getSection() {
        return section;
    }

    /** The store or web link. */
    public String getUrl() {
        return url;
    }

    /** The icon's URI, for a recommended app. */
    public String getIconUri() {
        return iconUri;
    }
}
