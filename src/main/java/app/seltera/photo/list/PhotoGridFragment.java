/*
 * Shows one channel's content items in a two-column photo grid and opens a tapped item as a
 * YouTube child fragment, an in-app web page or a custom tab. Two lists drive the grid. items
 * holds the list last read through getCampaigns. visibleItems holds the copy, filtered subset or
 * recent list handed to the adapter; loadItems, filter and the reload methods rebuild it before
 * refreshAdapter pushes it on. Refreshes run from setPageActive or a swipe through fetchItems and
 * fetchFromNetwork to loadContent, whose answer arrives in onItemsLoaded. The isActive flag is set
 * in onCreateView and onResume and cleared in onStop and onDestroy, and it gates both
 * setPageActive and that callback; most methods catch and drop every exception.
 */
package app.seltera.photo.list;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.lockscreen.CustomViewPager;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.category.ContentItem;
import app.seltera.news.NewsFragment;
import app.seltera.outbrain.YouTubeFragment;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.seltera.webview.WebPageFragment;
import app.utils.PreCachingGridLayoutManager;
import app.utils.AppConfig;
import app.utils.AnalyticsLogger;

import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import animators.adapters.AnimationAdapter;
import animators.adapters.ItemAnimationAdapter;

/**
 * Implements OnRefreshListener so a pull on the swipe layout calls onRefresh; instances are built
 * through newInstance, which sets fields that are not in the arguments bundle.
 */
