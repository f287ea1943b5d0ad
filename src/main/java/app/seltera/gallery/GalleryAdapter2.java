/*
 * Builds the vertical theme gallery list from the shared GalleryState, where themeCache maps a
 * category name to its themes and categoryNames orders the categories. Each category gets a title
 * row, a horizontal strip served by ThemeGalleryAdapter2 and a "view all" row, plus header rows
 * that depend on ThemeGalleryFragment2.showOfflineThemes. getItemCount and getItemViewType map
 * positions to row types, and inflateHolder and GalleryHolder build the matching views. bindItem
 * turns a position back into a category index, resolves it through loadCurrentKey into the shared
 * currentKey and items fields, and fills the row. create() must run first, because holders read
 * the static instance it sets.
 */
package app.seltera.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Class file for the Adapter for Theme Gallery List 
 *
 */
public class GalleryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    // Static member variables
    private static GalleryAdapter2 instance;
    /**
     * Index into GalleryState.categoryNames for the row being bound; bindItem sets it from the
     * position just before each loadCurrentKey call.
     */
    private int groupIndex = 0;
    // Private member variables
    private RecyclerView recyclerView;
    /**
     * View copied into a bitmap by openGallery to become the placeholder background while the sub
     * gallery opens.
     */
    private View snapshotView;

    /**
     * Themes of the category last resolved by loadCurrentKey, read by bindItem right after that
     * call; shared across all rows, so it is only valid during one bind.
     */
    private ArrayList<ThemeItem> items = null;
    private Fragment fragment;
    /**
     * Category name last resolved by loadCurrentKey; view-all rows copy it into their tag for the
     * click handler.
     */
    private String currentKey = null;
    private WeakReference<ThemeGalleryFragment2> fragmentRef = null;
    private WeakReference<LockScreenActivity> activityRef = null;
    private LockScreenActivity activity = null;
    private SubGalleryFragment subFragment = null;
    /**
     * Horizontal layout manager of the most recently created strip holder; each new strip holder
     * overwrites it.
     */
    private LinearLayoutManager layoutManager = null;
    /**
     * Last inflated row view; inflateHolder hands it to the new GalleryHolder.
     */
    private View currentView = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateHolder, reached through onCreateViewHolder, returns a
        // GalleryHolder for every view type.
        bindItem((GalleryHolder)holder, position);

    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);

    }


    // Resets the download progress counter
    public GalleryAdapter2() {
        // Clears the shared download progress counter, so every create() call also resets it.
        GalleryState.downloadProgress = 0;
    }

    //Create the Gallery Adapter object
    public static  GalleryAdapter2 create(LockScreenActivity act, ThemeGalleryFragment2 fra,
                                          RecyclerView recyclerList, View view) {
        // Replaces the static instance; GalleryHolder reads activity, fragment and layoutManager
        // through it rather than through its outer adapter.
        instance = new GalleryAdapter2();
        instance.activityRef = new WeakReference<LockScreenActivity>(act);
        instance.fragmentRef = new WeakReference<ThemeGalleryFragment2>(fra);
        // get() is read right after the references are built, and the fallbacks assign the passed
        // objects directly, so activity and fragment end up holding the arguments themselves.
        if( instance.activityRef != null)
            instance.activity = instance.activityRef.get();
        if( instance.fragmentRef != null)
            instance.fragment = instance.fragmentRef.get();
        if( instance.activity == null)
            instance.activity = act;
        if( instance.fragment == null)
            instance.fragment = fra;
        instance.recyclerView = recyclerList;
        instance.snapshotView = view;

        return instance;
    }

    // Inflates the layout for the given view type
    public GalleryHolder inflateHolder(ViewGroup parent, int viewType) {
        // Clears focus from whichever view the activity has focused before a row is inflated; any
        // failure, including a null activity, is ignored so inflation still goes ahead.
        try {

            // Clear focus from the current view
            View v = activity.getCurrentFocus();
            if (v != null) {
                v.clearFocus();
            }
        } catch (Exception e) {

        }
        // An empty or missing cache forces the "no item" layout whatever viewType was asked for,
        // matching the single row that getItemCount reports in that case.
        if ((GalleryState.themeCache == null) || (GalleryState.themeCache.size() == 0) ||
                (viewType == -1)) {

            currentView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.noitem_text,
                            parent, false);
        } else if (viewType == 0) {
            currentView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.gallerylefttext,
                            parent, false);

        } else if (viewType == 1) {
            currentView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.gallerydivider,
                            parent, false);

        } else if (viewType == 2) {
            currentView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.gallerycentertext,
                            parent, false);

        } else if (viewType == 3) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .horizontal_galleryviewadapter,
                    parent, false);
        }
        // The holder receives the view type so it looks up only the views that exist in that
        // layout.
        return new GalleryHolder(currentView, viewType);
    }

    //View holder for Theme gallery
    protected final class GalleryHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView infoIcon;
        private RecyclerView horizontalList = null;
        private ThemeGalleryAdapter2 horizontalAdapter;
        private ImageView rightArrow, leftArrow;

        /**
         * Looks up the views of the given layout: types -1, 0 and 2 show a text, type 1 is the
         * "view all" link, and any other type is a horizontal theme strip with scroll arrows.
         */
        public GalleryHolder(View view, int viewType) {
            super(view);
            try {

                if (viewType == -1) {
                    nameView = (TextView) view.findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoFont(nameView);
                } else if (viewType == 0) {
                    nameView = (TextView) view.findViewById(R.id.listitem_name);
                    infoIcon = (ImageView) view.findViewById(R.id.img_info);
                    AnalyticsLogger.getInstance().applyRobotoBoldFont(nameView);
                } else if (viewType == 1) {
                    nameView = (TextView) view.findViewById(R.id.listitem_name);
                    // The tag is the category key that bindItem stores on view-all rows; a missing
                    // or empty tag makes the click do nothing.
                    nameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                String tag = (String)v.getTag();
                                if( (tag != null) && (tag.length() > 0)){
                                    // Key specified.
                                    openGallery(tag);
                                }
                            }catch (Exception e){

                            }
                        }
                    });
                    AnalyticsLogger.getInstance().applyRobotoFont(nameView);
                } else if (viewType == 2) {
                    nameView = (TextView) view.findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoFont(nameView);
                } else {
                    horizontalList = (RecyclerView) view.findViewById(R.id.horizontal_recyclerViewlayout);
                    rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
                    leftArrow = (ImageView) view.findViewById(R.id.left_arrow);
                    // Each strip gets its own horizontal manager, which is also set as the tag of
                    // both arrows and the list so code holding only those views can reach and
                    // scroll it.
                    instance.layoutManager = new LinearLayoutManager(this.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                    horizontalList.setLayoutManager(instance.layoutManager);
                    // The inner adapter is given the activity, the fragment and this adapter
                    // through the static instance.
                    horizontalAdapter = new ThemeGalleryAdapter2(instance.activity, instance.fragment, instance);
                    horizontalList.setAdapter(horizontalAdapter);
                    rightArrow.setTag(instance.layoutManager);
                    leftArrow.setTag(instance.layoutManager);
                    horizontalList.setTag(instance.layoutManager);
                    if(horizontalList != null)
                    {
                        horizontalList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                // Show or hide the arrows depending on the visible range
                                try {
                                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                    // Arrow visibility comes from fully visible items; with six
                                    // items totalItems drops to 5, so the right arrow hides once
                                    // item 5 is fully shown and the left arrow hides while item 0
                                    // is. If nothing is fully visible both positions are -1 and
                                    // both arrows stay shown.
                                    int lastVisiblePosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                                    int firstCompletePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                                    int totalItems = mLayoutManager.getItemCount();
                                    instance.layoutManager.getItemCount();
                                    if( firstCompletePosition == 0){
                                        leftArrow.setVisibility(View.INVISIBLE);
                                    } else {
                                        leftArrow.setVisibility(View.VISIBLE);
                                    }
                                    totalItems--;
                                    if( lastVisiblePosition >= totalItems){
                                        rightArrow.setVisibility(View.INVISIBLE);
                                    } else {
                                        rightArrow.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e){
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {

            }
        }
    }
    
    //This method binds Item
    public void bindItem(GalleryHolder holder, int position) {
        try {
            // With no cache the only row is the "no result" text.
            if( (GalleryState.themeCache == null) || (GalleryState.themeCache.size() == 0)) {
                if( holder.nameView != null) {
                    holder.nameView.setText(AppConfig.appContext.getString(R.string.noresultfound));
                }
                return;
            }
            // Header rows: positions 0 and 3 when offline themes are shown, otherwise only
            // position 0.
            if ((((position == 0) || ((position == 3))) && (ThemeGalleryFragment2.showOfflineThemes)) ||
                    ((position == 0) && (!ThemeGalleryFragment2.showOfflineThemes))) {

                if( holder.infoIcon != null){
                    holder.infoIcon.setVisibility(View.INVISIBLE);
                }
                // Only the first header, shown with offline themes, gets the gallery title, bottom
                // padding and a visible info icon; the other header reads "downloadable themes"
                // with its icon hidden.
                if( (position == 0) && (ThemeGalleryFragment2.showOfflineThemes) ) {
                    holder.nameView.setText(AppConfig.appContext.getString(R.string.lockscreengallery));
                    holder.nameView.setPadding(0, 0, 0, 16);
                    if( holder.infoIcon != null){
                        holder.infoIcon.setVisibility(View.VISIBLE);
                        holder.infoIcon.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                try{
                                    // Without a network a short toast is shown instead of opening
                                    // the disclaimer link in a custom tab.
                                    if(!AnalyticsLogger.getInstance().isNetworkAvailable()){
                                        Toast.makeText(AppConfig.appContext,
                                                AppConfig.appContext
                                                        .getString(R.string.disclaimer_itoast),
                                                Toast.LENGTH_SHORT)
                                                .show();

                                    } else {
                                        AnalyticsLogger.getInstance().openCustomTab(activity,
                                                AppConfig.appContext.getResources()
                                                        .getColor(R.color.accent_games1),
                                                        AppConfig.appContext
                                                                .getString(R.string.disclaimer_link),
                                                        null );
                                    }
                                }catch (Exception e){}
                            }
                        });
                    }
                }else{
                    holder.nameView.setText(AppConfig.appContext.getString(R.string.downloadablethemes));
                }
                holder.itemView.setVisibility(View.VISIBLE);
            } else if ((((position == 2)|| ((position > 5 && (position%3 == 0)))) && (ThemeGalleryFragment2
                    .showOfflineThemes)) || !(ThemeGalleryFragment2.showOfflineThemes) &&
                    (position > 2) && (position%3 == 0) ) {
                // View-all rows close each group. With offline themes, position 2 is group 0 and
                // later ones map as position/3 - 1, so position 6 gives 1 and 9 gives 2. Without
                // them, position 3 gives 0 and 6 gives 1.
                if (ThemeGalleryFragment2.showOfflineThemes) {
                    if( position == 2)
                        groupIndex = 0;
                    else
                        groupIndex = (position/3) -1;
                }else
                    groupIndex = (position/ 3) -1;
                loadCurrentKey();
                // The link is shown only for categories with more than three themes, and the
                // category key goes into the tag for the click handler.
                if ((items != null) && (items.size() > 3)) {
                    holder.nameView.setText(AppConfig.appContext.getString(R.string.viewall));
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setTag(currentKey);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }
                holder.itemView.setVisibility(View.VISIBLE);
            } else if ((((position > 3) && (position%3 == 1))&& (ThemeGalleryFragment2.showOfflineThemes)) ||
                                            (!(ThemeGalleryFragment2.showOfflineThemes) && (position%3 == 1) )) {
                // Title rows map to group position/3: with offline themes position 4 gives 1 and 7
                // gives 2; without them position 1 gives 0 and 4 gives 1.
                if (ThemeGalleryFragment2.showOfflineThemes) {
                        groupIndex = position / 3;
                } else {
                    groupIndex = position/3;
                }
                loadCurrentKey();
                AnalyticsLogger.getInstance().openThemeShareLink(activity, currentKey, currentKey);
                // A category that could not be resolved hides its title instead of showing an
                // empty one.
                if (currentKey != null) {
                    holder.nameView.setText("" + currentKey);
                    holder.nameView.setVisibility(View.VISIBLE);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }
                holder.itemView.setVisibility(View.VISIBLE);
                if (activity != null){
                    activity.endAppIndexing();
                }
            } else {
                // Strip rows also use position/3: with offline themes position 1 gives 0 and 5
                // gives 1; without them position 2 gives 0 and 5 gives 1.
                if ((GalleryState.themeCache != null) && (GalleryState.themeCache.size() > 0)) {
                    if (ThemeGalleryFragment2.showOfflineThemes) {
                        groupIndex = position/3;
                    } else {
                        groupIndex = position/3;
                    }
                    loadCurrentKey();
                    if( items != null && (items.size() > 0)){
                        // Hands the category, its themes, the row position, the list and both
                        // arrows to the inner adapter; empty categories are not passed on.
                        holder.horizontalAdapter.setThemeList(currentKey, items, position,
                                holder.horizontalList, holder.rightArrow,  holder.leftArrow);
                    }
                    // Categories with three or fewer themes get no scroll arrows.
                    if ((holder.rightArrow != null) && (holder.leftArrow != null )
                            && (items != null)&& (items.size() < 4))
                        {
                        holder.rightArrow.setVisibility(View.INVISIBLE);
                        holder.leftArrow.setVisibility(View.INVISIBLE);
                    }

                }
            }
        }catch(Exception e){

        }

    }

    // Open the Sub gallery fragment for selected key.
    private void openGallery(String key) {
        // Opens the sub gallery for one category, but only when the cache holds a non-empty list
        // for the key and AppConfig.notificationsEnabled is false.
        try {
            // When a theme is still being applied, loadThemes(false) runs before the gallery is
            // opened.
            if( GalleryState.themeApplying) {
                AnalyticsLogger.getInstance().loadThemes(false);
            }
            ArrayList<ThemeItem> list = GalleryState.themeCache.get(key);
            if (list != null && (list.size() > 0) && (!AppConfig.notificationsEnabled)) {
                try {
                    // Copies the current screen from snapshotView's drawing cache into the
                    // placeholder drawable and applies it as the activity background; if this
                    // fails the sub gallery still opens.
                    instance.snapshotView.setDrawingCacheEnabled(true);
                    Bitmap bmp = Bitmap.createBitmap(instance.snapshotView.getDrawingCache());
                    if (null != bmp && !bmp.isRecycled()) {
                        AppConfig.placeholderDrawable = new BitmapDrawable(AppConfig.appContext
                                .getResources(),
                                bmp);
                        if( AppConfig.placeholderDrawable != null)
                            instance.activity.applyBackground();
                    }
                } catch (Exception e) {

                }
                // The new fragment replaces R.id.myfragment through the transition animator, and
                // the same name is used for the replace and the back stack entry so Back returns
                // to this list.
                subFragment = SubGalleryFragment.newInstance(instance.activity, key, list);
                FragmentTransaction ft = instance.activity
                        .getSupportFragmentManager().beginTransaction();
                FragmentTransitionAnimator
                        animator = new FragmentTransitionAnimator(instance.activity, ft,
                        instance.fragment, subFragment, R.id.myfragment);
                animator.replaceFragment(5, "Fragment_GallerySub");
                animator.commitWithBackStack("Fragment_GallerySub");
            }
        }catch (Exception e){

        }
    }

    // gallery count
    @Override
    public int getItemCount() {
        // Three rows per category plus one header row. With offline themes and two categories that
        // is 7 (positions 0 to 6), but a single category gives 3 because it needs no second
        // header. Without offline themes one category gives 4.
        if ((GalleryState.themeCache != null) && (GalleryState.themeCache.size() > 0)) {
            if (ThemeGalleryFragment2.showOfflineThemes) {

                if (GalleryState.themeCache.size() == 1)
                    return GalleryState.themeCache.size() * 3;
                return ((GalleryState.themeCache.size() * 3) + 1);
            } else {
                if (GalleryState.themeCache.size() == 1)
                    return (GalleryState.themeCache.size() * 3) + 1;
                return ((GalleryState.themeCache.size() * 3) + 1);
            }
        }
        // An empty or missing cache still shows one row, the "no result" text.
        return 1;
    }
    
    // Type of view
    @Override
    public int getItemViewType(int position) {
        // Types are -1 for the empty list, 0 header, 1 view-all link, 2 category title and 3 theme
        // strip.
        if ((GalleryState.themeCache == null) || (GalleryState.themeCache.size() == 0)) {
            return -1;
        } else if (ThemeGalleryFragment2.showOfflineThemes) {
            // Offline layout: 0 header, 1 strip, 2 view-all, 3 header, then title, strip and
            // view-all repeat from position 4, so 4 is title, 5 strip and 6 view-all.
            if ((position == 0) || (position == 3)) {
                return 0;
            } else if ((position == 2) || ((position > 5) && (position%3 == 0))) {
                return 1;
            }
            else if ((position > 3) && (position%3 == 1))
                return 2;
            return 3;
        } else {
            // Online layout: 0 header, then title, strip and view-all repeat from position 1, so 1
            // is title, 2 strip and 3 view-all.
            if ((position == 0)) {
                return 0;
            } else if ((position > 2) && (position%3 == 0)) {
                return 1;
            }
            else if (position%3 == 1)
                return 2;
            return 3;
        }
    }
    
    /**
     * Resolves groupIndex into currentKey and items, which bindItem reads right after the call.
     * currentKey is cleared first so a failed lookup leaves it null, and exceptions are swallowed.
     */
    private void loadCurrentKey() {
        try {
            currentKey = null;
            currentKey = GalleryState.categoryNames.get(groupIndex);
            items = null;
            if (currentKey != null){
                items = GalleryState.themeCache.get(currentKey);
            }
            // Each name that has no cache entry is removed from categoryNames, and the same index
            // is read again, so the following name takes its place and later group indexes shift
            // with it.
            while (items == null) {
                GalleryState.categoryNames.remove(currentKey);
                currentKey = GalleryState.categoryNames.get(groupIndex);
                if (currentKey != null){
                    items = GalleryState.themeCache.get(currentKey);
                }
            }

        }catch (Exception e){}
    }

    /** Redraws every row from GalleryState after the theme cache has changed. */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * Drops the adapter's references and the static instance; holders built afterwards read
     * instance, so create() has to run again before the list creates rows.
     */
    public void reset(){
        try {
            items = null;
            currentKey = null;
            instance = null;
            recyclerView = null;
            snapshotView = null;
            subFragment = null;
            layoutManager = null;
        }catch (Exception e){}
    }
}
