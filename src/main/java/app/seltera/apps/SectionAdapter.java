/*
 * Builds the vertical list of categories by giving each category two positions. The even position
 * shows the category name, and the odd position after it holds a horizontal RecyclerView driven by
 * its own AppRowAdapter. Each bind maps its position to an index in AppCache.categories, loads
 * that category's apps into the shared sectionApps field and, for rows, pushes them into the row
 * adapter. When the cache holds no categories, a single no-apps message is shown instead.
 * loadCategory removes empty categories from AppCache.categories as it meets them, so binding
 * changes the shared category list.
 */
package app.seltera.apps;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingGridLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {

    private int currentPage = 0;
    private ArrayList<AppItem> sectionApps = new ArrayList<>();
    private String currentCategory = null;

    /**
     * The activity is read out of a WeakReference once, at creation, and then held directly until
     * release clears it.
     */
    private WeakReference<Activity> activityRef = null;
    private Activity activity = null;

    public static SectionAdapter create(Activity _activity) {
        SectionAdapter ret = new SectionAdapter();
        ret.resolveActivity(_activity);
        return ret;
    }

    /**
     * Returns the stored activity if one is already set; otherwise it wraps the given activity in
     * a WeakReference the first time and reads it back.
     */
    private Activity resolveActivity(Activity _activity) {
        if (this.activity != null)
            return this.activity;
        else if (_activity == null)
            return null;

        activityRef = this.activityRef == null ? new WeakReference<>(_activity) : this.activityRef;

        if (activityRef != null)
            activity = activityRef.get();
        else
            activity = _activity;

        return activity;
    }

    @Override
    public SectionAdapter.SectionViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        //Clear any focused view
        try {
            View currentFocused = activity.getCurrentFocus();
            if (currentFocused != null) {
                currentFocused.clearFocus();
            }
        } catch (Exception ignored) {
        }

        SectionAdapter.SectionViewHolder holder = null;

        try {
            View view = null;
            if (AppCache.appsByCategory == null || AppCache.appsByCategory.size() == 0 || position == -1) {
                view = LayoutInflater.from(activity).inflate(R.layout.noitem_text, parent, false);
            } else {
                view = position == 0 ? LayoutInflater.from(activity).inflate(R.layout.appslefttext, parent, false) :
                        LayoutInflater.from(activity).inflate(R.layout.horizontal_appviewadapter, parent, false);
            }
            // The view type is passed on so the holder knows which views to look up.
            holder = new SectionAdapter.SectionViewHolder(view, position);
        } catch (Exception localException) {
        }
        // If inflation fails, null is returned.
        return holder;
    }

    @Override
    public void onBindViewHolder(SectionAdapter.SectionViewHolder holder, int position) {
        try {
            if (AppCache.appsByCategory == null || AppCache.appsByCategory.size() == 0) {
                if (holder.label != null)
                    holder.label.setText(AppConfig.appContext.getString(R.string.noappsfound));
            } else {
                // Example with three categories: positions 0, 2 and 4 are titles and positions 1,
                // 3 and 5 are rows. Position 5 gives page 5/2 = 2, the third category.
                if (position % 2 == 0) {
                    currentPage = position / 2;
                    loadCategory();
                    if (currentCategory != null) {
                        holder.label.setText("" + currentCategory);
                        holder.label.setVisibility(View.VISIBLE);
                    } else {
                        holder.label.setVisibility(View.GONE);
                    }
                    holder.itemView.setVisibility(View.VISIBLE);
                } else {
                    if (!(AppCache.appsByCategory == null || AppCache.appsByCategory.size() <= 0)) {
                        currentPage = position / 2;
                        loadCategory();
                        // A row is only updated with a non-empty list. position is passed as the
                        // order argument, and since it is odd here it never takes setApps' order
                        // == 0 branch.
                        if (sectionApps != null && sectionApps.size() > 0)
                            holder.adapter.setApps(sectionApps, position);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        try {
            // One item, the empty message, when nothing is cached.
            int ret = 1;
            if (AppCache.appsByCategory != null && AppCache.appsByCategory.size() > 0) {
                ret = AppCache.appsByCategory.size() * 2;
            }
            return ret;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            if (AppCache.appsByCategory == null || AppCache.appsByCategory.size() == 0)
                return -1;

            // Even positions are titles (0) and odd positions are app rows (2).
            return position % 2 == 0 ? 0 : 2;

        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Reads the category at currentPage and copies its apps into a fresh sectionApps list.
     */
    private void loadCategory() {
        try {
            currentCategory = null;
            currentCategory = AppCache.categories.get(currentPage);
            sectionApps = new ArrayList<>();
            if (currentCategory != null) {
                ArrayList<AppItem> categoryApps = AppCache.appsByCategory.get(currentCategory);
                if (categoryApps != null)
                    sectionApps.addAll(categoryApps);
            }

            //Drop empty categories until one with apps is found
            while (sectionApps.size() <= 0) {
                // Removing the empty category shifts the next one into currentPage, so the loop
                // tries the same index again. Once the list runs out, get throws and the catch
                // ends the loop with sectionApps still empty.
                AppCache.categories.remove(currentCategory);
                currentCategory = AppCache.categories.get(currentPage);
                if (currentCategory != null) {
                    ArrayList<AppItem> categoryApps = AppCache.appsByCategory.get(currentCategory);
                    if (categoryApps != null)
                        sectionApps.addAll(categoryApps);
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the app list and both activity references, so the adapter no longer keeps the
     * activity alive.
     */
    public void release() {
        try {
            currentCategory = null;
            if (sectionApps != null)
                sectionApps.clear();
            sectionApps = null;
            if (activityRef != null)
                activityRef.clear();
            activityRef = null;
            activity = null;
        } catch (Exception ignored) {
        }
    }

    public final class SectionViewHolder extends RecyclerView.ViewHolder {

        private PreCachingGridLayoutManager layoutManager = null;
        private RecyclerView recyclerView = null;
        private TextView label;
        private AppRowAdapter adapter = null;

        public SectionViewHolder(View itemView, int position) {
            super(itemView);

            try {
                // -1 is the empty message and 0 a category title; both use listitem_name, with the
                // regular and the bold font. Any other type is an app row.
                if (position == -1) {
                    label = (TextView) itemView.findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoFont(label);
                } else if (position == 0) {
                    label = (TextView) itemView.findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoBoldFont(label);
                } else {
                    recyclerView = (RecyclerView) itemView.findViewById(R.id.horizontal_recyclerViewlayout);
                    // Each row gets its own layout manager and its own AppRowAdapter, and the
                    // layout manager is also stored as the RecyclerView's tag.
                    layoutManager = new PreCachingGridLayoutManager(activity, 4, 1, false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter = new AppRowAdapter(activity);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setTag(layoutManager);
                }
            } catch (Exception ignored) {

            }
        }
    }

}
