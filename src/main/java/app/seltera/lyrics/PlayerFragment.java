/*
 * Shows a list of music items and plays the chosen one, either in an embedded YouTube player
 * inside a draggable panel whose lower part shows lyrics, or by handing the link to the YouTube
 * app or a browser tab. The full list is fetched from AnalyticsLogger.getCampaigns into items and
 * copied into displayedItems, the list the adapters render. Search, the pin switch and refreshes
 * replace displayedItems and push it to the adapters through refreshAdapters. Network reloads
 * start with AnalyticsLogger.loadContent, and the results come back through updateItems. The
 * player lives in static fields shared by every instance; it is created asynchronously through
 * onInitializationSuccess and torn down by releasePlayer, and the resumed flag stops most entry
 * points from acting while the fragment is stopped.
 */
package app.seltera.lyrics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.category.ContentItem;
import app.seltera.outbrain.YouTubeFragment;
import app.seltera.outbrain.YouTubeLinks;
import app.seltera.draggablepanel.DraggablePanel;
import app.seltera.draggablepanel.DraggablePanelListener;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingLayoutManager;

import animators.adapters.AnimationAdapter;
import animators.adapters.ItemAnimationAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own swipe-refresh, fullscreen and player-initialization listener: it is
 * passed to setOnRefreshListener, to setOnFullscreenListener and to topFragment.initialize.
 */
