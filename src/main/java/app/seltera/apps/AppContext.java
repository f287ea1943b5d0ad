package app.seltera.apps;

import android.graphics.drawable.Drawable;

/**
 * State the apps drawer shares across its adapters: the icon shown while an app's own icon is
 * missing, and whether a tap shows the app options instead of launching the app.
 */
public class AppContext {
    /**
     * Static, so every adapter and drawer instance reads the same value; null until assigned.
     */
    public static Drawable defaultIcon = null;
    public static boolean showAppOptions = false;
}
