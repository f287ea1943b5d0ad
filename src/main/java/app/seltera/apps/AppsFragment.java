/*
 * Hosts the installed-apps list screen inside a LockScreenActivity: a RecyclerView backed by a
 * SectionAdapter, a toolbar that can swap to a search bar, swipe-to-refresh, and a sort toggle.
 * Data lives in the static AppCache maps, which AnalyticsLogger.loadInstalledApps rebuilds.
 * Background AppScanTask runs report back through onScanFinished. The search code overwrites
 * AppCache.appsByCategory with a filtered map and reloads it before the next filter or when the
 * query is cleared. After any cache change, refreshAdapter tells the adapter to redraw, but only
 * while the view exists. Lifecycle callbacks bind views in onCreateView and drop listeners and
 * references in onDestroy.
 */
package app.seltera.apps;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingLayoutManager;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Implements OnRefreshListener so a pull gesture on the SwipeRefreshLayout runs the same reload
 * path as the toolbar refresh button.
 */
public class AppsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    // recycler view and user interface
    private View rootView;
    /**
     * Set in onCreateView and nulled in releaseViews, so handlers that run after onDestroy find it
     * null.
     */
    private RecyclerView appList;
    /**
     * Reads its rows from AppCache when notified, so every cache rebuild is followed by
     * notifyDataSetChanged through refreshAdapter.
     */
    private SectionAdapter adapter;
    // view state
    private boolean viewCreated = false;

    private SwipeRefreshLayout swipeRefresh;
    // for search bar
    private ImageView backButton;
    private ImageView searchButton;
    private ImageView refreshButton;
    private ImageView closeButton;
    private RelativeLayout actionBarAll;
    private LinearLayout actionBarSearch;
    private EditText searchBar;
    // error state
    private boolean errorShown = false;
    /**
     * Set when a filter pass starts. filterApps reads it to decide whether to reload the full
     * cache and redraw, then resets it to false at the end of each pass.
     */
    private boolean searchPending = false;
    /**
     * Stays true once a filter has replaced AppCache.appsByCategory. The next filterApps call
     * checks it and reloads the unfiltered cache first, so a new query searches all apps instead
     * of the previous result.
     */
    private boolean wasFiltered = false;
    /**
     * Marks that the list on screen is filtered. The text watcher only calls clearFilter when this
     * is true, so clearing an empty field does not trigger a needless reload.
     */
    private boolean filterActive = false;

    private TextView subHeader;
    private ImageView sortButton;
    // store last search query
    private String lastSubmittedQuery = null;
    /**
     * Lower-cased, trimmed text from the search field, updated on every keystroke. The close
     * button uses it to choose between clearing the text and hiding the bar.
     */
    private String currentQuery = null;
    private ImageView goToTopButton;
    // track sort preference
    public static boolean sortAlphabetically = false;
    /**
     * Kept in a field so releaseViews can detach the same instance it added.
     */
    private TextWatcher searchTextWatcher = null;

    // cached icon
    public static Drawable defaultIcon;

    public static boolean reloadNeeded = false;
    public static boolean resumed = false;

    public static AppsFragment newInstance() {
        AppsFragment fragment = new AppsFragment();
        return fragment;
    }

    private WeakReference<Fragment> fragmentRef = null;

    /**
     * Creates the weak reference to this fragment on first use and returns its referent
     * afterwards. Once releaseViews has cleared and nulled the reference, the next call creates a
     * fresh one.
     */
    private Fragment getFragmentRef() {
        fragmentRef = fragmentRef == null ? new WeakReference<>(this) : fragmentRef;
        if (fragmentRef != null) {
            return fragmentRef.get();
        } else {
            return this;
        }
    }

    private WeakReference<LockScreenActivity> activityRef = null;

    /**
     * Caches a weak reference to the host activity on first call. The cast throws
     * ClassCastException if the host is not a LockScreenActivity. Calling it from onCreate makes
     * sure the cache points at an attached activity. If it were first called while detached, it
     * would cache a reference to null until releaseViews resets it.
     */
    private LockScreenActivity getLockActivity() {
        activityRef = activityRef == null ? new WeakReference<>((LockScreenActivity) getActivity()) : activityRef;
        if (activityRef != null) {
            return activityRef.get();
        } else {
            return (LockScreenActivity) getActivity();
        }
    }

    public AppsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Warms both weak-reference caches while the fragment is attached, before any view or task
        // code reads them.
        getFragmentRef();
        getLockActivity();

        // load sort preference from AnalyticsLogger
        sortAlphabetically = AnalyticsLogger.getInstance().getBoolean("appCatSort", false);
        // pre load the icons for fast access later on
        AppRowAdapter.preloadIcons();
        // track page view
        AnalyticsLogger.getInstance().logPageView("Apps");

        // The icon is static, so one copy is shared by all instances. It is loaded only when
        // absent; releaseViews nulls it, and onCreateView checks again.
        if (AppsFragment.defaultIcon == null) {
            AppsFragment.defaultIcon = AnalyticsLogger.getInstance().getThemeBackground();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_apps_main, container, false);
        appList = (RecyclerView) rootView.findViewById(R.id.recyclerviewlayout);
        appList.setHasFixedSize(true);
        // Set before any loading starts, so refreshAdapter calls made during initialLoad below are
        // not ignored.
        viewCreated = true;

        // start loading apps in the background
        if (!AppScanTask.running) {
            // The static running flag keeps a second scan from starting when the view is recreated
            // while one is still in flight. The weak fragment reference is passed so the task can
            // call back into this fragment.
            new AppScanTask(null, false, true, getFragmentRef()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        AppConfig.showAds = false;
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Passes the same accent colour four times, so the refresh spinner shows a single colour
        // throughout.
        swipeRefresh.setColorSchemeColors(AppConfig.appContext.getResources().getColor(R.color.accent_news), AppConfig.appContext.getResources().getColor(R.color.accent_news), AppConfig.appContext.getResources().getColor(R.color.accent_news), AppConfig.appContext.getResources().getColor(R.color.accent_news));
        swipeRefresh.setOnRefreshListener(this);
        if (AppsFragment.defaultIcon == null) {
            AppsFragment.defaultIcon = AnalyticsLogger.getInstance().getThemeBackground();
        }
        // use preCaching layout manager
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getLockActivity(), LinearLayoutManager.VERTICAL, false);
        appList.setLayoutManager(layoutManager);
        // prevent focus swallowing
        appList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The adapter is set before bindViews and initialLoad, so the refreshAdapter calls they
        // make have an adapter to notify.
        adapter = SectionAdapter.create(getLockActivity());
        appList.setAdapter(adapter);
        // Order matters: bindViews must find the toolbar views before hideSearchBar resets the
        // search state and updateGoToTopVisibility reads goToTopButton. setupScrollListener then
        // keeps the button in sync as the user scrolls.
        bindViews();
        hideSearchBar(false);
        updateGoToTopVisibility();
        setupScrollListener();
        // initial load
        initialLoad();
        return rootView;
    }

    @Override
    public void onResume() {
        // Sets viewCreated again so a fragment coming back to the foreground accepts adapter
        // refreshes.
        super.onResume();
        Crashlytics.log(Log.INFO, "apps", "on_resume");
        viewCreated = true;
        AppConfig.notificationsEnabled = false;
        hideKeyboard();
        AnalyticsLogger.getInstance().collectMemory();
        // Rebuilds the lists only once AppCache reports ready, so a resume during the first scan
        // does not redraw a half-filled cache.
        if (AppCache.ready) {
            // refresh adapter if app cache is ready
            AnalyticsLogger.getInstance().loadInstalledApps(sortAlphabetically);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // getLockActivity is not null-checked here, so this relies on the weak activity reference
        // still being held while the fragment is resumed.
        getLockActivity().disableSwipeBack();
        AnalyticsLogger.getInstance().configureWindow(getLockActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log(Log.INFO, "apps", "on_stop");
        AnalyticsLogger.getInstance().collectMemory();
        hideKeyboard();
    }

    @Override
    public void onDestroyView() {
        // Clearing viewCreated first makes later refreshAdapter calls, such as a scan finishing,
        // return without touching the adapter. Passing true to hideSearchBar resets search state
        // only if the search bar is currently showing.
        super.onDestroyView();
        try {
            Crashlytics.log(Log.INFO, "apps", "on_destroy_view");
            viewCreated = false;
            hideSearchBar(true
            );
            // collect memory to free up resources when view is destroyed
            AnalyticsLogger.getInstance().collectMemory();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log(Log.INFO, "apps", "on_destroy");
        // Runs before releaseViews because releaseViews nulls rootView.
        if (rootView != null) {
            AnalyticsLogger.getInstance().releaseViews(rootView);
        }
        releaseViews();
        AnalyticsLogger.getInstance().collectMemory();
    }

    /**
     * Detaches the adapter from the list before releasing it, removes every toolbar and search
     * listener, and nulls the view, query and weak-reference fields. Any exception part-way is
     * swallowed, so the fields after the failing step stay set.
     */
    private void releaseViews() {
        try {
            if (appList != null) {
                // Removing the adapter first means the RecyclerView stops asking the adapter for
                // rows before adapter.release runs.
                appList.setAdapter(null);
            }
            appList = null;
            if (adapter != null) {
                adapter.release();
                adapter = null;
            }
            adapter = null;
            // The icon is static, so this clears it for every instance; the next onCreate or
            // onCreateView loads it again.
            defaultIcon = null;
            rootView = null;
            swipeRefresh = null;

            // Clearing and nulling the weak references means the next getFragmentRef or
            // getLockActivity call rebuilds them instead of returning a stale referent.
            if (fragmentRef != null) {
                fragmentRef.clear();
                fragmentRef = null;
            }

            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }

            // Each listener is removed before its field is nulled below, because the view objects
            // can outlive the fragment and would still point at toolbarClickListener.
            if (backButton != null) {
                backButton.setOnClickListener(null);
            }
            if (goToTopButton != null) {
                goToTopButton.setOnClickListener(null);
            }
            if (refreshButton != null) {
                refreshButton.setOnClickListener(null);
            }
            if (searchButton != null) {
                searchButton.setOnClickListener(null);
            }
            if (closeButton != null) {
                closeButton.setOnClickListener(null);
            }
            if (searchBar != null) {
                searchBar.setOnEditorActionListener(null);
            }
            // The watcher must be removed through the same instance that was added, which is why
            // it is held in searchTextWatcher.
            if (searchBar != null && searchTextWatcher != null) {
                searchBar.removeTextChangedListener(searchTextWatcher);
            }

            closeButton = null;
            refreshButton = null;
            backButton = null;
            searchButton = null;
            goToTopButton = null;
            searchBar = null;
            currentQuery = null;
            lastSubmittedQuery = null;
            searchTextWatcher = null;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRefresh() {
        // Defers the reload to the refresh layout's message queue instead of running it inside the
        // gesture callback.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                reloadApps();
            }
        });

    }

    /**
     * Clears errorShown so the offline toast can appear again, then posts the spinner and fetch.
     * Does nothing when swipeRefresh is null, which is the case after releaseViews.
     */
    private void reloadApps() {
        try {
            if (swipeRefresh != null) {
                errorShown = false;
                // The spinner is started inside the same posted Runnable as fetchApps, so the
                // offline branch in fetchApps can stop it straight away.
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(true);
                        fetchApps();
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a new background scan only when the network is available. Otherwise it stops the
     * spinner and shows a short toast unless errorShown is set. A started scan ends in
     * onScanFinished, which stops the spinner through refreshAdapter.
     */
    private void fetchApps() {
        try {
            if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                new AppScanTask(null, false, true, getFragmentRef()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                setRefreshing(false);
                if (!errorShown) {
                    // Uses the application context, so the toast does not depend on this fragment
                    // still being attached.
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes sure the cache holds data on first display. If the cache is empty, it calls
     * loadInstalledApps and checks again. If the cache is still empty, it scans when online or
     * shows the load error when offline. If loading filled the cache, it redraws the adapter.
     */
    private void initialLoad() {
        try {
            boolean needsReload = false;
            // Treats both a null map and an empty map as not loaded.
            if (AppCache.appsByCategory == null || AppCache.appsByCategory.size() == 0) {
                AnalyticsLogger.getInstance().loadInstalledApps(sortAlphabetically);
                needsReload = true;
            }
            // The second check catches the case where loadInstalledApps ran but produced nothing,
            // for example before the first scan has stored any apps.
            if (AppCache.appsByCategory == null || AppCache.appsByCategory.size() == 0) {
                // cache still empty - reload when online, otherwise show an error
                if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                    reloadApps();
                } else {
                    AnalyticsLogger.getInstance().showLoadError(getLockActivity(), false, true);
                }
            } else {
                // When the cache was already filled, the adapter set in onCreateView already reads
                // it, so no extra redraw is needed.
                if (needsReload) {
                    refreshAdapter();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the refresh spinner and redraws all rows from the current AppCache contents.
     */
    public void refreshAdapter() {
        try {
            // Returns early between onDestroyView and the next onCreateView, so callbacks from
            // background work do not touch views that no longer exist.
            if (!viewCreated) {
                return;
            }
            setRefreshing(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /** Called by AppScanTask when a refresh scan ends: shows what the scan stored. */
    public void onScanFinished() {
        // The cache is rebuilt before refreshAdapter so the redraw shows the newly scanned apps,
        // in the current sort order.
        AnalyticsLogger.getInstance().loadInstalledApps(sortAlphabetically);
        refreshAdapter();
    }

    /**
     * Null-guarded because scan and post callbacks can arrive after releaseViews has nulled
     * swipeRefresh.
     */
    public void setRefreshing(boolean b) {
        try {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(b);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // drop the child fragment manager so it is not reused after detaching
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            if (childFragmentManager != null) {
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
            }
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-evaluates the go-to-top button on every scroll event, using the same threshold as
     * updateGoToTopVisibility.
     */
    private void setupScrollListener() {
        try {
            if (appList != null) {
                appList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        try {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            if (layoutManager != null && goToTopButton != null) {
                                // The button shows once the first visible row index is greater
                                // than 2. For example, index 3 shows it and index 2 hides it, so
                                // it appears after about three rows have scrolled off the top.
                                int lastVisible = layoutManager.findFirstVisibleItemPosition();
                                if (lastVisible > 2) {
                                    goToTopButton.setVisibility(View.VISIBLE);
                                } else {
                                    goToTopButton.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the button's starting state when the view is built, before any scroll event arrives.
     */
    private void updateGoToTopVisibility() {
        try {
            if (appList != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) appList.getLayoutManager();
                if (layoutManager != null && goToTopButton != null) {
                    int lastVisible = layoutManager.findFirstVisibleItemPosition();
                    if (lastVisible > 2) {
                        goToTopButton.setVisibility(View.VISIBLE);
                    } else {
                        goToTopButton.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // filter apps by query
    private void filterApps(String query) {
        try {
            // Blank or null queries and a missing fragment reference end the pass without touching
            // the cache. Clearing the search goes through clearFilter instead.
            if ((getFragmentRef() == null) || (query == null) || (query.trim().length() < 1)) {
                return;
            }

            if (query != null && query.length() > 0) {
                AppConfig.showAds = false;
            } else {
                AppConfig.showAds = false;
            }

            // Restores the full, unfiltered cache before filtering. Because a previous filter
            // replaced appsByCategory, skipping this reload would make each new query search only
            // the previous result.
            if (AppCache.appsByCategory == null || AppCache.appsByCategory.size() == 0 || wasFiltered || searchPending) {
                AnalyticsLogger.getInstance().loadInstalledApps(sortAlphabetically);
            }

            // Both the map and the categories list must be non-empty, because the loop below reads
            // categories by index.
            if ((AppCache.appsByCategory == null || AppCache.appsByCategory.size() <= 0) || (AppCache.categories == null || AppCache.categories.size() <= 0)) {
                // no apps to filter
                return;
            }
            if (query != null && query.length() > 0) {
                // The new map starts empty and only gets categories that match, so categories with
                // no hits disappear from the list.
                WeakHashMap<String, ArrayList<AppItem>> filtered = new WeakHashMap<>();
                ArrayList<AppItem> apps = null;
                String category = null;

                // Iterates up to the number of keys in appsByCategory while reading names from
                // AppCache.categories by the same index.
                for (int i = 0; i < AppCache.appsByCategory.size(); i++) {
                    category = AppCache.categories.get(i);
                    if (category != null && category.length() > 0) {
                        // track that we have filtered
                        searchPending = true;
                        wasFiltered = true;

                        // The query is already lower-cased by both callers, so lower-casing the
                        // category name makes the match case-insensitive. A matching category name
                        // keeps its whole list, for example query "game" against "Games".
                        if (category.toLowerCase().contains(query)) {
                            // category matches = add all apps in that category
                            apps = AppCache.appsByCategory.get(category);
                            if (apps != null) {
                                filtered.put(category, apps);
                            }
                        } else {
                            apps = null;
                            ArrayList<AppItem> appArr = AppCache.appsByCategory.get(category);
                            if (appArr != null && appArr.size() > 0) {
                                String title;
                                for (AppItem item : appArr) {
                                    title = item.getTitle();
                                    // Otherwise each app title is matched on its own. For example,
                                    // query "cam" in a "Photography" category holding "Camera" and
                                    // "Gallery" keeps only "Camera" under that category.
                                    if (title != null && title.length() > 0 && title.toLowerCase().contains(query)) {
                                        // title matches - add to filtered apps
                                        if (apps == null) {
                                            apps = new ArrayList<>();
                                        }
                                        apps.add(item);
                                    }
                                }

                                if (apps != null && apps.size() > 0) {
                                    // add filtered apps on to category
                                    filtered.put(category, apps);
                                }
                            }
                        }
                    }
                }
                // Replaces the shared cache in place. The adapter and any other reader now see
                // only the matches until loadInstalledApps runs again.
                AppCache.appsByCategory = filtered;

            } else {
                // no query - reload all apps
                searchPending = wasFiltered;
                wasFiltered = false;
                AnalyticsLogger.getInstance().loadInstalledApps(sortAlphabetically);
            }
            // Redraws only when this pass filtered at least one category. filterActive records
            // that a later empty query must restore the full list.
            if (searchPending && appList != null) {
                filterActive = true;
                refreshAdapter();
            }
            // Reset so the next keystroke starts a fresh pass.
            searchPending = false;
        } catch (Exception ignored) {
        }
    }

    // clear search filter
    private void clearFilter() {
        // Rebuilds the full cache, replacing any filtered map, then redraws it if the fragment
        // reference still resolves.
        try {
            AnalyticsLogger.getInstance().loadInstalledApps(sortAlphabetically);
            if (getFragmentRef() != null) {
                refreshAdapter();
            }
            // Cleared here as well as by the text watcher, so the close button path also leaves
            // the flag consistent.
            filterActive = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up all toolbar views once rootView exists, sets their starting visibility, wires
     * search, shows the current sort icon and routes every button to toolbarClickListener. Any
     * failed lookup or cast is swallowed, leaving the remaining buttons unbound.
     */
    private void bindViews() {
        try {
            if (rootView != null) {
                backButton = (ImageView) rootView.findViewById(R.id.img_back);
                actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                goToTopButton = (ImageView) rootView.findViewById(R.id.img_gototop);
                refreshButton = (ImageView) rootView.findViewById(R.id.img_refresh);
                searchButton = (ImageView) rootView.findViewById(R.id.img_search);
                sortButton = (ImageView) rootView.findViewById(R.id.img_sortby);
                subHeader = (TextView) rootView.findViewById(R.id.channel_name);
                actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                searchBar = (EditText) rootView.findViewById(R.id.search_bar);
                closeButton = (ImageView) rootView.findViewById(R.id.img_close);

                // Starts with the normal toolbar visible and the search bar and go-to-top button
                // hidden.
                goToTopButton.setVisibility(View.GONE);
                actionBarAll.setVisibility(View.VISIBLE);
                actionBarSearch.setVisibility(View.GONE);
                AnalyticsLogger.getInstance().applyRobotoFont(subHeader);
                setupSearch();
                if (sortAlphabetically) {
                    sortButton.setImageResource(R.drawable.sort_alpha);
                } else {
                    sortButton.setImageResource(R.drawable.sort_cat);
                }

                // All six buttons share one listener, which switches on the clicked view's id.
                backButton.setOnClickListener(toolbarClickListener);
                goToTopButton.setOnClickListener(toolbarClickListener);
                refreshButton.setOnClickListener(toolbarClickListener);
                searchButton.setOnClickListener(toolbarClickListener);
                sortButton.setOnClickListener(toolbarClickListener);
                closeButton.setOnClickListener(toolbarClickListener);
            }
        } catch (Exception ignored) {
        }
    }

    //  Initialize search functionality
    private void setupSearch() {
        // A null last query means the next submit from the keyboard always runs a filter.
        lastSubmittedQuery = null;
        try {
            if (searchBar == null) {
                searchBar = (EditText) rootView.findViewById(R.id.search_bar);
            }
            // Filters live on each keystroke. Typing "ca" and then "cam" runs two filter passes,
            // each starting from the reloaded full cache. When the field becomes empty or
            // whitespace, the filtered list is cleared, but only if a filter was active.
            searchTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Lower-cased before trimming, so "  Cam " becomes "cam".
                        currentQuery = s.toString().toLowerCase();
                        if (currentQuery != null && currentQuery.length() > 0) {
                            currentQuery = currentQuery.trim();
                            if (currentQuery != null && currentQuery.length() > 0) {
                                searchPending = true;
                                filterApps(currentQuery);
                            } else if (filterActive) {
                                clearFilter();
                                filterActive = false;
                            }
                        } else if (filterActive) {
                            clearFilter();
                            filterActive = false;
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            // Registers the watcher instance held in searchTextWatcher so releaseViews can remove
            // it.
            if (searchTextWatcher != null) {
                searchBar.addTextChangedListener(searchTextWatcher);
            }

            // Handles the keyboard's action key, which re-runs the filter when a new query is
            // submitted.
            searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts search, done, go, send and next, so the filter runs whichever action
                    // label the keyboard shows.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (v != null) {
                            try {
                                String query = v.getText().toString();
                                if (query != null) {
                                    query = query.toLowerCase();
                                    // check that search query is not empty
                                    if (query != null && query.length() > 0) {
                                        query = query.trim();
                                        // Runs the filter on the first submit, when
                                        // lastSubmittedQuery is null, or when the trimmed query
                                        // differs from the last submitted one. Submitting "cam"
                                        // twice filters only once.
                                        if ((query != null && query.length() > 0
                                                && (lastSubmittedQuery != null && lastSubmittedQuery.length() > 0 && !query.equals(lastSubmittedQuery)))
                                                // this is first search
                                                || lastSubmittedQuery == null) {
                                            lastSubmittedQuery = query;
                                            filterApps(lastSubmittedQuery);
                                        }
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        // Returns true for these actions, marking the event as handled, even when
                        // no filter ran.
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    // hide search bar and replace with actionbarall
    public boolean hideSearchBar(boolean viewCreatedChanged) {
        // Restores the normal toolbar, clears the search text and the last submitted query, and
        // hides the keyboard. Returns true only when it reset something. With false the reset
        // always happens; with true it happens only if the search bar is currently shown. Returns
        // false once rootView has been released.
        try {
            if (rootView == null) {
                return false;
            }

            if (actionBarAll == null || actionBarSearch == null) {
                actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
            }

            // Clearing the text below fires the text watcher, which restores the full list if a
            // filter was active.
            if ((actionBarSearch.isShown() && viewCreatedChanged) || !viewCreatedChanged) {
                if (searchBar == null) {
                    searchBar = (EditText) rootView.findViewById(R.id.search_bar);
                }
                // Resetting lastSubmittedQuery makes the next keyboard submit count as a first
                // search.
                searchBar.setText("");
                lastSubmittedQuery = null;

                AppConfig.showAds = false;

                actionBarAll.setVisibility(View.VISIBLE);
                actionBarSearch.setVisibility(View.GONE);
                hideKeyboard();
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    // hide keyboard
    private void hideKeyboard() {
        // Uses the search field's window token when the field is bound, otherwise the activity's
        // focused view, or a new view when nothing has focus. Both branches also set the window's
        // soft input state to hidden.
        try {
            if (searchBar != null) {
                ((InputMethodManager) AppConfig.appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                getLockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            } else {
                InputMethodManager inputMethodManager = (InputMethodManager) getLockActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView == null) {
                    focusedView = new View(getLockActivity());
                }
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                getLockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception unused) {
        }
    }

    // actionbar button handlers
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case handles one toolbar button; an id with no case does nothing.
            switch (v.getId()) {
                case R.id.img_back:
                    try {
                        if (actionBarAll == null || actionBarSearch == null) {
                            actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                            actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                        }
                        if (actionBarSearch.isShown()) {
                            hideSearchBar(false);
                        } else {
                            // Pops only when more than one entry is on the back stack, so this
                            // button never pops the last entry. IllegalStateException, for example
                            // from popping after state is saved, is swallowed below.
                            if (getLockActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                                getLockActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (IllegalStateException unused2) {
                    } catch (Exception ignore) {
                    }
                    break;
                case R.id.img_close:
                    try {
                        if (searchBar == null) {
                            searchBar = (EditText) rootView.findViewById(R.id.search_bar);
                        }
                        // user clicked clear button next to search bar
                        if (currentQuery != null && currentQuery.length() > 0) {
                            // clear search query text
                            searchBar.setText("");
                            // Clearing the text fires the watcher, which restores the full list.
                            // The stored queries are reset so the next keyboard submit filters
                            // again.
                            lastSubmittedQuery = null;
                            currentQuery = null;
                        } else {
                            // hide search bar
                            hideSearchBar(false);
                        }
                    } catch (Exception ignore) {
                    }
                    break;
                case R.id.img_gototop:
                    // No null check: a click delivered after releaseViews nulls appList throws
                    // here.
                    appList.smoothScrollToPosition(0);
                    break;
                case R.id.img_refresh:
                    try {
                        // Clears errorShown so an offline press can show the toast again.
                        errorShown = false;
                        reloadApps();
                    } catch (Exception ignore) {
                    }
                    break;
                case R.id.img_search:
                    if (actionBarAll == null || actionBarSearch == null) {
                        actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                        actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                    }
                    if (searchBar == null) {
                        searchBar = (EditText) rootView.findViewById(R.id.search_bar);
                    }
                    // Focus goes to the field before the bar becomes visible and the keyboard is
                    // forced open, so typed keys go straight into the search field.
                    searchBar.requestFocus();
                    actionBarAll.setVisibility(View.GONE);
                    actionBarSearch.setVisibility(View.VISIBLE);
                    ((InputMethodManager) AppConfig.appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    // Also sets the window's soft input mode to visible, which keeps the keyboard
                    // showing while search is active.
                    getLockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    break;
                case R.id.img_sortby:
                    try {
                        // Flips the shared static flag and the toolbar icon, saves the choice
                        // under "appCatSort" (the key onCreate reads), then rebuilds the cache in
                        // the new order.
                        if (sortAlphabetically) {
                            // switch to category sorting
                            sortAlphabetically = false;
                            sortButton.setImageResource(R.drawable.sort_cat);
                        } else {
                            // switch to alpha sorting
                            sortAlphabetically = true;
                            sortButton.setImageResource(R.drawable.sort_alpha);
                        }
                        // save preference
                        AnalyticsLogger.getInstance().saveBoolean("appCatSort", sortAlphabetically);
                        // refresh app cache
                        AnalyticsLogger.getInstance().loadInstalledApps(sortAlphabetically);
                        // Redraws from the rebuilt cache. A filter active at this point is
                        // replaced by the full list, because loadInstalledApps rebuilds the
                        // unfiltered cache.
                        refreshAdapter();
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }
    };

}
