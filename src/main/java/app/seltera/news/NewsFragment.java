/*
 * Shows one channel's content items in a pull-to-refresh list and reacts when a card is tapped.
 * Items come from the AnalyticsLogger singleton into allItems, the full set, and filteredItems,
 * the list the adapter shows; loadItems keeps the two in step and refreshAdapter hands
 * filteredItems to the adapter. Network refreshes go refreshData, then fetchData, then
 * AnalyticsLogger.loadContent, which calls back into onItemsLoaded to rebuild both lists. A tap
 * logs the item, marks it opened, opens its link in a child YouTubeFragment or a custom tab, and
 * saves a JPEG of the card. isResumed gates most public entry points, and several static fields
 * here and on DetailsFragment are shared with other screens.
 */
package app.seltera.news;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.category.ContentItem;
import app.seltera.outbrain.YouTubeFragment;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingLayoutManager;

import animators.adapters.AnimationAdapter;
import animators.adapters.ItemAnimationAdapter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The list shown is filteredItems, except during a search, when it holds only the matches;
 * allItems stays the full set read from AnalyticsLogger.getCampaigns.
 */
public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so shared across instances: set true on view creation and full reloads, false while
     * pinned campaigns or search matches are shown.
     */
    public static boolean shouldReload = true;
    /**
     * Holds the container that receives the YouTube child fragment; it is looked up only when a
     * YouTube link is opened, and isWebVisible becomes true once it is made visible.
     */
    public static View webLayout = null;
    public static boolean isWebVisible = false;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private int tabIndex;
    private int sectionId;
    private View headerView;
    private AnimationAdapter animatedAdapter;
    /**
     * Full item set; replaced wholesale by getCampaigns in loadItems, so it may become null if
     * that call returns null.
     */
    private ArrayList<ContentItem> allItems = new ArrayList<>();
    /**
     * Items currently handed to the adapter; every rebuild assigns a new list object, which the
     * adapter receives only through refreshAdapter.
     */
    private ArrayList<ContentItem> filteredItems = new ArrayList<>();
    private NewsAdapter adapter;
    private ViewPager pager = null;
    /**
     * Stays -1 when there are no arguments; a bundle without the key yields 0. onItemsLoaded
     * compares this against the loader's callback index.
     */
    private int channelId = -1;
    private String channelName;
    /**
     * True from view creation or resume until stop or destroy; delayed notifications and loader
     * callbacks are dropped while it is false.
     */
    private boolean isResumed = false;
    /**
     * While true, the offline toast in fetchData and the error or new-content messages in
     * onItemsLoaded are suppressed.
     */
    private boolean isRefreshPending = false;
    private int lastItemId = 0;
    /**
     * Search state: filterDirty stays true after a search so the next one starts again from the
     * full list; filterActive records whether the latest pass filtered anything.
     */
    private boolean filterActive = false;
    private boolean filterDirty = false;
    private int scrollOffset = 0;
    private DetailsFragment lockHelper = null;
    private WeakReference<NewsFragment> selfRef = null;
    private WeakReference<LockScreenActivity> activityRef = null;
    private Uri shareUri;
    /**
     * Set from the tapped item; itemShareUrl is passed on to the custom tab in openLink.
     */
    private String itemUrl, itemTitle, itemShareUrl;

    /**
     * Creates a new instance of {@link NewsFragment}.
     *
     * @param tabIndex Num index to identify what tab page is this fragment from.
     * @return Fragment Return the new instance of fragment.
     */
    public static NewsFragment newInstance(int tabIndex, DetailsFragment details) {

        // Fields are assigned directly here, while sectionId, channelId and channelName are read
        // from the arguments bundle in onCreate.
        NewsFragment fragment = new NewsFragment();
        fragment.tabIndex = tabIndex;
        fragment.lockHelper = details;
        return fragment;
    }

    private NewsFragment getSelf() {

        // The weak reference is created on the first call and reused; after clearState sets it to
        // null, the next call builds a fresh one.
        selfRef = (selfRef == null) ? new WeakReference<>(this) : selfRef;
        return (selfRef != null) ? selfRef.get() : this;
    }

    private LockScreenActivity getLockActivity() {

        // Caches the first activity seen; the cast throws if the host is not a LockScreenActivity.
        // clearState drops the cache so the next call looks the activity up again.
        activityRef = (activityRef == null) ? new WeakReference<>((LockScreenActivity) getActivity()) : activityRef;
        return (activityRef != null) ? activityRef.get() : ((LockScreenActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {

            // Missing keys fall back to 0 for the ids and null for the name.
            sectionId = bundle.getInt("id", 0);
            channelId = bundle.getInt("channelId", 0);
            channelName = bundle.getString("channelName", null);
        }

        // Fills both lists from stored campaigns before any view exists, so the adapter built in
        // onCreateView starts with data; the return value is not needed here.
        loadItems(false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout containing a recycler view
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        // Set before the lists load so loader callbacks and notifications that arrive from now on
        // are processed.
        isResumed = true;
        shouldReload = true;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Tells the RecyclerView its size does not depend on adapter contents, so item changes do
        // not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        PreCachingLayoutManager linearLayoutManager = new PreCachingLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Keeps list children from taking focus.
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        headerView = rootView.findViewById(R.id.ll_headerwidgets);

        // The channel name and accent background are applied only when the header is a TextView;
        // any other view type is left untouched.
        if (headerView instanceof TextView) {

            AnalyticsLogger.getInstance().applyRobotoFont(headerView);
            ((TextView) headerView).setText(channelName);
            headerView.setBackgroundColor(AppConfig.appContext.getResources().getColor(R.color.accent_news));
        }

        // With both lists already filled in onCreate this changes nothing: for example, 10 stored
        // items and 10 shown items with bypass false skip both branches and return false. It
        // matters when onCreate found nothing to load.
        loadItems(false, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

         // Setting colors for PTR (Pull to refresh) in Swipe to Refresh view component
        if (swipeRefresh != null) {

            // Five accent colors cycle in the pull-to-refresh spinner; onRefresh is the callback
            // it triggers.
            swipeRefresh.setColorSchemeColors(AppConfig.appContext.getResources().getColor(R.color.accent_games),
                    AppConfig.appContext.getResources().getColor(R.color.accent_photos),
                        AppConfig.appContext.getResources().getColor(R.color.accent_music),
                        AppConfig.appContext.getResources().getColor(R.color.accent_videos),
                        AppConfig.appContext.getResources().getColor(R.color.accent_news));

            swipeRefresh.setOnRefreshListener(this);
        }

        // The adapter starts on the current filteredItems object; later rebuilds replace that
        // field and reach the adapter only through refreshAdapter.
        adapter = new NewsAdapter(getLockActivity(), getSelf(), filteredItems);
        animatedAdapter = new ItemAnimationAdapter(adapter);
        // Items animate only the first time they appear, over 700 ms with a slight overshoot of
        // tension 0.2.
        animatedAdapter.setFirstOnly(true);
        animatedAdapter.setDuration(700);
        animatedAdapter.setInterpolator(new OvershootInterpolator(.2f));
        recyclerView.setAdapter(animatedAdapter);
        // Must run after the adapter exists, because it registers the click listener on it.
        setupItemClickListener();
        attachScrollListener();

        return rootView;
    }

    /**
     * Refetches allItems when reset is set or the list is null or empty, and that forces
     * filteredItems to be rebuilt. filteredItems becomes a fresh copy of allItems when bypassCache
     * is set or it is empty. Returns true only if it was rebuilt. Example: 10 stored items and 3
     * search matches with (false, false) leave everything as is and return false; (false, true)
     * restores all 10 and returns true.
     */
    private boolean loadItems(boolean reset, boolean bypassCache) {

        boolean needsRefresh = false;

        try {

            // Load campaigns
            if (reset || allItems == null || allItems.size() == 0) {

                allItems = AnalyticsLogger.getInstance().getCampaigns(4, channelId, 0);
                bypassCache = true;
            }

            // A null result from getCampaigns skips the copy, so filteredItems keeps its old
            // contents.
            if (allItems != null && (bypassCache || filteredItems == null || filteredItems.size() == 0)) {

                filteredItems = new ArrayList<>();
                filteredItems.addAll(allItems);
                needsRefresh = true;
            }

        } catch (Exception err) {
        }

        return needsRefresh;
    }

    private void setupItemClickListener() {

        try {

            // The listener runs on each card tap; any exception inside it is swallowed, so a
            // failure part-way leaves the remaining steps undone.
            adapter.setOnItemClickListener(new NewsAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(View v) {

                    try {

                        // Offline taps stop here: no logging, no opened mark and no snapshot.
                        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {

                            Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Retrieve the item bound to the clicked card
                        SimpleDraweeView itemImageView = (SimpleDraweeView) v.findViewById(R.id.img);
                        ContentItem item = null;

                        if (itemImageView != null)
                            item = (ContentItem) itemImageView.getTag();

                        if (item != null) {

                            int linkType = item.getLinkType();
                            int itemId = item.getId();
                            lastItemId = item.getItemNumber();
                            itemTitle = item.getHeadline();
                            itemUrl = item.getLinkUrl();
                            itemShareUrl = item.getShareUrl();
                            String url = item.getLinkUrl();
                            // The item's filter id is published app-wide; any value of 0 or more
                            // also marks the campaign as locked just below.
                            AppConfig.defaultFilter = item.getFilterId();
                            AnalyticsLogger.getInstance().logItemSelected(item.getTitle(), channelName, item.getCategory(), itemId, true);

                            if (AppConfig.defaultFilter >= 0) AnalyticsLogger.getInstance().markCampaignLocked();

                            // The link opens before the item is marked opened, so a failure inside
                            // openLink does not prevent the mark, since openLink catches its own
                            // errors.
                            openLink(url, itemId, linkType);

                            // The copy in allItems is updated only when the same index holds the
                            // same id, because the indexes line up only when no search is active.
                            // Example: with matches [C] shown from [A, B, C], index 0 in allItems
                            // is A, the ids differ, and allItems is not touched here.
                            if (filteredItems != null && filteredItems.contains(item)) {

                                int foundIndex = filteredItems.indexOf(item);

                                if (foundIndex >= 0) {

                                    item.setOpened(1);
                                    filteredItems.set(foundIndex, item);

                                    if (allItems != null && allItems.size() > foundIndex) {

                                        ContentItem updatedItem = allItems.get(foundIndex);

                                        if (updatedItem != null && updatedItem.getId() == itemId) {

                                            updatedItem.setOpened(1);
                                            allItems.set(foundIndex, updatedItem);
                                        }
                                    }
                                }
                            }
                        }

                        // Save a snapshot of the card for sharing
                        View view = v.findViewById(R.id.cardlist_item);
                        shareView(view);

                    } catch (Exception err) {

                    }
                }
            });

        } catch (Exception err) {
        }
    }

    /**
     * URLs of 5 characters or fewer, or null, are ignored entirely.
     */
    private void openLink(String url, int itemId, int linkType) {

        try {

            if (url != null && url.length() > 5) {

                try {

                    AnalyticsLogger.getInstance().runSyncTasks("left", 4);

                    if (rootView != null) {

                        // Copies the whole fragment's current drawing into a new bitmap that
                        // becomes the activity background. This has its own try, so a failure here
                        // does not stop the link from opening.
                        rootView.setDrawingCacheEnabled(true);
                        Bitmap bm = Bitmap.createBitmap(rootView.getDrawingCache());

                        if (bm != null && !bm.isRecycled()) {

                            AppConfig.placeholderDrawable = new BitmapDrawable(getResources(), bm);

                            if (AppConfig.placeholderDrawable != null)
                                ((LockScreenActivity) getActivity()).applyBackground();
                        }
                    }
                }
                catch (Exception err) {
                }

                if (!url.contains("http://") && !url.contains("https://"))
                    url = "http://" + url;

                // Every child fragment is popped first, so at most one overlay sits on the child
                // back stack.
                FragmentManager manager = getChildFragmentManager();
                popAllChildFragments();

                // If this is a Youtube link, then show it directly in youtube player
                if (url.contains("www.youtube.com")) {

                    // When notifications are enabled, neither branch opens anything.
                    if (!AppConfig.notificationsEnabled) {

                        if (rootView != null)
                            webLayout = rootView.findViewById(R.id.weblayout);

                        // The extracted parameter must be longer than 4 characters; otherwise the
                        // user sees the unable-to-play toast.
                        String urlParam = AnalyticsLogger.getInstance().extractVersionParam(url);

                        if (urlParam != null && urlParam.length() > 4) {

                            YouTubeFragment webFragment = YouTubeFragment.newInstance(getLockActivity(), channelName, urlParam, getSelf(), itemId);

                            if (manager != null) {

                                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                                // The animator adds the player into R.id.weblayout under the tag
                                // "YOU-TUBE" and commits with that back stack name, so back
                                // navigation removes it.
                                FragmentTransitionAnimator transitionAnimator = new FragmentTransitionAnimator(getLockActivity(), fragmentTransaction, getSelf(), webFragment, R.id.weblayout);
                                transitionAnimator.addFragment(5, "YOU-TUBE");
                                transitionAnimator.commitWithBackStack("YOU-TUBE");

                                if (webLayout != null) {

                                    webLayout.setVisibility(View.VISIBLE);
                                    isWebVisible = true;
                                }
                            }
                            else {

                                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.unabletoplayvideo), Toast.LENGTH_SHORT).show();
                            }
                        }

                        else {

                            Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.unabletoplayvideo), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                else {

                    // Non-YouTube links open in a custom tab tinted with the news accent, with the
                    // tapped item's share URL passed along.
                    if (!AppConfig.notificationsEnabled)
                        AnalyticsLogger.getInstance().openCustomTab(getLockActivity(), getResources().getColor(R.color.accent_news1), url, itemShareUrl);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Ignored until onCreateView has run. A hidden page whose first item has expired is treated as
     * visible. Visible pages do a forced network refresh with the spinner, and hidden ones only
     * load what is stored.
     */
    public void setVisibleToUser(boolean isVisibleToUser) {

        try {

            if (!isResumed) return;

            if (!isVisibleToUser && hasCachedFirstItem()) isVisibleToUser = true;

            if (isVisibleToUser) {

                refreshData(false, true);
            }

            else {

                loadInitialData();
            }

        } catch (Exception err) {
        }
    }

    /**
     * Uses stored items when there are any and pushes them to the adapter only if loadItems
     * rebuilt the list. With nothing stored, it either starts a non-forced network load or shows
     * the load error when offline.
     */
    private void loadInitialData() {

        try {

            boolean needsRefresh = loadItems(false, false);

            if (filteredItems == null || filteredItems.size() == 0) {

                if (AnalyticsLogger.getInstance().isNetworkAvailable()) {

                    if (swipeRefresh != null) {

                        // Posted to the layout's message queue so the spinner is switched on from
                        // the UI thread after pending layout work.
                        swipeRefresh.post(new Runnable() {

                            @Override
                            public void run() {
                                setRefreshing(true);
                            }
                        });
                    }

                    // Cleared so that the onItemsLoaded reply to this load may show its error or
                    // new-content message.
                    isRefreshPending = false;
                    AnalyticsLogger.getInstance().loadContent(4, channelId, null, getSelf(), false);
                }

                else {

                    if (filteredItems == null || filteredItems.size() == 0)
                        AnalyticsLogger.getInstance().showLoadError(getLockActivity(), false, false);
                }
            }

            else if (needsRefresh) {

                shouldReload = true;
                refreshAdapter(false);
            }

        } catch (Exception err) {
        }
    }

    @Override
    public void onRefresh() {

        refreshData(false, true);
    }

    /**
     * pendingReset is stored in isRefreshPending to silence messages until a non-empty result
     * arrives. Does nothing before onCreateView or after clearState, when swipeRefresh is null.
     */
    private void refreshData(final boolean pendingReset, final boolean animate) {

        try {

            if (swipeRefresh == null) return;

            isRefreshPending = pendingReset;

            swipeRefresh.post(new Runnable() {

                                  @Override
                                  public void run() {

                                      if (animate) setRefreshing(true);
                                      // The fetch runs inside the posted Runnable, after the
                                      // spinner state has been set.
                                      fetchData();
                                  }
            });

        } catch (Exception err) {
        }
    }

    /**
     * When online, the last argument of true asks the loader for a fresh load, and the result
     * arrives in onItemsLoaded. When offline, it only stops the spinner and, unless a reset is
     * pending, shows a toast.
     */
    private void fetchData() {

        try {

            if (AnalyticsLogger.getInstance().isNetworkAvailable()) {

                // Force a fresh load of the channel content
                AnalyticsLogger.getInstance().loadContent(4, channelId, null, getSelf(), true);

            } else {

                setRefreshing(false);

                if (!isRefreshPending)
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception err) {
        }
    }

    /**
     * The tabIndex parameter hides the field of the same name; a callback meant for another
     * channel returns at once. Example: a fragment with channelId 7 ignores a callback carrying 3.
     * Only whether items is non-empty is used; both lists are reread from stored campaigns.
     */
    public void onItemsLoaded(ArrayList<ContentItem> items, int tabIndex) {

        try {

            if (!isResumed || tabIndex != channelId) return;

            setRefreshing(false);

            // An empty result keeps any pending flag set, which suppresses both the error and the
            // new-content message below.
            if (items != null && items.size() > 0)
                isRefreshPending = false;

            // A full reset from storage, so any search filter is discarded.
            loadItems(true, true);

            if (filteredItems == null || filteredItems.size() == 0) {

                if (!isRefreshPending)
                    AnalyticsLogger.getInstance().showLoadError(getLockActivity(), false, false);
            }

            else if (!isRefreshPending) {

                shouldReload = true;
                refreshAdapter(false);
                AnalyticsLogger.getInstance().showNewContentToast(getLockActivity(), 4);
            }
        }

        catch (Exception err) {
        }

        finally {

            // This runs on every path, including early return and exceptions, so the pin switch
            // never stays on after a load callback.
            if (DetailsFragment.pinSwitch != null && DetailsFragment.pinSwitch.isChecked())
                DetailsFragment.pinSwitch.uncheck();
        }
    }

    /**
     * Safe to call before the view exists or after clearState.
     */
    public void setRefreshing(boolean isRefreshing) {

        try {

            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(isRefreshing);

        } catch (Exception err) {
        }
    }

    /**
     * Runs 200 ms later on a Handler bound to the calling thread's looper, so callers must be on a
     * looper thread. isResumed is checked again when the Runnable runs, because the fragment may
     * have stopped in the meantime. Both the inner adapter and its animation wrapper are notified.
     */
    public void notifyInserted(final int position, final int count) {

        try {

            if (isResumed) {

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (isResumed) {

                            if (adapter != null) {

                                adapter.notifyItemInserted(position);
                                adapter.notifyItemRangeChanged(position, count);
                            }

                            if (animatedAdapter != null) {

                                animatedAdapter.notifyItemInserted(position);
                                animatedAdapter.notifyItemRangeChanged(position, count);
                            }
                        }
                    }

                }, 200);
            }

        } catch (Exception err) {
        }
    }

    /**
     * Same delay and recheck as notifyInserted, for removals.
     */
    public void notifyRemoved(final int position, final int count) {

        try {

            if (isResumed) {

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (isResumed) {

                            if (adapter != null) {

                                adapter.notifyItemRemoved(position);
                                adapter.notifyItemRangeChanged(position, count);
                            }

                            if (animatedAdapter != null) {

                                animatedAdapter.notifyItemRemoved(position);
                                animatedAdapter.notifyItemRangeChanged(position, count);
                            }
                        }
                    }

                }, 200);
            }

        } catch (Exception err) {
        }
    }

    /**
     * On each scroll, the shared go-to-top button shows once the first visible position passes 2,
     * that is, from the fourth item on. The last visible index and the last index are also
     * reported; for 20 items with the end on screen, that call is (19, 19, false).
     */
    private void attachScrollListener() {

        try {

            if (recyclerView == null) return;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    try {

                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                        if (layoutManager == null || DetailsFragment.gotoTopButton == null) return;

                        if (layoutManager.findFirstVisibleItemPosition() > 2) {

                            DetailsFragment.gotoTopButton.setVisibility(View.VISIBLE);
                        }

                        else {

                            DetailsFragment.gotoTopButton.setVisibility(View.GONE);
                        }

                        int lastIndex = layoutManager.findLastVisibleItemPosition();
                        int totalItems = layoutManager.getItemCount();

                        AnalyticsLogger.getInstance().updateLockscreenState(lastIndex, totalItems - 1, false);

                    } catch (Exception err) {
                    }
                }
            });

        } catch (Exception err) {
        }
    }

    /**
     * Animates back to the first item; does nothing after clearState nulls the list.
     */
    public void scrollToTop() {

        try {

            if (recyclerView != null)
                recyclerView.smoothScrollToPosition(0);

        } catch (Exception err) {
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Re-enables loader callbacks and delayed notifications that onStop disabled.
        this.isResumed = true;

        AnalyticsLogger.getInstance().collectMemory();
        AnalyticsLogger.getInstance().configureWindow(getLockActivity());
    }

    @Override
    public void onStop() {

        super.onStop();
        // From here on, delayed notifications and loader callbacks are ignored and the spinner is
        // stopped.
        isResumed = false;
        setRefreshing(false);
        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        isResumed = false;

        try {

            AnalyticsLogger.getInstance().collectMemory();
            // Drops the adapter and view references; the fragment is not usable for list work
            // after this.
            clearState();

        } catch (Exception err) {
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void popAllChildFragments() {

        try {

            // Each pop runs synchronously, and the count is read again every time, so the loop
            // ends once the child back stack is empty.
            int count = getChildFragmentManager().getBackStackEntryCount();

            while (count > 0) {

                getChildFragmentManager().popBackStackImmediate();
                count = getChildFragmentManager().getBackStackEntryCount();
            }

        } catch (Exception err) {
        }
    }

    /**
     * Blank or null text is ignored. Before matching, the base list is rebuilt whenever it is
     * empty or an earlier search left filter flags set. When pinned, it uses pinned campaigns;
     * otherwise it uses a copy of allItems. An item matches when its lowercased title contains the
     * lowercased query, or else its caption does. Items with neither a title nor a caption never
     * match.
     */
    public void search(String text) {

        try {

            if (!isResumed || text == null || text.trim().length() < 1) return;

            text = text.toLowerCase();

            // Because filterDirty stays true after a search, each query runs against the full set
            // rather than the previous matches. Example: after "storm" leaves one item, searching
            // "score" first restores all items.
            if (filteredItems == null || filteredItems.size() == 0 || filterDirty || filterActive) {

                filteredItems = new ArrayList<>();
                ArrayList<ContentItem> queryItems = null;

                if (DetailsFragment.pinChecked) {

                    queryItems = AnalyticsLogger.getInstance().getCampaigns(4, channelId, 1);
                    queryItems = (queryItems == null) ? new ArrayList<ContentItem>() : queryItems;
                    shouldReload = false;
                    DetailsFragment.needsRefresh = true;
                    filteredItems.addAll(queryItems);
                }

                else {

                    DetailsFragment.needsRefresh = true;
                    loadItems(false, true);
                }
            }

            if (filteredItems != null && filteredItems.size() > 0) {

                List<ContentItem> searchItems = new ArrayList<>();

                if (text != null && text.length() > 0) {

                    ContentItem item;
                    int count = filteredItems.size();
                    shouldReload = false;

                    for (int index = 0; index < count; index++) {

                        try {

                            item = filteredItems.get(index);

                            if (item != null) {

                                String title = item.getTitle();
                                String caption = item.getCaption();

                                // The filter flags are set as soon as any item has text to
                                // compare, even if nothing matches, so a query with no hits shows
                                // an empty list.
                                if (title != null && title.length() > 0) {

                                    DetailsFragment.needsRefresh = true;
                                    filterActive = true;
                                    filterDirty = true;

                                    if (title.toLowerCase().contains(text))
                                        searchItems.add(item);

                                    else if (caption != null && caption.length() > 0) {

                                        filterActive = true;
                                        filterDirty = true;

                                        if (caption.toLowerCase().contains(text))
                                            searchItems.add(item);
                                    }
                                }

                                else if (caption != null && caption.length() > 0){

                                    DetailsFragment.needsRefresh = true;
                                    filterActive = true;
                                    filterDirty = true;

                                    if (caption.toLowerCase().contains(text))
                                        searchItems.add(item);
                                }
                            }

                        } catch (Exception err) {
                        }
                    }
                }

                else {

                    filterActive = filterDirty;
                    filterDirty = false;
                    List<ContentItem> items = null;
                    shouldReload = true;

                    if (DetailsFragment.pinChecked) {

                        shouldReload = false;
                        DetailsFragment.needsRefresh = true;

                        items = AnalyticsLogger.getInstance().getCampaigns(4, channelId, 1);
                    }

                    else {
                        DetailsFragment.needsRefresh = false;
                        loadItems(false, true);
                        items = allItems;
                    }

                    searchItems = (items == null) ? new ArrayList<ContentItem>() : items;
                }

                // The shown list is replaced by the matches, possibly none, and the adapter update
                // is forced.
                if (filterActive) {

                    filteredItems = new ArrayList<>();
                    filteredItems.addAll(searchItems);
                    DetailsFragment.pendingClear = true;
                    refreshAdapter(true);
                }

                // Only filterActive is cleared; filterDirty stays set for the next search.
                filterActive = false;
            }

        } catch (Exception err) {
        }
    }

    /**
     * Replaces the element that compares equal (through contains and indexOf, which use equals) in
     * each list; does nothing unless the fragment is resumed.
     */
    public void updateItem(ContentItem item) {

        try {

            if (!isResumed) return;

            if (allItems != null && allItems.contains(item)) {

                int foundIndex = allItems.indexOf(item);

                if (foundIndex >= 0)
                    allItems.set(foundIndex, item);
            }

            if (filteredItems != null && filteredItems.contains(item)) {

                int foundIndex = filteredItems.indexOf(item);

                if (foundIndex >= 0)
                    filteredItems.set(foundIndex, item);
            }

        } catch (Exception err) {
        }
    }

    /**
     * With skipLoad, shows pinned campaigns and marks the view as not reloading. Otherwise it
     * shows a copy of allItems, refetching from storage only if allItems is null or empty. Either
     * way the adapter is refreshed, but only while resumed.
     */
    public void reloadItems(boolean skipLoad) {

        try {

            if (!isResumed) return;

            filteredItems = new ArrayList<>();
            ArrayList<ContentItem> queryItems = null;

            if (skipLoad) {

                shouldReload = false;
                queryItems = AnalyticsLogger.getInstance().getCampaigns(4, channelId, 1);
                queryItems = (queryItems == null) ? new ArrayList<ContentItem>() : queryItems;
                filteredItems.addAll(queryItems);
                DetailsFragment.needsRefresh = true;
            }

            else {

                DetailsFragment.needsRefresh = false;
                shouldReload = true;
                loadItems(false, true);
            }

            refreshAdapter(false);

        } catch (Exception err) {
        }
    }

    /**
     * Like reloadItems(false), except that DetailsFragment.needsRefresh is left alone.
     */
    public void resetItems() {

        try {

            if (!isResumed) return;

            shouldReload = true;
            filteredItems = new ArrayList<>();
            loadItems(false, true);
            refreshAdapter(false);

        } catch (Exception err) {
        }
    }

    // Asks the logger whether the stored news for this channel has expired
    private boolean hasCachedFirstItem() {

        try {

            // Returns false for an empty list, a null first item, or a timestamp of 4 characters
            // or fewer; otherwise the first shown item's timestamp decides.
            if (filteredItems != null && filteredItems.size() > 0) {

                ContentItem firstItem = filteredItems.get(0);

                if (firstItem != null) {

                    String url = firstItem.getTimestamp();

                    if (url != null && url.length() > 4)
                        return AnalyticsLogger.getInstance().isExpired(4, url);
                }
            }

        } catch (Exception err) {
        }

        return false;
    }

    /**
     * Hands the current filteredItems to the adapter, passing force through, which only search
     * sets. Both the inner adapter and the wrapper are then told to redraw. Does nothing before
     * onCreateView or after clearState.
     */
    private void refreshAdapter(boolean force) {

        try {

            if (adapter != null && animatedAdapter != null) {

                adapter.updateItems(filteredItems, force);
                adapter.notifyDataSetChanged();
                animatedAdapter.notifyDataSetChanged();
            }

        } catch (Exception err) {
        }
    }

    public Uri shareView(View view) {

        // Returns null when storage is not ready or no card view was found.
        if (!AnalyticsLogger.getInstance().isStorageReady() || view == null) return null;

        // The card is painted white before capture because JPEG stores no transparency; the
        // background is reset to transparent in the finally block.
        view.setBackgroundColor(Color.WHITE);
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();
        OutputStream fOut = null;
        // The root directory tree is created if missing. Every snapshot goes to the same file
        // name, so each tap overwrites the previous one.
        File file = new File(AppConfig.appRootPath);

        if (!file.exists())
            file.mkdirs();

        File imgFile = new File(AppConfig.appRootPath + "/" + "img_sharetemp.jpg");

        try {

            fOut = new FileOutputStream(imgFile);
            // Quality 100 is the highest JPEG quality.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
        } finally {
            if(bmp != null && !bmp.isRecycled()) bmp.recycle();
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setDrawingCacheEnabled(false);
        }

        // The returned Uri is also kept in shareUri until clearState.
        shareUri = Uri.fromFile(imgFile);
        return shareUri;
    }

    /**
     * Releases the adapter and nulls the view references, so every later method that checks these
     * for null does nothing. The weak references are cleared and nulled, so getSelf and
     * getLockActivity build new ones on their next call.
     */
    public void clearState() {

        try {

            if (adapter != null) adapter.release();
            itemShareUrl = null;
            itemTitle = null;
            itemUrl = null;

            animatedAdapter = null;
            recyclerView = null;
            headerView = null;
            adapter = null;
            swipeRefresh = null;
            shareUri = null;

            if (selfRef != null) selfRef.clear();
            if (activityRef != null) activityRef.clear();

            selfRef = null;
            activityRef = null;

        } catch (Exception err) {
        }
    }
}
