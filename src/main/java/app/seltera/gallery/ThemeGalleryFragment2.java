/*
 * Shows the main theme gallery as a vertical list inside a SwipeRefreshLayout, backed by the
 * shared GalleryState theme cache. newInstance sets shared flags and saved download settings,
 * onCreate reads the category and channel from the arguments, and onCreateView builds the list
 * around a GalleryAdapter2 that receives this fragment. Refreshes come from a swipe or from
 * reloadThemes, which go through fetchThemes to a background PosterDownloader given this fragment;
 * refreshAdapter then stops the spinner and redraws, but only while isVisible is true.
 * filterThemes narrows GalleryState.themeCache to the matches and rebuilds the adapter, and
 * resetAndRefresh loads the full cache back.
 */
package app.seltera.gallery;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.tasks.PosterDownloader;
import app.seltera.com.R;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.DownloadProgressHandler;
import app.utils.PreCachingLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public class ThemeGalleryFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * galleryType is set only by newInstance; categoryId comes from the arguments.
     */
    private int galleryType, categoryId;
    private RecyclerView recyclerView = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private String channelName;
    /**
     * Both flags are set while a filter runs. searchRequested stays true afterwards, so the next
     * filterThemes call first loads the full cache back.
     */
    private boolean filtering = false, searchRequested = false;

    private GalleryAdapter2 adapter;
    private WeakReference<ThemeGalleryFragment2> selfRef = null;
    private WeakReference<LockScreenActivity> activityRef = null;
    private DetailsFragment callback = null;
    private int channelId = -1;
    /**
     * Static flags, reset by onCreate and onCreateView, changed by filterThemes and set back by
     * resetAndRefresh.
     */
    public static boolean showMakeOwnThemeFlag = false, showOfflineThemes = true;
    private String lastSearchText = null, lastFilter = null;
    /**
     * True from onCreateView or onResume until onStop or onDestroy; refreshAdapter and
     * resetAndRefresh do nothing while it is false.
     */
    private boolean isVisible = false;

    /**
     * Creates a new gallery fragment.
     *
     * @param galleryType gallery type
     * @param activity    callback
     * @return new fragment instance
     */
    public static ThemeGalleryFragment2 newInstance(int galleryType, DetailsFragment activity) {
        // galleryType and callback are set only here and not in the arguments, so a fragment
        // recreated by the system has 0 and null.
        ThemeGalleryFragment2 fragment = new ThemeGalleryFragment2();
        fragment.galleryType = galleryType;
        fragment.callback = activity;
        GalleryState.defaultEnabled = true;
        // Themes are loaded when the cache is missing or holds fewer than two categories, for
        // example only one.
        if (GalleryState.themeCache == null || GalleryState.themeCache.size() < 2) {
            AnalyticsLogger.getInstance().loadThemes(false);
        }
        GalleryState.showDefaults = true;
        // The saved downloaded-theme id is reset to -1 on every call. When resetdownloadvars is
        // true (the default used here), the downloading flag and id are reset too.
        AnalyticsLogger.getInstance().saveInt("downloadedthemeId", -1);
        if (AnalyticsLogger.getInstance().getBoolean("resetdownloadvars", true)) {
            AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", false);
            AnalyticsLogger.getInstance().saveInt("downloadingthemeId", -1);
        }
        return fragment;
    }

    private ThemeGalleryFragment2 getSelf() {
        // The weak reference to this fragment is built once and then reused.
        selfRef = selfRef == null ? new WeakReference<>(this) : selfRef;
        if (selfRef != null) {
            return selfRef.get();
        }
        return this;
    }

    private LockScreenActivity getLockScreenActivity() {
        activityRef = activityRef == null ? new WeakReference<LockScreenActivity>((LockScreenActivity) getActivity()) : activityRef;
        if (activityRef != null) {
            return activityRef.get();
        }
        return (LockScreenActivity) getActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.getInstance().logPageView(getString(R.string.themes));
        Bundle extras = getArguments();
        if (extras != null) {
            categoryId = extras.getInt("id", 0);
            channelId = extras.getInt("channelId", 0);
            // Missing keys give categoryId and channelId 0 and the default themes title. When
            // there are no arguments, channelId keeps its initial -1.
            channelName = extras.getString("channelName", getString(R.string.themes));
        }
        DownloadProgressHandler.currentButton = null;
        showMakeOwnThemeFlag = false;
        showOfflineThemes = true;
        filtering = false;
        searchRequested = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        // These resets repeat those in onCreate, because a fragment coming back from the back
        // stack gets a new view without a new onCreate.
        showMakeOwnThemeFlag = false;
        showOfflineThemes = true;
        filtering = false;
        searchRequested = false;
        isVisible = true;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerviewlayout);
        recyclerView.setHasFixedSize(true);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The spinner cycles through two accent colours, each given twice.
        swipeRefreshLayout.setColorSchemeColors(AppConfig.appContext.getResources().getColor(R.color.accent_games1),
                AppConfig.appContext.getResources().getColor(R.color.accent_games2),
                AppConfig.appContext.getResources().getColor(R.color.accent_games1),
                AppConfig.appContext.getResources().getColor(R.color.accent_games2));
        swipeRefreshLayout.setOnRefreshListener(this);
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getLockScreenActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The adapter receives this fragment through its weak reference, along with the list and
        // the root view.
        adapter = GalleryAdapter2.create(getLockScreenActivity(), getSelf(), recyclerView, rootView);
        recyclerView.setAdapter(adapter);
        setupScrollListener();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();
        AnalyticsLogger.getInstance().saveBoolean("ismaingalleyopened", true);
        // While a theme is being applied, the cache is reloaded and the list redrawn on every
        // resume.
        if (GalleryState.themeApplying) {
            AnalyticsLogger.getInstance().loadThemes(false);
            if (adapter != null) {
                adapter.refreshItems();
            }
        }
        getLockScreenActivity().disableSwipeBack();
        AnalyticsLogger.getInstance().configureWindow(getLockScreenActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
        AnalyticsLogger.getInstance().saveBoolean("ismaingalleyopened", false);
        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
        AnalyticsLogger.getInstance().saveBoolean("ismaingalleyopened", false);
        // defaultEnabled is still true only if fetchThemes never found a network after
        // newInstance. In that case, with a network and downloads allowed, a PosterDownloader with
        // no fragment is started in the background.
        if (GalleryState.defaultEnabled && AnalyticsLogger.getInstance().isNetworkAvailable() && AnalyticsLogger.getInstance().canDownloadNow(false, true)) {
            new PosterDownloader(null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        AnalyticsLogger.getInstance().collectMemory();
        // References are cleared last, after the download check above has been made.
        clearReferences();
    }

    /**
     * Also nulls the static SubGalleryFragment.current and ThemeGalleryFragment.instance.
     * swipeRefreshLayout and rootView are kept. Any exception is swallowed.
     */
    public void clearReferences() {
        try {
            if (adapter != null) {
                adapter.reset();
            }
            if (recyclerView !=null) recyclerView.setAdapter(null);
            recyclerView = null;
            adapter = null;
            SubGalleryFragment.current = null;
            ThemeGalleryFragment.instance = null;
            lastFilter = null;
            lastSearchText = null;
            if (selfRef != null) {
                selfRef.clear();
            }
            if (activityRef != null) {
                activityRef.clear();
            }
            selfRef = null;
            activityRef = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onRefresh() {
        // The fetch is posted to run later on the UI thread, after this refresh callback has
        // returned.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                fetchThemes(false);
            }
        });
    }

    /**
     * cachedLoaded true keeps the offline toast and error dialog from showing; every caller here
     * passes false. With a network, defaultEnabled is cleared first, so onDestroy will not start
     * its own download.
     */
    private void fetchThemes(boolean cachedLoaded) {
        try {
            if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                GalleryState.defaultEnabled = false;
                // When downloading is not allowed now, the spinner stops and nothing is fetched.
                if (AnalyticsLogger.getInstance().canDownloadNow(true, true)) {
                    new PosterDownloader(getSelf(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    setRefreshing(false);
                }
            } else if (!cachedLoaded) {
                setRefreshing(false);
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                AnalyticsLogger.getInstance().showLoadError(getLockScreenActivity(), true, false);
            }
        } catch (Exception e) {
        }
    }

    public void refreshAdapter() {
        try {
            // While the fragment is not visible, the spinner is also left as it is.
            if (!isVisible) return;
            setRefreshing(false);
            if (adapter != null) {
                adapter.refreshItems();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing until onCreateView has set swipeRefreshLayout.
     */
    public void setRefreshing(final boolean value) {
        try {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(value);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void setupScrollListener() {
        try {
            if (recyclerView != null) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(RecyclerView v, int dx, int dy) {
                        try {
                            LinearLayoutManager layoutManager = ((LinearLayoutManager) v.getLayoutManager());
                            if (layoutManager != null && DetailsFragment.gotoTopButton != null) {
                                // The go-to-top button is shown once the first visible position is
                                // 3 or more, and hidden at positions 0 to 2.
                                if (layoutManager.findFirstVisibleItemPosition() > 2) {
                                    DetailsFragment.gotoTopButton.setVisibility(View.VISIBLE);
                                } else {
                                    DetailsFragment.gotoTopButton.setVisibility(View.GONE);
                                }
                                // firstVisibleItem holds the last visible position and
                                // visibleItemCount the total item count. With 20 items and
                                // position 8 last visible, updateLockscreenState gets 8 and 18.
                                int firstVisibleItem = layoutManager.findLastVisibleItemPosition();
                                int visibleItemCount = layoutManager.getItemCount();
                                AnalyticsLogger.getInstance().updateLockscreenState(firstVisibleItem, visibleItemCount - 2, false);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the shared theme cache with only the categories whose title contains the text. For
     * other categories it keeps only the themes whose title contains the text, case-insensitively.
     * An empty or blank text returns with no change.
     */
    public void filterThemes(String _filteringText) {
        // Both lists are reused across loop iterations and reassigned for each category.
        ArrayList<ThemeItem> values = null;
        ArrayList<ThemeItem> valuesToMove = null;
        try {
            if (_filteringText == null || _filteringText.trim().length() < 1) {
                return;
            }
            _filteringText = _filteringText.toLowerCase();
            showMakeOwnThemeFlag = false;
            showOfflineThemes = false;
            // After an earlier filter (searchRequested or filtering true), the full cache is
            // loaded first, so each search narrows the whole set rather than the last result.
            if (GalleryState.themeCache == null || GalleryState.themeCache.size() == 0 || searchRequested || filtering) {
                AnalyticsLogger.getInstance().loadThemes(false);
            }
            // Without both a non-empty cache and category names, the method ends with nothing
            // changed.
            if (GalleryState.themeCache != null && GalleryState.themeCache.size() > 0 && GalleryState.categoryNames != null && GalleryState.categoryNames.size() > 0) {
                if (_filteringText != null && _filteringText.length() > 0) {
                    // Maps each kept category title to its kept themes; it becomes the new shared
                    // cache.
                    WeakHashMap<String, ArrayList<ThemeItem>> filteredList = new WeakHashMap<String, ArrayList<ThemeItem>>();
                    try {
                        // categoryNames must hold at least themeCache.size() entries. Otherwise
                        // get throws, the catch below runs, and the cache stays as it was.
                        for (int i = 0; i < GalleryState.themeCache.size(); i++) {
                            String categoryTitle = GalleryState.categoryNames.get(i);
                            if (categoryTitle != null && categoryTitle.length() > 0) {
                                filtering = true;
                                searchRequested = true;
                                // A category whose title matches is kept whole, flag-1 themes
                                // included. For example, text "nat" keeps every theme of a
                                // category titled "Nature".
                                if (categoryTitle.toLowerCase().contains(_filteringText)) {
                                    values = GalleryState.themeCache.get(categoryTitle);
                                    if (values != null) {
                                        if (categoryTitle.equalsIgnoreCase(AppConfig.appContext.getString(R.string.offlinethemes))) {
                                            showOfflineThemes = true;
                                        }
                                        filteredList.put(categoryTitle, values);
                                    }
                                } else {
                                    // For a category whose title does not match, only the themes
                                    // whose own title matches are collected.
                                    values = new ArrayList<>();
                                    valuesToMove = GalleryState.themeCache.get(categoryTitle);
                                    if (valuesToMove != null && valuesToMove.size() > 0) {
                                        //search in the theme titles of the category
                                        boolean offlineMode;
                                        for (ThemeItem theme : valuesToMove) {
                                            offlineMode = false;
                                            String themeTitle = theme.getName();
                                            if (themeTitle != null && themeTitle.length() > 0) {
                                                if (themeTitle.toLowerCase().contains(_filteringText)) {
                                                    if (values == null) {
                                                        values = new ArrayList<>();
                                                    }
                                                    if (categoryTitle.equalsIgnoreCase(AppConfig.appContext.getString(R.string.offlinethemes))) {
                                                        offlineMode = true;
                                                        showOfflineThemes = true;
                                                    }
                                                    // A matching theme whose title equals the
                                                    // make-own-theme string turns the make-own flag on.
                                                    if (themeTitle.equalsIgnoreCase(AppConfig.appContext.getString(R.string.makeowntheme))) {
                                                        showMakeOwnThemeFlag = true;
                                                    }
                                                    // In a non-offline category, a matching theme with
                                                    // flag 1 is dropped while any other matching theme
                                                    // is kept. In the offline category every matching
                                                    // theme is kept.
                                                    if (!offlineMode || theme.getFlag() != 1) {
                                                        //themes with flag 1 are only kept in the offline category
                                                        if (theme.getFlag() != 1) {
                                                            values.add(theme);
                                                        }
                                                    } else { //flag 1 theme in the offline category
                                                        values.add(theme);
                                                    }
                                                }
                                            }
                                        }
                                        // Categories with no matching themes are left out of the
                                        // result.
                                        if (values != null && values.size() > 0) {
                                            filteredList.put(categoryTitle, values);
                                        }
                                    }
                                }
                            }
                        }
                        // The shared cache now holds only the matches; loadThemes brings back the
                        // full set.
                        GalleryState.themeCache = filteredList;
                    } catch (Exception e) {
                    }
                } else {
                    showOfflineThemes = true;
                    showMakeOwnThemeFlag = false;
                    filtering = searchRequested;
                    searchRequested = false;
                    AnalyticsLogger.getInstance().loadThemes(false);
                }
                // filtering is true once any category with a non-empty title was checked. The list
                // then gets a new layout manager and adapter built on the narrowed cache, and is
                // redrawn.
                if (filtering) {
                    PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getLockScreenActivity(), LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    adapter = GalleryAdapter2.create(getLockScreenActivity(), getSelf(), recyclerView, rootView);
                    recyclerView.setAdapter(adapter);
                    setupScrollListener();
                    DetailsFragment.pendingClear = true;
                    refreshAdapter();
                }
                // filtering is cleared here, while searchRequested stays true for the next call.
                filtering = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The storage permission check runs first. force then fetches from the network with the
     * spinner showing; otherwise the cache is loaded only if it is empty.
     */
    public void reloadThemes(boolean force) {
        try {
            showLockScreenPrompt();
            if (force) {
                refreshWithSpinner();
            } else {
                loadIfEmpty();
            }
        } catch (Exception e) {
        }
    }

    private void showLockScreenPrompt() {
        try {
            if (!AnalyticsLogger.getInstance().isStorageReady() && getActivity() != null && (getActivity() instanceof LockScreenActivity)) {
                ((LockScreenActivity) getActivity()).requestStoragePermission(2);
            }
        } catch (Exception e) {
        }
    }

    private void refreshWithSpinner() {
        try {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        setRefreshing(true);
                        fetchThemes(false);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty cache is loaded from storage first. If it is still empty, it is fetched from the
     * network when one is available, or an error is shown. A cache that was already filled causes
     * no redraw.
     */
    private void loadIfEmpty() {
        try {
            boolean reloaded = false;
            if (GalleryState.themeCache == null || GalleryState.themeCache.size() < 1) {
                AnalyticsLogger.getInstance().loadThemes(false);
                reloaded = true;
            }
            if (GalleryState.themeCache != null && GalleryState.themeCache.size() >= 1) {
                if (reloaded) {
                    refreshAdapter();
                }
            } else {
                if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                    refreshWithSpinner();
                } else {
                    AnalyticsLogger.getInstance().showLoadError(getLockScreenActivity(), true, false);
                }
            }
        } catch (Exception e) {
        }
    }

    public void scrollToTop() {
        try {
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restores the default flags and loads the full cache, which undoes any filter, then redraws;
     * it does nothing while the fragment is not visible.
     */
    public void resetAndRefresh() {
        try {
            if (!isVisible) return;
            showOfflineThemes = true;
            showMakeOwnThemeFlag = false;
            AnalyticsLogger.getInstance().loadThemes(false);
            refreshAdapter();
        } catch (Exception e) {
        }
    }
}