public class PhotoGridFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Full list last read by loadItems; filtering never shrinks it, and only single entries are
     * replaced in place.
     */
    private ArrayList<ContentItem> items = new ArrayList<>();
    /**
     * List the adapter shows. It is reassigned to a new list whenever its set of items changes, so
     * each change must reach the adapter through refreshAdapter.
     */
    private ArrayList<ContentItem> visibleItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private PhotoListAdapter photoAdapter;
    private View rootView;
    private View headerView;
    /**
     * Stays -1 when the fragment has no arguments, while onCreate reads 0 as the default when
     * arguments exist without the key; onItemsLoaded compares each result's channel with it.
     */
    private int channelId = -1;
    private String channelName;
    private String currentImageUrl;
    private SwipeRefreshLayout swipeRefresh;
    private AnimationAdapter animationAdapter;
    /**
     * Both weak references are created lazily on first use by getSelf and getLockScreenActivity
     * and are then kept.
     */
    private WeakReference<PhotoGridFragment> selfRef = null;
    private WeakReference<LockScreenActivity> lockScreenRef = null;

    /**
     * Taken from the force flag of fetchItems; while true, fetchFromNetwork skips its offline
     * toast and onItemsLoaded skips both the adapter update and the error message.
     */
    private boolean isRefreshing = false;
    private int currentId = 0;
    /**
     * searchPending marks that the current filter pass found text to match against; filterActive
     * stays true after a filter, so the next filter call starts from a rebuilt base list.
     */
    private boolean searchPending = false;
    private boolean filterActive = false;
    private int sourceType;

    private String currentTitle;

    private String currentOwner;
    private int previousCount=0;

    /**
     * True between onCreateView or onResume and onStop or onDestroy; setPageActive and
     * onItemsLoaded return at once while it is false.
     */
    private boolean isActive=false;

    /**
     * Set only by newInstance, so it is null when the fragment is built another way, and
     * setLockScreenActive then does nothing.
     */
    private DetailsFragment lockScreenController=null;

    /**
     * Title of the last page opened in the web view; setLockScreenActive(false) shows it as the
     * channel name.
     */
    private String webTitle="";

    /**
     * sourceType and the controller go into fields, not into the arguments bundle, so a fragment
     * the system recreates through the no-argument constructor comes back without them; channelId
     * and channelName must be passed as arguments.
     */
    public static PhotoGridFragment newInstance(int sourceType, DetailsFragment lockScreenController) {
        PhotoGridFragment fragment = new PhotoGridFragment();
        fragment.sourceType = sourceType;
        fragment.lockScreenController = lockScreenController;
        return fragment;
    }

    /**
     * Creates the weak reference on the first call and keeps it, so the result is whatever that
     * reference still holds, which is null once the fragment has been collected.
     */
    private PhotoGridFragment getSelf(){
        selfRef = selfRef  == null ? new  WeakReference<>(this) : selfRef;
        return selfRef != null ? selfRef.get() : this;
    }

    /**
     * Casts the host, so the fragment must live in a LockScreenActivity; the reference is taken
     * once, so a null host at the first call or a later new host is not picked up.
     */
    private LockScreenActivity getLockScreenActivity(){
        lockScreenRef = lockScreenRef  == null ? new WeakReference<>((LockScreenActivity)getActivity()) : lockScreenRef;
        return lockScreenRef != null ? lockScreenRef.get() : (LockScreenActivity) getActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.channelId = args.getInt("channelId", 0);
            this.channelName = args.getString("channelName", null);
        }
        // Forces a fresh read so both lists are filled before any view exists; the adapter created
        // in onCreateView starts with this list.
        loadItems(true, true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_photos, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);
        // Marks the page active as soon as its views exist, so setPageActive and onItemsLoaded can
        // act even before onResume.
        isActive=true;

        PreCachingGridLayoutManager gridLayoutManager = new PreCachingGridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // every fifth item spans both columns
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions 0, 5 and 10 take a full row while 1 and 2, then 3 and 4, share rows,
                // so one wide tile alternates with two rows of pairs.
                return (position % 5 == 0 ? 2 : 1);
            }
        });
        // Rebuilds only when onCreate left a list empty; a visibleItems list that is already
        // filled, filtered or not, is kept.
        loadItems(false, false);

        headerView = rootView.findViewById(R.id.ll_headerwidgets);

        // Styled only when the view under that id is a TextView; any other view type is left as
        // inflated.
        if (headerView instanceof TextView) {
            AnalyticsLogger.getInstance().applyRobotoFont(headerView);
            ((TextView) headerView).setText(channelName);
            headerView.setBackgroundColor(AppConfig.appContext.getResources().getColor(R.color.accent_photos));
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(AppConfig.appContext.getResources().getColor(R.color.accent_games),
                    AppConfig.appContext.getResources().getColor(R.color.accent_photos),
                    AppConfig.appContext.getResources().getColor(R.color.accent_music),
                    AppConfig.appContext.getResources().getColor(R.color.accent_videos),
                    AppConfig.appContext.getResources().getColor(R.color.accent_news));
            swipeRefresh.setOnRefreshListener(this);
        }
        // The adapter gets the visibleItems list current at this moment; later lists reach it
        // through the setItems call in refreshAdapter.
        photoAdapter = new PhotoListAdapter(getLockScreenActivity(), getSelf(), visibleItems);
        animationAdapter = new ItemAnimationAdapter(photoAdapter);
        // Each item animates only on its first appearance, for 700 ms with a slight overshoot.
        animationAdapter.setFirstOnly(true);
        animationAdapter.setDuration(700);
        animationAdapter.setInterpolator(new OvershootInterpolator(0.2f));
        recyclerView.setAdapter(animationAdapter);
        // Both hooks need recyclerView and photoAdapter, so they run last; called any earlier, the
        // click binding would hit a null adapter and its exception would be swallowed.
        attachScrollListener();
        bindItemClicks();

        return rootView;


    }

    /**
     * Returns true only when visibleItems was rebuilt. forceAll, or an empty items list, rereads
     * items and then always rebuilds visibleItems; otherwise it is rebuilt only for forceItems or
     * when empty. Example: with 12 cached items and a filtered list of 3, loadItems(false, false)
     * returns false and keeps the 3.
     */
    private boolean loadItems(boolean forceAll, boolean forceItems) {

        try {

            if (forceAll || items == null || items.size() == 0) {

                // A null result leaves visibleItems as it was, and the method returns false.
                items = AnalyticsLogger.getInstance().getCampaigns(1, channelId, 0);
                forceItems = true;

            }

            if (items != null) {
                if (forceItems || visibleItems == null || visibleItems.size() == 0) {
                    // addAll copies references into a new list, so both lists hold the same
                    // ContentItem objects, while replacing an entry in one list leaves the other
                    // list's entry in place.
                    visibleItems = new ArrayList<>();
                    visibleItems.addAll(items);
                    return true;

                }
            }
        } catch (Exception e) {
        }

        return false;

    }

    /**
     * Each tap is ignored while offline; otherwise the item is read from the image's tag, opened,
     * and then marked as viewed.
     */
    private void bindItemClicks() {
        try {
            photoAdapter.setClickListener(new PhotoListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View v) {

                    try {

                        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                            Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_LONG).show();
                            return;
                        }

                        int openType = 0;
                        int view = 0;

                        // The item comes only from the tag on the image view, so a cell without
                        // that view or tag ends the tap without opening anything.
                        SimpleDraweeView imageView = (SimpleDraweeView) v.findViewById(R.id.img);

                        ContentItem curItem = null;

                        if (imageView != null) {

                            curItem = (ContentItem) imageView.getTag();
                        }

                        if (curItem != null) {

                            // Captured before playItem so the later update in items can compare
                            // against the state from before this tap.
                            view = curItem.getReadState();
                            openType = curItem.getLinkType();
                            currentId = curItem.getId();
                            String title = curItem.getTitle();
                            currentOwner = curItem.getSource();
                            currentTitle = curItem.getTitle();
                            currentImageUrl = curItem.getImageUrl();
                            String url = curItem.getUrl();
                            String content = curItem.getGalleryUrls();

                            // Written to the static AppConfig field before logging; a filter id of
                            // 0 or more also marks the campaign as locked.
                            AppConfig.defaultFilter = curItem.getFilterId();

                            AnalyticsLogger.getInstance().logItemSelected(curItem.getTitle(), channelName,curItem.getCategory(), view, true);

                            if(AppConfig.defaultFilter>=0)
                                AnalyticsLogger.getInstance().markCampaignLocked();

                            // Navigation runs first, so playItem receives the read state from
                            // before the item is marked.
                            playItem(title, url, content, view, openType);

                            // After opening, the item is marked with view state 1 in visibleItems.
                            // The equal entry in items is looked up by its own index and updated
                            // only if that entry still has the old view state.
                            if(visibleItems!=null && visibleItems.contains(curItem)) {
                                int myIndex = visibleItems.indexOf(curItem);
                                //update items
                                if (myIndex >= 0) {
                                    curItem.setReadState(1);
                                    visibleItems.set(myIndex, curItem);


                                    int origIndex = items != null ? items.indexOf(curItem) : -1;
                                    if (origIndex >= 0) {

                                        ContentItem origItem = items.get(origIndex);

                                        if (origItem != null && origItem.getReadState() == view) {
                                            origItem.setReadState(1);
                                            items.set(origIndex, origItem);

                                        }

                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Does nothing for a null URL or one of 5 characters or fewer. Otherwise it snapshots the grid
     * as a placeholder background, adds a scheme if none is present, clears child fragments and
     * opens the item; when AppConfig.notificationsEnabled is true nothing is opened.
     */
    private void playItem(String title, String url, String content, int view, int openType) {

        Bitmap bitmap=null;

        try {

            if(url!=null && url.length()>5) {

                try {
                    AnalyticsLogger.getInstance().runSyncTasks("left",1);
                    if (rootView != null) {

                        // The snapshot has its own try block, so a null drawing cache or a failed
                        // copy only skips the background, and navigation still goes ahead.
                        rootView.setDrawingCacheEnabled(true);
                        bitmap = Bitmap.createBitmap(rootView.getDrawingCache());

                        if(bitmap!=null && !bitmap.isRecycled()) {
                            AppConfig.placeholderDrawable = new BitmapDrawable(getResources(), bitmap);
                            if (AppConfig.placeholderDrawable != null) {
                                ((LockScreenActivity) getActivity()).applyBackground();
                            }
                        }
                    }
                }catch(Exception ex){}

                if(!url.contains("http://") && !url.contains("https://"))
                    url="http://" + url;

                FragmentManager fm = getChildFragmentManager();
                // Pops every earlier child so only the page about to be added stays on the child
                // back stack.
                clearChildFragments();


                // YouTube links always return here, whether or not content is blocked. They never
                // fall through to the web view or to openCustomTab.
                if (url.contains("www.youtube.com")) {

                    if(!AppConfig.notificationsEnabled) {

                        if (rootView != null) {
                            NewsFragment.webLayout = rootView.findViewById(R.id.weblayout);
                        }

                        // An id of 4 characters or fewer counts as unusable and leads to the
                        // unable-to-play toast below.
                        String videoId = AnalyticsLogger.getInstance().extractVersionParam(url);

                        if (videoId != null && videoId.length() > 4) {

                            YouTubeFragment youTubeFragment = YouTubeFragment.newInstance(getLockScreenActivity(), channelName, videoId,getSelf(),view);
                            FragmentTransaction ft = null;

                            if (fm != null) {

                                ft = fm.beginTransaction();
                                // Adds the video into weblayout under the tag YOU-TUBE on the back
                                // stack, so Back closes it and returns to the grid.
                                FragmentTransitionAnimator transition = new FragmentTransitionAnimator(getLockScreenActivity(), ft, getSelf(), youTubeFragment, R.id.weblayout);
                                transition.addFragment(5, "YOU-TUBE");
                                transition.commitWithBackStack("YOU-TUBE");

                                if (NewsFragment.webLayout != null) {
                                    NewsFragment.webLayout.setVisibility(View.VISIBLE);
                                }

                            }else{
                                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.unabletoplayvideo), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.unabletoplayvideo), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }

                if(!AppConfig.notificationsEnabled) {
                    // Items with more than 10 characters of content show that content in the
                    // in-app web view, passed as its url argument. Otherwise the URL is opened
                    // through openCustomTab.
                    if (content != null && content.length() > 10) {
                        showWebView(fm, title,content);
                    } else {
                        AnalyticsLogger.getInstance().openCustomTab(getLockScreenActivity(),
                                getResources().getColor(R.color.accent_photos1),
                                url,currentImageUrl);
                    }
                }


            }

        }catch (Exception ex){
        }

    }


    /**
     * Ignored until the views exist and after onStop. A false argument is replaced by the result
     * of isFirstCached; a true result fetches from the network and a false one loads from the
     * cache. Example: argument false and isFirstCached true leads to fetchItems(false, true) with
     * the spinner shown.
     */
    public void setPageActive(boolean isActive) {
        try {

            if (!this.isActive) {
                return;
            }

            if(!isActive){

                // Reassigns the parameter only; the isActive field is unchanged.
                isActive=isFirstCached();
            }

            if (isActive) {
                fetchItems(false,true);
            }else{
                ensureLoaded();
            }


        }catch(Exception ex){}
    }

    /**
     * Shows cached data when there is any, refreshing the adapter only if loadItems rebuilt the
     * list; with an empty cache and a network, it shows the spinner and calls loadContent, whose
     * answer comes back through onItemsLoaded.
     */
    private  void ensureLoaded(){


        try {

            boolean reloadItems = loadItems(false, false);

            if (visibleItems != null && visibleItems.size() != 0) {

                if (reloadItems) {
                    refreshAdapter(false);
                }

            } else if (AnalyticsLogger.getInstance().isNetworkAvailable()) {

                if(swipeRefresh!=null){

                    // Posted to the view's message queue, so the spinner turns on in a later pass
                    // rather than during this call.
                    swipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(true);
                        }
                    });
                }
                // Cleared so onItemsLoaded updates the adapter, or reports an error if the result
                // is empty.
                isRefreshing=false;
                AnalyticsLogger.getInstance().loadContent(1, channelId, null, getSelf(), false);
            }
        }catch (Exception ex){}
    }


    @Override
    public void onRefresh() {


        // A swipe never sets the force flag, so the offline toast and the full result handling in
        // onItemsLoaded still run.
        fetchItems(false,true);
    }



    /**
     * Does nothing before onCreateView, while swipeRefresh is null. force is stored in
     * isRefreshing before the runnable is posted; the spinner and the network call run later from
     * that runnable. Both callers in this class pass false.
     */
    private void fetchItems(final boolean force,final boolean useSwipe){

        try {



            if(swipeRefresh!=null){
                isRefreshing = force;
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {

                        if(useSwipe){
                            setRefreshing(true);
                        }

                        fetchFromNetwork();
                    }
                });
            }
        }catch (Exception ex){

        }

    }

    /**
     * Online, it records the list size and calls loadContent with true; offline, it stops the
     * spinner and shows a toast unless a forced fetch is running.
     */
    private  void fetchFromNetwork(){

        try {

            boolean network = AnalyticsLogger.getInstance().isNetworkAvailable();

            if (network) {
                previousCount = (visibleItems!=null ? visibleItems.size() : 0);
                AnalyticsLogger.getInstance().loadContent(1, channelId, null, getSelf(), true);
            } else {

                setRefreshing(false);
                if(!isRefreshing) {
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                }
            }


        }catch (Exception ex){}
    }


    /**
     * This is the callback for loadContent. It is ignored after onStop or onDestroy, because
     * isActive is false then. The list is always reread from the cache rather than taken from
     * viewItems.
     */
    public void onItemsLoaded(ArrayList<ContentItem> viewItems, int sourceType) {

        try {

            // The early returns still run the finally block, so the spinner and the loading
            // indicator are stopped even when the result is dropped.
            if(!isActive){
                return;
            }

            // a result for another channel is not this tab's
            if (sourceType != channelId) {
                return;
            }


            setRefreshing(false);

            // A non-empty result ends a forced refresh so the adapter update below runs; an empty
            // one keeps the flag and skips both the update and the error.
            if(viewItems != null && viewItems.size() >0){
                isRefreshing=false;
            }

            // The forced reread replaces any filtered or recent list that was on screen.
            loadItems(true, true);

            if (visibleItems != null && visibleItems.size() > 0) {

                if(!isRefreshing) {
                    refreshAdapter(false);

                    AnalyticsLogger.getInstance().showNewContentToast(getLockScreenActivity(),1);
                }

            }else{
                if(!isRefreshing) {
                    // Reached when the reread cache holds no items.
                    AnalyticsLogger.getInstance().showLoadError(getLockScreenActivity(), false, false);
                }
            }


        }catch(Exception ex){

        }finally{

            setRefreshing(false);

            if(DetailsFragment.loadingIndicator!=null && DetailsFragment.loadingIndicator.isShowing()){
                DetailsFragment.loadingIndicator.hide();
            }
        }
    }

    /**
     * Does nothing while swipeRefresh is null, so callers may use it before onCreateView or after
     * the view lookup found nothing.
     */
    public void setRefreshing(boolean refreshing){
        try {
            if(swipeRefresh!=null){
                swipeRefresh.setRefreshing(refreshing);
            }
        }catch (Exception ex){}


    }

    private void attachScrollListener() {
        try {

            if (recyclerView != null) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                        try {

                            // The cast holds because GridLayoutManager extends
                            // LinearLayoutManager.
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            if (layoutManager != null && DetailsFragment.gotoTopButton != null) {

                                // The go-to-top button appears once the first visible position is
                                // 3 or more and hides for positions 0 to 2.
                                if (layoutManager.findFirstVisibleItemPosition() > 2) {
                                    DetailsFragment.gotoTopButton.setVisibility(View.VISIBLE);
                                } else {
                                    DetailsFragment.gotoTopButton.setVisibility(View.GONE);
                                }

                                final int visibleItemCount = layoutManager.findLastVisibleItemPosition();

                                // Passes the last visible position and the last index; for
                                // example, with 20 items and position 19 on screen, both values
                                // are 19.
                                AnalyticsLogger.getInstance().updateLockscreenState(visibleItemCount, layoutManager.getItemCount() - 1, false);
                            }
                        } catch (Exception ex) {

                        }
                    }
                });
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

    @Override
    public void onResume() {
        super.onResume();
        // Turns callbacks back on after an onStop cleared the flag.
        isActive=true;
        AnalyticsLogger.getInstance().collectMemory();
        AnalyticsLogger.getInstance().configureWindow(getLockScreenActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on, onItemsLoaded and setPageActive return at once, and the spinner is stopped
        // so it does not keep running.
        isActive=false;
        setRefreshing(false);
        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            isActive=false;
        }catch (Exception ex){
        }
        try {
            AnalyticsLogger.getInstance().collectMemory();

        }catch(Exception ex){}

    }

    /**
     * Rereads the count after each synchronous pop and stops once the child back stack is empty.
     */
    private void clearChildFragments(){
        try {
            int i = getChildFragmentManager().getBackStackEntryCount();
            while (i > 0) {
                getChildFragmentManager().popBackStackImmediate();
                i = getChildFragmentManager().getBackStackEntryCount();
            }
        }catch (Exception ex){

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }


    /**
     * This filters the visible list by the key, compared with the text in lower case on both
     * sides. Blank keys return at once. The base list is
     * rebuilt first when it is empty or when a previous filter ran, so a new key filters the full
     * or recent list, not the previous results.
     */
    public void filter(String key){

        try {
            if (key == null || key.trim().length() < 1) {
                return;
            }
            // Only lowercased, not trimmed, so " sun" must match with its leading space; both
            // sides use the default locale.
            key = key.toLowerCase();

            // The base list is the recent list from getCampaigns with third argument 1 when
            // showRecentItems is set, and otherwise items via loadItems(false, true).
            if (visibleItems == null || visibleItems.size() == 0 || filterActive || searchPending) {

                this.visibleItems = new ArrayList<>();

                if (DetailsFragment.showRecentItems) {
                    List<ContentItem> recentItems = AnalyticsLogger.getInstance().getCampaigns(1, channelId, 1);

                    if (recentItems == null) {
                        recentItems = new ArrayList<>();
                    }

                    DetailsFragment.isFilteredView = true;
                    this.visibleItems.addAll(recentItems);

                } else {
                    DetailsFragment.isFilteredView = true;
                    loadItems(false, true);

                }

            }

            if (visibleItems != null && visibleItems.size() > 0) {

                List<ContentItem> filteredItems = new ArrayList<>();

                if (key != null && key.length() > 0) {
                    for (int i = 0, il = visibleItems.size(); i < il; i++) {

                        try {

                            ContentItem item = visibleItems.get(i);

                            if (item != null) {

                                String title = item.getTitle();
                                String content = item.getDescription();

                                if (title != null && title.length() > 0) {

                                    DetailsFragment.isFilteredView = true;
                                    searchPending=true;
                                    filterActive=true;

                                    // A title match wins; the description is checked only when the
                                    // title has text but misses. Example: key "sun" keeps an item
                                    // titled "Sunset" and one titled "Beach" whose description is
                                    // "sunny day".
                                    if (title.toLowerCase().contains(key)) {
                                        filteredItems.add(item);
                                    } else if (content != null && content.length() > 0) {

                                        searchPending=true;
                                        filterActive=true;

                                        if (content.toLowerCase().contains(key)) {
                                            filteredItems.add(item);
                                        }
                                    }

                                } else if (content != null && content.length() > 0) {

                                    DetailsFragment.isFilteredView = true;
                                    searchPending = true;
                                    filterActive = true;

                                    if (content.toLowerCase().contains(key)) {
                                        filteredItems.add(item);
                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }else{

                    searchPending=filterActive;
                    filterActive=false;

                    if (DetailsFragment.showRecentItems) {

                        DetailsFragment.isFilteredView = true;
                        filteredItems = AnalyticsLogger.getInstance().getCampaigns(1, channelId, 1);

                    }else{
                        DetailsFragment.isFilteredView = false;
                        loadItems(false, true);
                        filteredItems =items;

                    }

                }
                // Set only when some item had a title or description, so a list with no text stays
                // unfiltered; otherwise visibleItems becomes the matches, even none, and the
                // adapter is refreshed with forceUpdate.
                if (searchPending) {

                    if (filteredItems == null) {
                        filteredItems = new ArrayList<>();
                    }

                    this.visibleItems = new ArrayList<>();
                    this.visibleItems.addAll(filteredItems);
                    DetailsFragment.pendingClear=true;
                    refreshAdapter(true);
                }

                // Reset for the next call, while filterActive stays set.
                searchPending=false;
            }

        }catch (Exception ex){}

    }

    /**
     * The matching entry is replaced using ContentItem equality. Only the first equal entry in
     * each list is replaced, and the adapter is not notified here.
     */
    public void updateItem(ContentItem updatedItem){

        try {

            if (items != null && items.contains(updatedItem)) {
                int myIndex = this.items.indexOf(updatedItem);
                //update items
                if (myIndex >= 0) {
                    this.items.set(myIndex, updatedItem);
                }
            }


            if (visibleItems != null && visibleItems.contains(updatedItem)) {
                int myIndex = this.visibleItems.indexOf(updatedItem);
                //update items
                if (myIndex >= 0) {
                    this.visibleItems.set(myIndex, updatedItem);
                }
            }

        }catch(Exception ex){}
    }

    /**
     * Drops any filter. isSearch shows the recent list and marks the view as filtered; otherwise
     * visibleItems is rebuilt from items, which is reread only if empty. The adapter is then
     * refreshed without forceUpdate.
     */
    public void reloadItems(boolean isSearch){

        try{

            visibleItems = new ArrayList<>();

            if(isSearch) {

                // This local list shadows the field; this.visibleItems below refers to the field.
                List<ContentItem> visibleItems = AnalyticsLogger.getInstance().getCampaigns(1, channelId, 1);

                if (visibleItems == null) {
                    visibleItems = new ArrayList<>();
                }

                DetailsFragment.isFilteredView = true;
                this.visibleItems.addAll(visibleItems);
            }else {
                DetailsFragment.isFilteredView = false;
                loadItems(false, true);

            }
            refreshAdapter(false);

        }catch (Exception ex){}
    }


    /**
     * Does the same rebuild as reloadItems(false) but leaves DetailsFragment.isFilteredView
     * unchanged; if the cache gives null, the grid shows the empty list assigned here.
     */
    public void reloadFromCache(){

        try{

            visibleItems = new ArrayList<>();

            loadItems(false, true);
            refreshAdapter(false);

        }catch (Exception ex){}


    }

    /**
     * Returns the isExpired answer for the first visible item's thumbnail URL; an empty list, a
     * null first item or a URL of 4 characters or fewer gives false.
     */
    private boolean isFirstCached(){
        try{

            if(visibleItems!=null && visibleItems.size() >0){
                ContentItem firstItem = visibleItems.get(0);
                if(firstItem!=null){
                    String url = firstItem.getThumbnailUrl();
                    if(url!=null && url.length() >4){
                        return AnalyticsLogger.getInstance().isExpired(1, url);
                    }
                }
            }

        }catch(Exception ex){

        }
        return false;
    }

    /**
     * Hands the current visibleItems to the adapter, then notifies both the inner adapter and its
     * animating wrapper; nothing happens before onCreateView builds them.
     */
    private void refreshAdapter(boolean forceUpdate){

        try{

            if(photoAdapter!=null && animationAdapter!=null) {

                photoAdapter.setItems(visibleItems, forceUpdate);
                photoAdapter.notifyDataSetChanged();
                animationAdapter.notifyDataSetChanged();
            }

        }catch(Exception ex){}
    }


    /**
     * Adds a new WebPageFragment into weblayout on the child back stack under WEBVIEW; webTitle
     * and the visibility flags are set only when the container view was found.
     */
    private void showWebView(FragmentManager fm,String title,String url){

        try{

            if (rootView != null) {
                NewsFragment.webLayout = rootView.findViewById(R.id.weblayout);
            }

            Fragment webPage = WebPageFragment.newInstance(url,getSelf());

            if(webPage!=null && !webPage.isAdded()) {
                if (fm != null) {

                    FragmentTransaction ftWeb = fm.beginTransaction();
                    ftWeb.add(R.id.weblayout, webPage);
                    ftWeb.addToBackStack("WEBVIEW");
                    ftWeb.commit();

                    if (NewsFragment.webLayout != null) {
                        webTitle=title;
                        NewsFragment.webLayout.setVisibility(View.VISIBLE);
                        NewsFragment.isWebVisible=true;
                    }
                }
            }

        }catch (Exception ex){

        }

    }



    /**
     * True shows the tab bar and the channel title and enables paging; false hides the tabs, shows
     * webTitle and disables paging. Those changes need both tabLayout and pager, but
     * updateLockScreenState runs whenever the controller exists.
     */
    public void setLockScreenActive(boolean isLockScreenActive){
        if(lockScreenController!=null) {

            if(lockScreenController.tabLayout!=null && lockScreenController.pager!=null) {
                if (isLockScreenActive) {
                    lockScreenController.tabLayout.setVisibility(View.VISIBLE);
                    lockScreenController.setChannelName(AnalyticsLogger.getInstance().getChannelTitle(1));
                    AnalyticsLogger.getInstance().updateLockscreenState(-1,-1, true);

                } else {
                    lockScreenController.tabLayout.setVisibility(View.GONE);
                    lockScreenController.setChannelName(webTitle);

                    AnalyticsLogger.getInstance().updateLockscreenState(-1,-1, false);
                }
                CustomViewPager.setPagingEnabled(isLockScreenActive);
            }

            lockScreenController.updateLockScreenState(isLockScreenActive);

        }
    }


}