public class PlayerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, YouTubePlayer.OnFullscreenListener,YouTubePlayer.OnInitializedListener
{
    private RecyclerView recyclerView;
    private NewsAdapter listAdapter;
    private int listId;
    private YouTubePlayerSupportFragment topFragment;
    private MusicLyricsFragment bottomFragment;
    private DraggablePanel draggablePanel;
    private String videoUrl;
    private String videoId;
    private String channelName;
    private String subtitle;
    private String thumbnailUrl;
    private String title;
    /**
     * Stays -1 only when there are no arguments; with arguments that lack the key, onCreate sets
     * it to 0. It is passed as the channel to loadContent.
     */
    private int channelId = -1;
    private int duration = 0;
    private boolean playerPending = false;
    /**
     * Set true in onCreateView and onResume, false in onStop and onDestroy; the public update
     * methods, playVideo, resumePlayback, openInBrowser and the delayed panel close all do nothing
     * while it is false, so callbacks that arrive while the fragment is stopped are dropped.
     */
    private boolean resumed = false;
    private View rootView;
    /**
     * Guards the error fallback so a failing embedded player opens the external app only once per
     * launch; launchPlayback clears it before each embedded playback.
     */
    private boolean openedInApp = false;
    private View headerView;
    /**
     * Unfiltered list from getCampaigns(2,0,0); it is refetched when forced or empty, and is the
     * source that searches and unpinning restore from.
     */
    private ArrayList<ContentItem> items = new ArrayList<>();
    /**
     * The list the adapter renders: a copy of items, search matches, or pinned campaigns. It is
     * replaced with new list objects rather than edited in place, which is why refreshAdapters
     * hands it to the adapter again.
     */
    private ArrayList<ContentItem> displayedItems = new ArrayList<>();
    private DetailsFragment lockScreen = null;
    /**
     * Lazily created weak handle given to the adapter and to loadContent in place of a strong
     * reference to the fragment.
     */
    private WeakReference<PlayerFragment> weakSelf = null;
    /**
     * True only while one search call is building its result; reset at the end of every search.
     */
    private boolean filtering = false;
    /**
     * Set once a search has filtered and never cleared by the filtering path, so each later search
     * rebuilds displayedItems from the full source before matching.
     */
    private boolean filterPending = false;
    private WeakReference<LockScreenActivity> weakActivity = null;
    /**
     * Static, so every instance shares one frame; the most recent initViews call decides which
     * frame it is.
     */
    public static FrameLayout youTubePlayerFrame;
    private int type;
    private SwipeRefreshLayout swipeRefresh;
    public static boolean fullscreen;
    /**
     * Shared player handle, non-null only between onInitializationSuccess and releasePlayer or an
     * initialization failure; playVideo reuses it when it is set and not released.
     */
    public static YouTubePlayer youTubePlayer;
    public static boolean playerReleased;
    /**
     * True after displayedItems is rebuilt from the cached list, false while it holds search
     * matches or pinned campaigns.
     */
    public static boolean cacheValid = true;
    private int itemId;
    private Uri shareUri;
    private int previousCount = 0;
    /**
     * Attached in onInitializationSuccess and detached in releasePlayer; each of its callbacks
     * does nothing.
     */
    private YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener()
    {
        @Override
        public void onPlaying()
        {
        }

        @Override
        public void onPaused()
        {
        }

        @Override
        public void onStopped()
        {
        }

        @Override
        public void onBuffering(final boolean b)
        {
        }

        @Override
        public void onSeekTo(final int i)
        {
        }
    };
    /**
     * Keeps YouTubeFragment's playerActive and externalPlayerLaunched flags in step with the
     * embedded player; onResume reads them to decide whether to hide that player.
     */
    private YouTubePlayer.PlayerStateChangeListener stateListener = new YouTubePlayer.PlayerStateChangeListener()
    {
        @Override
        public void onLoading()
        {
            // A new load means playback is back inside the app, so the external-launch mark left
            // by an earlier error is cleared.
            YouTubeFragment.externalPlayerLaunched = false;
            YouTubeFragment.playerActive = true;
        }

        @Override
        public void onLoaded(final String s)
        {
            YouTubeFragment.playerActive = true;
            // Passing -1 for both positions, as every playback state change here does, reports no
            // list position while a video is on screen.
            AnalyticsLogger.getInstance().updateLockscreenState(-1,-1,false);
        }

        @Override
        public void onAdStarted()
        {
            YouTubeFragment.externalPlayerLaunched = false;
            YouTubeFragment.playerActive = true;
        }

        @Override
        public void onVideoStarted()
        {
            YouTubeFragment.externalPlayerLaunched = false;
            YouTubeFragment.playerActive = true;
            AnalyticsLogger.getInstance().updateLockscreenState(-1,-1,false);
        }

        @Override
        public void onVideoEnded()
        {
            // Uses the fields stored by the last playItem call, so the log names whichever item
            // was most recently selected.
            AnalyticsLogger.getInstance().logVideoComplete(videoId, channelName, videoUrl, itemId);
        }

        @Override
        public void onError(final YouTubePlayer.ErrorReason errorReason)
        {
            // Marked before the cleanup below so that, if the external app opens and the user
            // comes back, onResume sees both flags and hides the embedded player.
            YouTubeFragment.externalPlayerLaunched = true;
            YouTubeFragment.playerActive = true;
            try
            {
                if(rootView != null)
                {
                    rootView.getRootView();
                }
                // togglePanel minimizes a maximized panel or closes it, and hidePlayer then
                // releases the player; any failure here is swallowed so the fallback below still
                // runs.
                togglePanel();
                hidePlayer();
            }
            catch (Exception ex)
            {
            }
            // the embedded player failed, fall back to the YouTube app once
            if (openedInApp == false)
            {
                openInYouTubeApp();
                openedInApp = true;
            }
            // hidePlayer above cleared this flag, so it is set again after the fallback has run.
            YouTubeFragment.externalPlayerLaunched = true;
        }
    };
    /**
     * type and lockScreen are stored straight on the instance rather than in arguments; type 2
     * selects the music header colour and any other value the videos colour.
     */
    public static PlayerFragment newInstance(int type, DetailsFragment lockScreen)
    {
        PlayerFragment fragment = new PlayerFragment();
        fragment.type = type;
        fragment.lockScreen = lockScreen;
        return fragment;
    }
    /**
     * Creates the weak reference on first use and returns its referent; once releaseViews drops
     * the reference, the next call creates a new one.
     */
    private PlayerFragment getSelfRef()
    {
        weakSelf = weakSelf == null ? new WeakReference<PlayerFragment>(this) : weakSelf;
        return weakSelf != null ? weakSelf.get() : this;
    }
    /**
     * Caches a weak reference to the host on first use; the cast means the host must be a
     * LockScreenActivity or a ClassCastException is thrown and caught by the caller's try.
     */
    private LockScreenActivity getActivityRef()
    {
        weakActivity = weakActivity == null ? new WeakReference<LockScreenActivity>((LockScreenActivity)getActivity()) : weakActivity;
        return weakActivity != null ? weakActivity.get() : (LockScreenActivity)getActivity();
    }
    /**
     * Reads the list id, channel id and channel name from the arguments and loads the list with
     * force set, so displayedItems is filled before the view asks for it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            listId = args.getInt("id",0);
            channelId = args.getInt("channelId", 0);
            channelName = args.getString("channelName",null);
        }
        loadVideos(true,true);
    }
    /**
     * Returns true only when displayedItems was rebuilt. force, or a null or empty cache,
     * refetches items and also forces a rebuild; otherwise the rebuild happens only when filter is
     * true or displayedItems is empty. For example, with 10 cached items and a 3-item search
     * result shown, loadVideos(false,false) changes nothing and returns false, so the search
     * result stays.
     */
    private boolean loadVideos(final boolean force,boolean filter)
    {
        try
        {
            if (force || items == null || items.size() == 0)
            {
                // Fetching always sets filter, so a fresh list is never shown next to stale
                // display data.
                items = AnalyticsLogger.getInstance().getCampaigns(2,0,0);
                filter = true;
            }
            // A null result from getCampaigns skips the rebuild and returns false, leaving
            // displayedItems as it was.
            if (items != null && (filter || displayedItems == null || displayedItems.size() == 0))
            {
                displayedItems = new ArrayList<>();
                displayedItems.addAll(items);
                return true;
            }
        }
        catch(final Exception ex)
        {
        }
        return false;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // resumed and cacheValid are set here as well as in onResume so that calls arriving
        // between view creation and resume are not dropped.
        rootView = inflater.inflate(R.layout.fragment_music,container,false);
        resumed = true;
        cacheValid = true;
        Crashlytics.log(Log.INFO,"music","on_create_view");
        // Runs before the list is set up and needs rootView already inflated, since it looks up
        // the player frame and panel inside it.
        initViews();
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        headerView = rootView.findViewById(R.id.ll_headerwidgets);
        // The header is styled and given the channel name only when the view found is a TextView.
        if(headerView != null && headerView instanceof TextView)
        {
            AnalyticsLogger.getInstance().applyRobotoFont(headerView);
            ((TextView) headerView).setText(channelName);
            if(type == 2)
            {
                headerView.setBackgroundColor(AppConfig.appContext.getResources().getColor(R.color.accent_music));
            }
            else
            {
                headerView.setBackgroundColor(AppConfig.appContext.getResources().getColor(R.color.accent_videos));
            }
        }
        // Fills displayedItems only if it is empty, keeping any filtered list from before the view
        // was recreated.
        loadVideos(false,false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        if (swipeRefresh != null)
        {
            swipeRefresh.setColorSchemeColors
                (
                    AppConfig.appContext.getResources().getColor(R.color.accent_games),
                    AppConfig.appContext.getResources().getColor(R.color.accent_photos),
                    AppConfig.appContext.getResources().getColor(R.color.accent_music),
                    AppConfig.appContext.getResources().getColor(R.color.accent_videos),
                    AppConfig.appContext.getResources().getColor(R.color.accent_news)
                );
            swipeRefresh.setOnRefreshListener(this);
        }
        // Vertical layout, not reversed; the scroll listener later casts this manager to
        // LinearLayoutManager.
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Blocks focus from reaching the row views, so focus stays with the RecyclerView itself.
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The adapter receives the list object that displayedItems refers to at this moment; later
        // replacements reach it only through refreshAdapters.
        listAdapter = new NewsAdapter(getActivityRef(), getSelfRef(), displayedItems);
        // The RecyclerView is attached to this wrapper, so both it and listAdapter are notified of
        // changes, as refreshAdapters and the notify methods do.
        animatedAdapter = new ItemAnimationAdapter(listAdapter);
        animatedAdapter.setFirstOnly(true);
        animatedAdapter.setDuration(700);
        animatedAdapter.setInterpolator(new OvershootInterpolator(0.2f));
        recyclerView.setAdapter(animatedAdapter);
        attachScrollListener();
        return rootView;
    }
    /**
     * Without a network connection it shows a toast and stops. Otherwise it copies the item's
     * fields into the playback fields, marks the item viewed and calls launchPlayback.
     */
    public void playItem(final View v, final ContentItem item)
    {
        try
        {
            if (!AnalyticsLogger.getInstance().isNetworkAvailable())
            {
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null)
            {
                try
                {
                    itemId = item.getId();
                    duration = item.getDuration();
                    subtitle = item.getSubtitle();
                    videoId = item.getVideoId();
                    title = item.getTitle();
                    thumbnailUrl = item.getThumbnailUrl();
                    final String tempUrl = item.getUrl();
                    // Links on the youtube.com host go through extractVersionParam; any other
                    // value, including a bare video id, is kept as it is.
                    if (tempUrl.contains("www.youtube.com"))
                    {
                        videoUrl = AnalyticsLogger.getInstance().extractVersionParam(tempUrl);
                    }
                    else
                    {
                        videoUrl = tempUrl;
                    }
                    // The item's filter becomes the app-wide default, and a value of 0 or more
                    // also calls markCampaignLocked.
                    AppConfig.defaultFilter = item.getFilter();
                    AnalyticsLogger.getInstance().logItemSelected(videoId, channelName, item.getCategory(), itemId,true);
                    if (AppConfig.defaultFilter >= 0)
                    {
                        AnalyticsLogger.getInstance().markCampaignLocked();
                    }
                    // Marks the item viewed in both lists. items is only touched at the same index
                    // when the ids match, because displayedItems may be a filtered list: with
                    // items [A,B] and search result [B], B sits at index 0 in displayedItems,
                    // items.get(0) is A, the ids differ, and items is left as it is.
                    if (displayedItems != null && displayedItems.contains(item))
                    {
                        final int pos = displayedItems.indexOf(item);
                        if (pos >= 0)
                        {
                            item.setViewed(1);
                            displayedItems.set(pos, item);
                            if (items != null && items.size() > pos)
                            {
                                final ContentItem cachedItem = items.get(pos);
                                if (cachedItem != null && cachedItem.getId() == itemId)
                                {
                                    cachedItem.setViewed(1);
                                    items.set(pos, cachedItem);
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }
            // Also runs when item is null, in which case the fields from the previous selection
            // are played again.
            launchPlayback();
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Picks a route by the shape of videoUrl: a value longer than 7 characters that matches as a
     * web URL opens externally when notifications are disabled, with youtube.com links going to
     * the YouTube app and other links to a browser tab; any other value longer than 4 characters
     * is treated as an id for the embedded player; anything shorter only shows a toast.
     */
    private void launchPlayback()
    {
        try
        {
            // Called before any route is chosen, so it runs for every playback attempt, even one
            // that ends in the toast.
            AnalyticsLogger.getInstance().runSyncTasks("left", 2);
            if (videoUrl.length() > 7 && (Patterns.WEB_URL.matcher(videoUrl).matches() || URLUtil.isValidUrl(videoUrl)))
            {
                if (!AppConfig.notificationsEnabled)
                {
                    if (videoUrl.contains("www.youtube.com"))
                    {
                        openInYouTubeApp();
                    }
                    else
                    {
                        openInBrowser();
                    }
                }
            }
            else if (videoUrl != null && videoUrl.length() > 4)
            {
                // Resetting openedInApp allows the error fallback to open the external app once
                // for this new playback.
                playerPending = false;
                openedInApp = false;
                playVideo();
            }
            else
            {
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.unabletoplayvideo), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Ignored unless resumed. Depending on the visibility flag and whether the first item has
     * expired, it either reloads from the network or refreshes from cache.
     */
    public void onSelected(final boolean visible)
    {
        try
        {
            if (!resumed)
            {
                return;
            }
            // a true argument always refreshes, otherwise only a stale first item does
            final boolean firstExpired = !visible ? hasPlayableFirst() : visible;
            // refreshAndReload(false,true) shows the spinner and asks the network; loadInitialData
            // shows cached data first and asks the network only when there is nothing cached.
            if (firstExpired)
            {
                refreshAndReload(false,true);
            }
            else
            {
                loadInitialData();
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Uses the cache first. An empty list starts a network load with the spinner shown, and a
     * rebuilt list is pushed to the adapters; when there is no network and no data, nothing is
     * shown.
     */
    private void loadInitialData()
    {
        try
        {
            final boolean reloaded = loadVideos(false,false);
            if (displayedItems == null || displayedItems.size() == 0)
            {
                if (AnalyticsLogger.getInstance().isNetworkAvailable())
                {
                    if(swipeRefresh != null)
                    {
                        // Posted to the view's message queue so the spinner is turned on from the
                        // UI thread after any pending layout.
                        swipeRefresh.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setRefreshing(true);
                            }
                        });
                    }
                    // Cleared so that updateItems reports the result with a toast or a load error
                    // instead of treating it as silent.
                    refreshRequested = false;
                    AnalyticsLogger.getInstance().loadContent(2, channelId, null, getSelfRef(), false);
                }
            }
            else if (reloaded)
            {
                // Only when loadVideos actually rebuilt the list is it pushed to the adapters;
                // otherwise the adapters already show it.
                cacheValid = true;
                refreshAdapters(false);
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Also resizes the window and collects memory through AnalyticsLogger, then hides the embedded
     * player if an error handed playback to the external app.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Crashlytics.log(Log.INFO,"music","on_resume");
        resumed = true;
        AnalyticsLogger.getInstance().configureWindow(getActivityRef());
        AnalyticsLogger.getInstance().collectMemory();
        // Both flags are true only after stateListener.onError or a later state callback, meaning
        // playback went external, so the idle embedded player is hidden.
        if(YouTubeFragment.externalPlayerLaunched == true && YouTubeFragment.playerActive == true)
        {
            hidePlayer();
        }
    }
    /**
     * Hides the frame and releases the player; both YouTubeFragment flags are cleared afterwards
     * whether or not that work threw.
     */
    private void hidePlayer()
    {
        try
        {
            if(youTubePlayerFrame != null)
            {
                youTubePlayerFrame.setVisibility(View.GONE);
            }
            releasePlayer();
        }
        catch(Exception ex)
        {
        }
        YouTubeFragment.externalPlayerLaunched = false;
        YouTubeFragment.playerActive = false;
    }
    @Override
    public void onPause()
    {
        super.onPause();
        Crashlytics.log(Log.INFO,"music","on_pause");
    }
    @Override
    public void onStop()
    {
        super.onStop();
        Crashlytics.log(Log.INFO,"music","on_stop");
        resumed = false;
        AnalyticsLogger.getInstance().collectMemory();
    }

    /**
     * Releases the lyrics fragment, the panel's views, the root view's views and the player, each
     * in turn, then clears the fields in a separate try so a failure in the first group still lets
     * the references be dropped.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Crashlytics.log(Log.INFO,"music","on_destroy");
        try
        {
            resumed = false;
            if(bottomFragment != null)
            {
                bottomFragment.release();
            }
            if(draggablePanel != null)
            {
                AnalyticsLogger.getInstance().releaseViews(draggablePanel);
            }
            if (rootView != null)
            {
                AnalyticsLogger.getInstance().releaseViews(rootView);
            }
            YouTubeFragment.playerActive = false;
            hidePlayer();
        }
        catch(Exception ex)
        {
        }
        try
        {
            // After this, the methods that use the list, adapters or panel find null and do
            // nothing.
            releaseViews();
            AnalyticsLogger.getInstance().collectMemory();
        }
        catch(Exception ex)
        {
        }
    }
    private void releaseViews()
    {
        try
        {
            if (listAdapter != null)
            {
                listAdapter.release();
            }
            videoUrl = null;
            videoId = null;
            subtitle = null;
            thumbnailUrl = null;
            animatedAdapter = null;
            displayedItems = null;
            recyclerView = null;
            headerView = null;
            listAdapter = null;
            swipeRefresh = null;
            shareUri = null;
            if(weakSelf != null)
            {
                weakSelf.clear();
            }
            if(weakActivity != null)
            {
                weakActivity.clear();
            }
            topFragment = null;
            bottomFragment = null;
            draggablePanel = null;
            // Cleared before being dropped so that any holder of these references also sees null;
            // getSelfRef and getActivityRef would create new ones.
            weakSelf = null;
            weakActivity = null;
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Puts nothing into the bundle; a recreated fragment rebuilds its list from arguments and
     * getCampaigns in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }
    /**
     * Jumps to the first row without animation; does nothing when the view has been released.
     */
    public void scrollToTop()
    {
        try
        {
            if (recyclerView != null)
            {
                recyclerView.scrollToPosition(0);
            }
        }
        catch (Exception ex)
        {
        }
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        Crashlytics.log(Log.INFO,"music","on_detach");
    }
    /**
     * Filters displayedItems to the items whose video id or title contains the keyword, ignoring
     * case, and shows the matches. A null or blank keyword returns at once and leaves the list as
     * it is.
     */
    public void search(final String keyword)
    {
        try
        {
            if (keyword == null || keyword.trim().length() < 1)
            {
                return;
            }
            // Lowercased but not trimmed, so spaces around the keyword are part of the term: "
            // love" does not match the title "Love".
            final String searchTerm = keyword.toLowerCase();
            // Restarts from the full source when nothing is shown or an earlier search has left
            // its flags set, so searching "a" and then "b" matches "b" against the whole list
            // rather than against the "a" results.
            if (displayedItems == null || displayedItems.size() == 0 || filterPending || filtering)
            {
                displayedItems = new ArrayList<>();
                // With the pin switch on, the source is getCampaigns(2,0,1), with null treated as
                // empty; otherwise the cached items are copied back in.
                if (DetailsFragment.pinChecked)
                {
                    ArrayList<ContentItem> newItems = AnalyticsLogger.getInstance().getCampaigns(2, 0, 1);
                    if (newItems == null)
                    {
                        newItems = new ArrayList<>();
                    }
                    cacheValid = false;
                    DetailsFragment.needsRefresh = true;
                    displayedItems.addAll(newItems);
                }
                else
                {
                    DetailsFragment.needsRefresh = true;
                    loadVideos(false,true);
                }
            }
            // No source items means there is nothing to filter, and the current list stays on
            // screen.
            if (displayedItems == null || displayedItems.size() <= 0)
            {
                return;
            }
            List<ContentItem> sourceItems = new ArrayList<>();
            if (keyword != null && keyword.length() > 0)
            {
                // Matches are collected in list order. Items whose id and title are both null or
                // empty are skipped and do not set the filtering flags.
                final int totalItems = displayedItems.size();
                cacheValid = false;
                for (int i = 0; i < totalItems; ++i)
                {
                    try
                    {
                        final ContentItem tempItem = displayedItems.get(i);
                        if (tempItem != null)
                        {
                            final String tempVideoId = tempItem.getVideoId();
                            final String tempTitle = tempItem.getTitle();
                            // The video id is tested first, and the title only when the id does
                            // not match, so each item is added at most once.
                            if (tempVideoId != null && tempVideoId.length() > 0)
                            {
                                DetailsFragment.needsRefresh = true;
                                filtering = true;
                                filterPending = true;
                                if (tempVideoId.toLowerCase().contains(searchTerm))
                                {
                                    sourceItems.add(tempItem);
                                }
                                else if (tempTitle != null && tempTitle.length() > 0)
                                {
                                    filtering = true;
                                    filterPending = true;
                                    if (tempTitle.toLowerCase().contains(searchTerm))
                                    {
                                        sourceItems.add(tempItem);
                                    }
                                }
                            }
                            else
                            {
                                if (tempTitle != null && tempTitle.length() > 0)
                                {
                                    DetailsFragment.needsRefresh = true;
                                    filtering = true;
                                    filterPending = true;
                                    if (tempTitle.toLowerCase().contains(searchTerm))
                                    {
                                        sourceItems.add(tempItem);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            else
            {
                filtering = filterPending;
                filterPending = false;
                cacheValid = true;
                if (DetailsFragment.pinChecked)
                {
                    DetailsFragment.needsRefresh = true;
                    cacheValid = false;
                    sourceItems = AnalyticsLogger.getInstance().getCampaigns(2, 0, 1);
                }
                else
                {
                    DetailsFragment.needsRefresh = false;
                    loadVideos(false,true);
                    sourceItems = items;
                }
            }
            // filtering is true when at least one item had a usable id or title, so the list is
            // replaced even if no item matched, giving an empty result rather than the old list.
            if (filtering)
            {
                if (sourceItems == null)
                {
                    sourceItems = new ArrayList<>();
                }
                displayedItems = new ArrayList<>();
                displayedItems.addAll(sourceItems);
                // Flags DetailsFragment to clear its state before refreshAdapters pushes the
                // search result with its search flag set.
                DetailsFragment.pendingClear = true;
                refreshAdapters(true);
            }
            // filterPending is left set, so the next search starts again from the full source.
            filtering = false;
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Replaces the entry equal to contentItem in both lists, found with contains and indexOf. The
     * adapters are not notified, so the change appears on the next refresh; the call is ignored
     * while not resumed.
     */
    public void updateItem(final ContentItem contentItem)
    {
        try
        {
            if (!resumed)
            {
                return;
            }
            int position;
            if (items != null && items.contains(contentItem))
            {
                position = items.indexOf(contentItem);
                if (position >= 0)
                {
                    items.set(position, contentItem);
                }
            }
            if (displayedItems != null && displayedItems.contains(contentItem))
            {
                position = displayedItems.indexOf(contentItem);
                if (position >= 0)
                {
                    displayedItems.set(position, contentItem);
                }
            }
        }
        catch (final Exception ex)
        {
        }
    }
    /**
     * Completion callback for loadContent. It stops the spinner, refetches the list and either
     * shows it with a new-content toast or reports a load error, unless the refresh was silent.
     */
    public void updateItems(final ArrayList<ContentItem> newContent)
    {
        try
        {
            if (!resumed)
            {
                return;
            }
            setRefreshing(false);
            if (newContent != null && newContent.size() > 0)
            {
                // Any non-empty result turns a silent refresh into a reported one; an empty result
                // keeps whatever refreshRequested was.
                refreshRequested = false;
            }
            // The list shown comes from getCampaigns, not from newContent; newContent's size only
            // decides the line above.
            loadVideos(true,true);
            if (displayedItems != null && displayedItems.size() > 0)
            {
                cacheValid = true;
                // With refreshRequested still true the list is updated in memory, but the adapters
                // are not refreshed and no toast is shown.
                if (!refreshRequested)
                {
                    refreshAdapters(false);
                    AnalyticsLogger.getInstance().showNewContentToast(getActivityRef(),2);
                }
            }
            else if (!refreshRequested)
            {
                // Shown only for a reported refresh that produced no items.
                AnalyticsLogger.getInstance().showLoadError(getActivityRef(),false,false);
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // The spinner is cleared and the pin switch reset even when processing threw.
            setRefreshing(false);
            if (DetailsFragment.pinSwitch != null && DetailsFragment.pinSwitch.isChecked())
            {
                DetailsFragment.pinSwitch.uncheck();
            }
        }
    }
    /**
     * Safe to call after releaseViews, since a null swipeRefresh is skipped.
     */
    public void setRefreshing(final boolean refreshing)
    {
        try
        {
            if (swipeRefresh != null)
            {
                swipeRefresh.setRefreshing(refreshing);
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Rebuilds displayedItems from pinned campaigns when pinned is true, or from the cached list
     * when it is false, and redraws; ignored while not resumed. For example, switching the pin on
     * with 12 cached items and 3 pinned campaigns shows the 3 campaigns, and switching it off
     * shows the 12 again.
     */
    public void switchSource(final boolean pinned)
    {
        try
        {
            if (!resumed)
            {
                return;
            }
            displayedItems = new ArrayList<>();
            if (pinned)
            {
                cacheValid = false;
                DetailsFragment.needsRefresh = true;
                ArrayList<ContentItem> newItems = AnalyticsLogger.getInstance().getCampaigns(2, 0, 1);
                if (newItems == null)
                {
                    newItems = new ArrayList<>();
                }
                displayedItems.addAll(newItems);
            }
            else
            {
                DetailsFragment.needsRefresh = false;
                cacheValid = true;
                loadVideos(false,true);
            }
            // Called for both branches so the adapters always get the new list object.
            refreshAdapters(false);
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Restores the full cached list without going to the network, which drops any search result;
     * ignored while not resumed.
     */
    public void refreshFromCache()
    {
        try
        {
            if (!resumed)
            {
                return;
            }
            cacheValid = true;
            loadVideos(false,true);
            refreshAdapters(false);
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. The notifications run 200 ms later, on that thread.
     */
    public void notifyItemRangeInserted(final int positionStart, final int itemCount)
    {
        try
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listAdapter != null)
                    {
                        // Only the first position is reported as inserted; the rest of the range
                        // is reported as changed.
                        listAdapter.notifyItemInserted(positionStart);
                        listAdapter.notifyItemRangeChanged(positionStart, itemCount);
                    }
                    if (animatedAdapter != null)
                    {
                        animatedAdapter.notifyItemInserted(positionStart);
                        animatedAdapter.notifyItemRangeChanged(positionStart, itemCount);
                    }
                }
            }, 200L);
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Same delayed pattern as notifyItemRangeInserted, reporting one removal at positionStart and
     * the range as changed.
     */
    public void notifyItemRangeRemoved(final int positionStart, final int itemCount)
    {
        try
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listAdapter != null)
                    {
                        listAdapter.notifyItemRemoved(positionStart);
                        listAdapter.notifyItemRangeChanged(positionStart, itemCount);
                    }
                    if (animatedAdapter != null)
                    {
                        animatedAdapter.notifyItemRemoved(positionStart);
                        animatedAdapter.notifyItemRangeChanged(positionStart, itemCount);
                    }
                }
            }, 200L);
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * True marks the current reload as silent: reloadFromNetwork skips the offline toast, and
     * updateItems skips the new-content toast and the load-error message.
     */
    private boolean refreshRequested = false;
    /**
     * Called by the swipe gesture; always reports its result and shows the spinner.
     */
    @Override
    public void onRefresh()
    {
        refreshAndReload(false,true);
    }
    /**
     * Posts the reload to the swipe view's queue, optionally turning the spinner on first. When
     * swipeRefresh is null, as after releaseViews, no reload is started.
     */
    private void refreshAndReload(final boolean silent,final boolean showRefresh)
    {
        try
        {
            if (swipeRefresh != null)
            {
                // Stored before the post, so the flag is already set when reloadFromNetwork and
                // updateItems read it.
                refreshRequested = silent;
                swipeRefresh.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(showRefresh)
                        {
                            setRefreshing(true);
                        }
                        reloadFromNetwork();

                    }
                });
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * With a network connection, it records the current list size and asks loadContent for fresh
     * data, with this fragment as the callback target. Without one, it stops the spinner and shows
     * a toast unless the refresh is silent.
     */
    private void reloadFromNetwork()
    {
        try
        {
            if (AnalyticsLogger.getInstance().isNetworkAvailable())
            {
                previousCount = displayedItems != null ? displayedItems.size() : 0;
                AnalyticsLogger.getInstance().loadContent(2, channelId, null, getSelfRef(), true);
            }
            else
            {
                setRefreshing(false);
                if (!refreshRequested)
                {
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Takes a bitmap snapshot of the fragment's view and installs it as the app-wide placeholder
     * background through the host activity before a browser tab opens. A missing drawing cache
     * makes createBitmap throw, which is caught, and no background is applied.
     */
    private void captureBackground()
    {
        try
        {
            if (rootView != null)
            {
                rootView.setDrawingCacheEnabled(true);
                final Bitmap drawingCache = rootView.getDrawingCache();
                final Bitmap backgroundBitmap = Bitmap.createBitmap(drawingCache);
                if (backgroundBitmap != null && !backgroundBitmap.isRecycled())
                {
                    AppConfig.placeholderDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
                    if (AppConfig.placeholderDrawable != null)
                    {
                        ((LockScreenActivity) getActivity()).applyBackground();
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Each scroll event updates the go-to-top button and reports the visible range to the
     * lock-screen state, sharing its logic with updateScrollVisibility.
     */
    private void attachScrollListener()
    {
        try
        {
            if (recyclerView != null)
            {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
                    {
                        try
                        {
                            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            if (layoutManager != null && DetailsFragment.gotoTopButton != null)
                            {
                                final int firstItemPos = layoutManager.findFirstVisibleItemPosition();
                                // The button appears once the first visible row index is 3 or
                                // more, meaning at least three rows have scrolled past the top.
                                if (firstItemPos > 2)
                                {
                                    DetailsFragment.gotoTopButton.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    DetailsFragment.gotoTopButton.setVisibility(View.GONE);
                                }
                                final int lastItemPos = layoutManager.findLastVisibleItemPosition();
                                // The range is reported only while no embedded player is on
                                // screen; with 20 rows and row 7 the last one visible, the call is
                                // updateLockscreenState(7,19,false).
                                if(youTubePlayer == null || youTubePlayerFrame == null || youTubePlayerFrame.isShown() == false)
                                {
                                    AnalyticsLogger.getInstance().updateLockscreenState(lastItemPos,layoutManager.getItemCount() - 1,false);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Applies the scroll listener's logic without a scroll event, so it can be called right after
     * the player frame is hidden.
     */
    public void updateScrollVisibility()
    {
        try
        {
            if (recyclerView != null)
            {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && DetailsFragment.gotoTopButton != null)
                {
                    final int firstItemPos = layoutManager.findFirstVisibleItemPosition();
                    if (firstItemPos > 2)
                    {
                        DetailsFragment.gotoTopButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        DetailsFragment.gotoTopButton.setVisibility(View.GONE);
                    }
                    final int lastItemPos = layoutManager.findLastVisibleItemPosition();
                    if(youTubePlayer == null || youTubePlayerFrame == null || youTubePlayerFrame.isShown() == false)
                    {
                        AnalyticsLogger.getInstance().updateLockscreenState(lastItemPos,layoutManager.getItemCount() - 1,false);
                    }
                }
            }
        }
        catch (final Exception ex)
        {
        }
    }
    /**
     * Despite the name, it returns whether the first shown item has expired, judged by isExpired
     * on that item's getDate value. An empty list, a null value, a value of 4 characters or fewer,
     * or a thrown exception all give false.
     */
    private boolean hasPlayableFirst()
    {
        try
        {
            if (displayedItems != null && displayedItems.size() > 0)
            {
                final ContentItem firstItem = displayedItems.get(0);
                if (firstItem != null)
                {
                    final String firstUrl = firstItem.getDate();
                    if (firstUrl != null && firstUrl.length() > 4)
                    {
                        return AnalyticsLogger.getInstance().isExpired(2, firstUrl);
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        return false;
    }
    /**
     * The adapter gets the current list object again because displayedItems is replaced rather
     * than edited, and both the inner adapter and the animation wrapper are notified. Nothing
     * happens when either adapter is null.
     */
    private void refreshAdapters(final boolean search)
    {
        try
        {
            if (listAdapter != null && animatedAdapter != null)
            {
                listAdapter.updateItems(displayedItems, search);
                listAdapter.notifyDataSetChanged();
                animatedAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex)
        {
        }
    }
    private AnimationAdapter animatedAdapter;

    /**
     * Finds the player frame and the panel, hides the frame, creates the player fragment and
     * configures the panel. A failure at any step is swallowed and leaves the rest of the panel
     * unconfigured.
     */
    private void initViews()
    {
        try
        {
            youTubePlayerFrame = (FrameLayout) rootView.findViewById(R.id.youTubePlayer_frame);
            draggablePanel = (DraggablePanel) rootView.findViewById(R.id.draggable_panel);
            youTubePlayerFrame.setVisibility(View.GONE);
            topFragment = new YouTubePlayerSupportFragment();
            // The listener is attached before the panel is initialized, so it is in place for the
            // close below.
            setupPanelListener();
            setupDraggablePanel();
            // 150 ms later the panel is closed to the left, so it starts off screen; the close is
            // skipped if the fragment has stopped or released the panel in the meantime.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(draggablePanel != null && resumed)
                    {
                        draggablePanel.closeToLeft();
                    }
                }
            }, 150L);
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Runs only while resumed. It shows the frame, then either initializes a new player, which
     * loads the video later in onInitializationSuccess, or loads straight into the existing one;
     * it then fills in the lyrics and maximizes the panel.
     */
    private void playVideo()
    {
        try
        {
            if(resumed)
            {
                AnalyticsLogger.getInstance().updateLockscreenState(-1, -1, false);
                youTubePlayerFrame.setVisibility(View.VISIBLE);
                // Because youTubePlayer is static, a live player left by another instance is
                // reused here instead of being initialized again.
                if (youTubePlayer == null || playerReleased)
                {
                    topFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
                }
                else
                {
                    loadVideoIntoPlayer();
                }
                // bottomFragment is null if panel setup failed before creating it, and the title
                // and lyrics are then skipped.
                if (bottomFragment != null)
                {
                    bottomFragment.setTitle(title);
                    bottomFragment.setLyrics(subtitle, itemId);
                }
                if (draggablePanel != null)
                {
                    draggablePanel.maximize();
                }
            }
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Loads only with a value longer than 4 characters and a live, unreleased player, so it is
     * harmless to call before initialization has finished.
     */
    private void loadVideoIntoPlayer()
    {
        try
        {
            if(videoUrl != null && videoUrl.length() > 4 && youTubePlayer != null && playerReleased == false)
            {
                youTubePlayer.loadVideo(videoUrl);
            }
        }
        catch(Exception ex)
        {
        }
    }
    private void setupDraggablePanel()
    {
        try
        {
            new DraggablePanel(getActivityRef());
            // The fragment manager, both fragments and then initializeView are set in this order
            // on the panel found in the layout; if any earlier step throws, bottomFragment stays
            // null.
            draggablePanel.setFragmentManager(getActivityRef().getSupportFragmentManager());
            draggablePanel.setTopFragment(topFragment);
            bottomFragment = new MusicLyricsFragment();
            draggablePanel.setBottomFragment(bottomFragment);
            draggablePanel.initializeView();
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Wires the panel's gestures to playback: closing it either way pauses the video, maximizing
     * resumes it, and minimizing only switches the lock screen back to the list without pausing.
     */
    private void setupPanelListener()
    {
        try
        {
            DraggablePanelListener draggablePanelListener = new DraggablePanelListener()
            {
                @Override
                public void onClosedToLeft()
                {
                    pausePlayback();
                }
                @Override
                public void onClosedToRight()
                {
                    pausePlayback();
                }
                @Override
                public void onMaximized()
                {
                    resumePlayback();
                }
                @Override
                public void onMinimized()
                {
                    AnalyticsLogger.getInstance().updateLockscreenState(-1, -1, false);
                    if (lockScreen != null)
                    {
                        lockScreen.setListMode(true);
                        lockScreen.setTitle(channelName);

                    }
                    collapsed = true;
                }
            };
            if (draggablePanel != null)
            {
                draggablePanel.setDraggableListener(draggablePanelListener);
            }
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Tracks whether the lock screen is showing the list rather than the video title. It starts
     * true so the first maximize switches to video mode.
     */
    private boolean collapsed = true;
    /**
     * Pauses only a playing player, reports a paused state with -1 positions, puts the lock screen
     * back into list mode under the channel name and marks the panel collapsed.
     */
    private void pausePlayback()
    {
        try
        {
            if (youTubePlayer != null && youTubePlayer.isPlaying())
            {
                youTubePlayer.pause();
            }
            AnalyticsLogger.getInstance().updateLockscreenState(-1,-1,true);
            if (lockScreen != null)
            {
                lockScreen.setListMode(true);
                lockScreen.setTitle(channelName);
            }
            collapsed = true;
        }
        catch(Exception ex)
        {

        }
    }
    /**
     * Runs only while resumed. The lock screen is switched to video mode only on the change from
     * collapsed, and play is called only on a live, paused, unreleased player.
     */
    private void resumePlayback()
    {
        try
        {
            if (resumed)
            {
                if (collapsed)
                {
                    AnalyticsLogger.getInstance().updateLockscreenState(-1,-1,false);
                    if (lockScreen != null)
                    {
                        lockScreen.setListMode(false);
                        lockScreen.setTitle(title);
                    }
                    collapsed = false;
                }
                if (youTubePlayer != null && !youTubePlayer.isPlaying() && !playerReleased)
                {
                    youTubePlayer.play();
                }
            }
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * A maximized panel is minimized. In any other state the panel is closed to the right and the
     * frame hidden, and the scroll visibility is recomputed, because a hidden frame re-enables
     * list-range reporting.
     */
    public void togglePanel()
    {
        try
        {
            if (draggablePanel != null)
            {
                if (draggablePanel.isMaximized())
                {
                    draggablePanel.minimize();
                }
                else
                {
                    draggablePanel.closeToRight();
                    if (youTubePlayerFrame != null)
                    {
                        youTubePlayerFrame.setVisibility(View.GONE);
                    }
                    updateScrollVisibility();
                }
            }
        }
        catch(Exception ex)
        {
        }
    }
    public void releasePlayer()
    {
        try
        {
            if (youTubePlayer != null && playerReleased == false)
            {
                // Set before the calls below, so a release that throws partway still counts as
                // released and is not attempted again.
                playerReleased = true;
                youTubePlayer.pause();
                // Listeners are detached before release so that no state callback reaches this
                // fragment from a player that is being torn down.
                youTubePlayer.setPlaybackEventListener(null);
                youTubePlayer.setPlayerStateChangeListener(null);
                youTubePlayer.release();
            }
            youTubePlayerFrame.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Always cleared, even when the release threw, so the next playVideo initializes a
            // fresh player.
            youTubePlayer = null;
        }
    }
    /**
     * Stores the fullscreen state in the static field and clears playerReleased.
     */
    @Override
    public void onFullscreen(boolean b)
    {
        fullscreen = b;
        playerReleased = false;
    }
    /**
     * Drops the player so the next playVideo tries to initialize again.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult)
    {
        youTubePlayer = null;
        playerReleased = false;
        if(youTubePlayerFrame!= null)
        {
            // INVISIBLE, unlike the GONE used elsewhere, keeps the frame's space in the layout.
            youTubePlayerFrame.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Stores the player, configures fullscreen handling and listeners, then loads the current
     * video. It returns early when there is no URL or the player was restored, and in that case
     * youTubePlayer stays null, so the next playVideo initializes again.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
    {
        try
        {
            if (videoUrl == null || wasRestored)
            {
                return;
            }
            AnalyticsLogger.getInstance().updateLockscreenState(-1, -1, false);
            playerPending = false;
            youTubePlayer = player;
            playerReleased = false;
            // While the device's keyguard is locked, the fullscreen button is hidden.
            if (AnalyticsLogger.getInstance().isKeyguardLocked())
            {
                youTubePlayer.setShowFullscreenButton(false);
            }
            youTubePlayer.setFullscreen(false);
            // The player then controls the screen orientation and the system UI when it enters
            // fullscreen; setFullscreen(false) above starts it inline.
            youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
            youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
            youTubePlayer.setPlayerStateChangeListener(stateListener);
            youTubePlayer.setPlaybackEventListener(playbackListener);
            youTubePlayer.setOnFullscreenListener(this);
            // Listeners are attached before the load so the loading and start events of this video
            // are caught.
            loadVideoIntoPlayer();
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Opens the current video in the YouTube app when that package is installed, and otherwise, or
     * when starting the activity fails, in a browser tab.
     */
    private void openInYouTubeApp()
    {
        try
        {
            // Set before trying, so even a failed attempt counts as the single external fallback.
            openedInApp = true;
            if (AnalyticsLogger.getInstance().isPackageInstalled("com.google.android.youtube"))
            {
                try
                {
                    String baseUrl = videoUrl;
                    // A value without http or without the YouTube host is prefixed with
                    // YouTubeLinks.watchUrlPrefix and treated as a video id.
                    if(videoUrl != null && (videoUrl.contains("http") == false || videoUrl.contains("www.youtube.com") == false))
                    {
                        baseUrl = YouTubeLinks.watchUrlPrefix + videoUrl;
                    }
                    // Restricting the view intent to the app's package keeps other apps from
                    // handling the link.
                    final Intent videoIntent = new Intent("android.intent.action.VIEW");
                    videoIntent.setData(Uri.parse(baseUrl));
                    videoIntent.setPackage("com.google.android.youtube");
                    startActivity(videoIntent);
                }
                catch (Exception ex)
                {
                    // Any failure to start the app, such as no matching activity, falls back to
                    // the browser tab.
                    openInBrowser();
                }
            }
            else
            {
                openInBrowser();
            }
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Runs only while resumed. It first snapshots the view as the background, then opens the link
     * in a custom tab in the music accent colour, passing the thumbnail along.
     */
    private void openInBrowser()
    {
        try
        {
            if(resumed)
            {
                captureBackground();
                String baseUrl = videoUrl;
                // A value that is not a valid URL and is shorter than 15 characters is prefixed as
                // a video id; an invalid value of 15 characters or more is passed on unchanged. An
                // 11-character id becomes YouTubeLinks.watchUrlPrefix followed by the id.
                if (videoUrl != null && (Patterns.WEB_URL.matcher(videoUrl).matches() == false || URLUtil.isValidUrl(videoUrl) == false))
                {
                    if(videoUrl.length() < 15)
                    {
                        baseUrl = YouTubeLinks.watchUrlPrefix + videoUrl;
                    }
                }
                AnalyticsLogger.getInstance().openCustomTab(getActivityRef(), getResources().getColor(R.color.accent_music1), baseUrl, thumbnailUrl);
            }
        }
        catch(Exception ex)
        {
        }
    }

}
