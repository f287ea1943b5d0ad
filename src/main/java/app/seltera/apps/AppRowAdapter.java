/*
 * Binds one horizontal row of app tiles. setApps copies a list of AppItem, onBindViewHolder fills
 * each tile with a title and an icon, and touch handlers launch the tapped app, open its link or
 * offer options for it. Tiles in the recommended section load their icon from a URI. All other
 * tiles take a Drawable from the shared static iconCache, fetching and storing it on a miss.
 * preloadIcons fills the same cache on a background thread from AppCache.packageNames, so each
 * access to the cache here is made under the AppRowAdapter class lock. The bound AppItem is stored
 * as the tile view's tag, and that is how the click listener finds it.
 */
package app.seltera.apps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.TouchGestureHandler;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class AppRowAdapter extends RecyclerView.Adapter<AppRowAdapter.AppViewHolder> {

    /**
     * Shared by every row adapter and by the preload task, keyed by package name. A stored value
     * may be null when no icon was found. Here it is read and written only inside synchronized
     * (AppRowAdapter.class) blocks.
     */
    public static HashMap<String, Drawable> iconCache = new HashMap<>();

    private ArrayList<AppItem> apps = new ArrayList<>();
    /**
     * Holds only the most recently inflated tile; each holder keeps its own view.
     */
    private View rowView = null;
    /**
     * Scratch fields that are reset and reused on every bind; they carry nothing from one position
     * to the next.
     */
    private AppItem selectedApp = null;
    private Drawable icon = null;

    private Uri imageUri = null;

    /**
     * Used to clear focus before inflating, and as the host passed to the app options dialog.
     */
    private Activity activity = null;

    //Constructor
    public AppRowAdapter(Activity _activity) {
        this.activity = _activity;
    }

    /**
     * Static, so it can run before any adapter exists. THREAD_POOL_EXECUTOR lets the task run
     * alongside other AsyncTasks instead of queuing behind them on the serial executor. A failure
     * to start is ignored.
     */
    public static void preloadIcons() {
        try {
            new IconPreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ignored) {
        }
    }

    // Set the apps
    public void setApps(ArrayList<AppItem> _apps, int order) {
        // The list is copied, so later changes to the caller's list do not reach the adapter until
        // setApps is called again.
        try {
            // The first time any row is filled, the theme background becomes the shared default
            // icon.
            if (AppContext.defaultIcon == null)
                AppContext.defaultIcon = AnalyticsLogger.getInstance().getThemeBackground();

            // The else branch compares references, not contents, so any list object other than the
            // one already held replaces it, even one with equal items.
            if (_apps == null && order == 0) {
                this.apps = new ArrayList<>();
                this.apps.addAll(_apps);
            } else if (apps != _apps) {
                //The two lists are different so the incoming one replaces the existing one
                this.apps = new ArrayList<>();
                this.apps.addAll(_apps);
            }
        } catch (Exception localException) {
        } finally {
            // Placed in finally so the view refreshes even when copying throws.
            notifyDataSetChanged();
        }
    }

    @Override
    public AppRowAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Clear any focused view
        try {
            // Runs for every new tile, not only the first. Any exception, such as a null activity,
            // is ignored and inflation still goes ahead.
            View currentFocused = activity.getCurrentFocus();
            if (currentFocused != null) {
                currentFocused.clearFocus();
            }
        } catch (Exception ignored) {
        }

        rowView = null;
        // attachToRoot is false because RecyclerView adds the view itself; the holder constructor
        // then sizes the icon from the screen width.
        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_horizontal_recyclerview, parent, false);

        return new AppRowAdapter.AppViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(AppRowAdapter.AppViewHolder holder, int position) {
        try {
            if (apps == null)
                return;

            // These adapter fields are shared by all positions, so they are cleared first to keep
            // one tile's values from leaking into the next.
            selectedApp = null;
            icon = null;
            imageUri = null;
            selectedApp = apps.get(position);

            if (selectedApp != null) {
                // The section is compared with the localized recommended_apps string, so the match
                // follows the app's resources. A null section throws, and the catch leaves the
                // rest of this bind undone.
                if (selectedApp.getSection().equals(AppConfig.appContext.getString(R.string.recommended_apps))) {
                    holder.launchButton.setVisibility(View.VISIBLE);
                    // Recommended tiles show the launch button and let the SimpleDraweeView load
                    // the icon from its URI.
                    imageUri = Uri.parse(selectedApp.getIconUri());
                    if (holder.iconView != null && imageUri != null)
                        holder.iconView.setImageURI(imageUri);
                } else {
                    holder.launchButton.setVisibility(View.GONE);

                    //Check if the icon exists in the cache
                    icon = null;

                    synchronized (AppRowAdapter.class) {
                        // The public static field may have been set to null; it is recreated under
                        // the lock before it is used.
                        if (iconCache == null)
                            iconCache = new HashMap<>();

                        // A null stored for a package still counts as present, but it yields null
                        // here, so the icon is fetched again below and stored again.
                        if (iconCache != null && iconCache.containsKey(selectedApp.getPackageName())) {
                            icon = iconCache.get(selectedApp.getPackageName());
                        }
                    }

                    //If it does not exist, load it once again and put it into cache
                    if (icon == null) {
                        // The lookup runs outside the lock, so a slow icon load does not hold up
                        // the preload thread. If two threads load the same package, the later put
                        // wins.
                        icon = AnalyticsLogger.getInstance().getAppIcon(selectedApp.getPackageName());
                        synchronized (AppRowAdapter.class) {
                            iconCache.put(selectedApp.getPackageName(), icon);
                        }
                    }
                    //If still no icon is found, use the default
                    if (icon != null)
                        try {
                            // The background and any earlier bitmap are cleared first because the
                            // holder may be recycled from another app's tile.
                            holder.iconView.setBackgroundResource(0);
                            holder.iconView.setImageBitmap(null);
                            holder.iconView.setImageDrawable(icon);
                        } catch (Exception ignored) {
                        }
                    else if (AppContext.defaultIcon != null)
                        try {
                            holder.iconView.setBackgroundResource(0);
                            holder.iconView.setImageBitmap(null);
                            holder.iconView.setImageDrawable(AppContext.defaultIcon);
                        } catch (Exception ignored) {
                        }

                }

                // Made visible again in case this holder was hidden for a null item at another
                // position. The tag set below is what AppClickListener reads on a tap.
                holder.itemView.setVisibility(View.VISIBLE);
                holder.nameView.setText(selectedApp.getTitle());
                holder.itemView.setTag(selectedApp);
            } else {
                // A null item keeps its slot in the row but draws nothing.
                holder.itemView.setVisibility(View.INVISIBLE);
            }

        } catch (Exception ignored) {
        }

    }

    @Override
    public int getItemCount() {
        try {
            return apps != null ? apps.size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs on a worker thread and returns null; its only effect is filling iconCache.
     */
    private static class IconPreloadTask extends AsyncTask<String, Void, String> {

        protected String loadIcons(String... args) {
            try {
                int cachedCount;
                synchronized (AppRowAdapter.class) {
                    if (iconCache == null)
                        iconCache = new HashMap<>();
                    cachedCount = iconCache.size();
                }

                // Compares counts only. For example, with 20 package names and 20 cached entries,
                // nothing is loaded.
                if (AppCache.packageNames != null && AppCache.packageNames.size() > 0 && AppCache.packageNames.size() != cachedCount) {
                    for (String packageName : AppCache.packageNames) {
                        boolean cached;
                        synchronized (AppRowAdapter.class) {
                            cached = iconCache.containsKey(packageName);
                        }
                        // Names of two characters or fewer are skipped, and so are names already
                        // cached. The lock is released during getAppIcon, so binds on the UI
                        // thread are not held up.
                        if (packageName != null && packageName.length() > 2 && !cached) {
                            Drawable icon = AnalyticsLogger.getInstance().getAppIcon(packageName);
                            synchronized (AppRowAdapter.class) {
                                iconCache.put(packageName, icon);
                            }
                        }
                    }
                }

            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadIcons(strings);
        }

    }

    /**
     * Looks up the name, icon and launch button once for each inflated tile, sizes the icon from
     * the screen width and attaches the touch handler.
     */
    public final class AppViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private SimpleDraweeView iconView;
        private TextView launchButton;

        public AppViewHolder(View itemView) {
            super(itemView);

            try {
                nameView = (TextView) itemView.findViewById(R.id.app_name);
                iconView = (SimpleDraweeView) itemView.findViewById(R.id.app_img);

                launchButton = (TextView) itemView.findViewById(R.id.btn_launch);
                // Sizes derive from screenWidth: with 1000, the button is at least 130 wide and
                // the icon is 200 by 200.
                launchButton.setMinWidth((AppConfig.screenWidth * 13) / 100);

                // Center crop inside the fixed square size set below makes every icon the same
                // size whatever its aspect ratio.
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iconView.setAdjustViewBounds(true);
                iconView.setMaxHeight(AppConfig.screenWidth / 5);

                //Set the width and the height of the icon (this way images will fit the correct size)
                iconView.getLayoutParams().height = AppConfig.screenWidth / 5;
                iconView.getLayoutParams().width = AppConfig.screenWidth / 5;

                AnalyticsLogger.getInstance().applyRobotoFont(nameView);
                AnalyticsLogger.getInstance().applyRobotoFont(launchButton);
                // There is one listener per tile view. It reads the view's tag when touched, so it
                // follows whichever app was bound last.
                itemView.setOnTouchListener(new AppClickListener(itemView));
            } catch (Exception ignored) {
            }

        }

        /**
         * An inner class of the holder, which is itself inner to the adapter, so activity here is
         * the adapter's field.
         */
        private class AppClickListener extends TouchGestureHandler {

            private View rowView;
            private AppItem selectedApp;

            public AppClickListener(View _rowView) {
                this.rowView = _rowView;
            }

            @Override
            public void onSingleTap(MotionEvent e) {
                try {
                    selectedApp = (AppItem) rowView.getTag();
                    if (selectedApp != null) {
                        //It is the recommended app so open its link
                        if (selectedApp.getSection().equals(AppConfig.appContext.getString(R.string.recommended_apps))) {
                            // Recommended tiles open their URL through ACTION_VIEW. NEW_TASK is
                            // needed because the start goes through the application context, not
                            // an activity.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedApp.getUrl()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppConfig.appContext.startActivity(intent);
                        }
                        //It is a regular app
                        else {
                            String packageName = selectedApp.getPackageName();
                            // A null package name or the literal "U plus" makes the tap do
                            // nothing.
                            if (packageName != null && !packageName.equals("U plus")) {
                                //If it should not launch, show dialog
                                if (AppContext.showAppOptions) {
                                    // When AppContext.showAppOptions is set, every tap on a
                                    // regular app shows the options dialog instead of launching
                                    // it.
                                    AnalyticsLogger.getInstance().showAppOptionsDialog(activity, selectedApp);
                                    return;
                                }
                                if (AnalyticsLogger.getInstance().isPackageInstalled(packageName)) {
                                    Intent launchIntent = AppConfig.appContext.getPackageManager().getLaunchIntentForPackage(packageName);
                                    // getLaunchIntentForPackage returns null for an installed
                                    // package with no launcher activity; the app options are
                                    // shown instead.
                                    if (launchIntent == null) {
                                        AnalyticsLogger.getInstance().showAppOptionsDialog(activity, selectedApp);
                                        return;
                                    }
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AppConfig.appContext.startActivity(launchIntent);
                                } else {
                                    // For an app that is not installed: without network a toast
                                    // asks for an internet connection, otherwise the Play Store
                                    // details page for the package is opened.
                                    if (!AnalyticsLogger.getInstance().isNetworkAvailable())
                                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_LONG).show();
                                    else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AppConfig.appContext.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onLongPressAction() {
                try {
                    selectedApp = (AppItem) rowView.getTag();
                    if (selectedApp != null) {
                        //It is the recommended app so open its link
                        if (selectedApp.getSection().equals(AppConfig.appContext.getString(R.string.recommended_apps))) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedApp.getUrl()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppConfig.appContext.startActivity(intent);
                        }
                        //It is a regular app
                        else {
                            AnalyticsLogger.getInstance().showAppOptionsDialog(activity, selectedApp);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

        }

    }


}
