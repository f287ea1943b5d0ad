/*
 * Hosts one content category as a row of swipeable channel tabs under a custom action bar with
 * search, refresh, scroll-to-top, pin and share controls; the category is the categoryId argument
 * (0 themes, 1 photos, 2 music, 3 videos, 4 news). onCreateView inflates the layout, initViews
 * wires the bar, and setupTabs builds one child page per channel through setupPager and
 * createChannelFragment, then binds the tab strip to the pager. Every bar command goes through
 * runCategoryAction, which first resolves the visible page with updateCurrentFragment and then
 * calls that page's own method. Search text, the pin state and the refresh flags are kept partly
 * in static fields shared by all instances. releaseViews detaches every listener and nulls the
 * view fields, static ones included, when the fragment is destroyed.
 */
package app.seltera.com.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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

import app.seltera.category.ContentCache;
import app.seltera.lyrics.PlayerFragment;
import app.seltera.news.NewsFragment;
import app.seltera.photo.list.PhotoGridFragment;
import app.seltera.outbrain.VideoFragment;
import app.seltera.com.R;
import app.seltera.gallery.ThemeGalleryFragment2;
import app.seltera.recommend.RecommendationLoader;
import app.seltera.webview.WebPageFragment;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.seltera.settings.RateAppDialog;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import materialanimatedswitch.MaterialAnimatedSwitch;

public class DetailsFragment extends Fragment {

    /**
     * CONSTANTS
     **/
    // Action codes passed to runCategoryAction
    private final int ACTION_SETUP = 1;
    private final int ACTION_SCROLL_TOP = 2;
    private final int ACTION_REFRESH = 3;
    private final int ACTION_SEARCH = 4;
    private final int ACTION_APPLY_PIN = 5;

    /**
     * Index 0 drives the wapp_share button, index 1 only decides whether the mail button is shown
     * (a mail click sends an app invite, not a package share), and index 2 drives the
     * twitter_share button; updateShareButtons and the click listener both rely on this order.
     */
    private final String[] sharePackages = new String[]{"com.whatsapp", "com.google.android.gm", "com.twitter.android"};

    /**
     * FIELDS
     **/
    private View rootView;
    private ViewPager.OnPageChangeListener pageListener = null;
    /**
     * Holds one page per channel of the category; created in setupPager and emptied and dropped in
     * releaseViews.
     */
    private TabPagerAdapter pagerAdapter = null;

    /**
     * Public and reassigned from the layout when a posted runnable finds it null; setTabsVisible
     * turns its paging on or off with the tab strip.
     */
    public CustomViewPager pager;
    /**
     * Read from the arguments in onCreate; selects the page class, colours and reset method in
     * every switch below, and values outside 0 to 4 fall through to the empty default branches.
     */
    private int categoryId = 0;
    /**
     * Static, so it holds the category of the most recently created instance, not necessarily this
     * one.
     */
    public static int currentCategory = -1;
    /**
     * Channel ids of this category from ContentCache; null when the cache has no entry, in which
     * case tabCount stays 1 and a single page with channelId -1 is built.
     */
    private ArrayList<Integer> channelIds;
    /**
     * Overwritten from the pager by updateCurrentFragment before each dispatch, so the value set
     * in setupTabs is not what commands use.
     */
    private int selectedTab = 0;
    /**
     * Defaults to 1 so a category without a channel list still gets exactly one page and no
     * visible tab strip.
     */
    private int tabCount = 1;
    /**
     * Category name set in setupPager; setChannelName falls back to it when given a null or
     * one-character name.
     */
    private String channelTitle;

    public RelativeLayout actionBarLayout;
    private TextView channelNameView;
    /**
     * Static like gotoTopButton, refreshButton and pinSwitch, so every initViews overwrites it
     * with the newest instance's view and releaseViews on any instance nulls it for all.
     */
    public static FloatingActionMenu shareMenu;
    private FloatingActionButton othersButton, twitterButton, mailButton, whatsappButton;
    private RelativeLayout actionBarAll;
    private ImageView backButton, searchButton;
    /**
     * Starts GONE in initViews; this fragment never makes it visible again itself.
     */
    public static ImageView gotoTopButton;
    public static ImageView refreshButton;
    /**
     * Hidden for category 0 and restyled per category on ACTION_SETUP inside runCategoryAction.
     */
    public static MaterialAnimatedSwitch pinSwitch;
    /**
     * Last value reported by the pin switch; ACTION_SETUP and resetFromTab set it back to false,
     * and ACTION_APPLY_PIN passes it to the page.
     */
    public static boolean pinChecked;

    private EditText searchBar;
    private LinearLayout actionButtons;
    private LinearLayout actionBarSearch;
    /**
     * The query last sent to a page with ACTION_SEARCH; null means no search is applied, which
     * lets the keyboard action resend even an unchanged text.
     */
    private String appliedQuery = null;
    /**
     * Latest lowercased text from the watcher; the close button checks it to decide between
     * clearing the text and closing the bar.
     */
    private String typedQuery = null;
    private ImageView closeButton;

    public static boolean needsRefresh; // content must be reset when the tab changes
    public static boolean showRecentItems; // the photo tab lists its recent (pinned) items
    public static boolean isFilteredView; // the photo tab shows a filtered list
    public static ProgressDialog loadingIndicator;
    public static boolean pendingClear; // content must be reset once the search text is cleared
    /**
     * Runs the delayed rate dialog, tab colour and pin-uncheck tasks; releaseViews removes its
     * pending callbacks and sets it to null.
     */
    private Handler handler = new Handler();

    /**
     * Lazily filled by getHostActivity; cleared and reset to null in releaseViews so a later call
     * would cache the activity afresh.
     */
    private WeakReference<LockScreenActivity> activityRef = null;
    private WeakReference<DetailsFragment> selfRef = null;

    /**
     * True from onCreateView or onResume until onStop or destruction; refreshVisibleContent acts
     * only while it is true.
     */
    private boolean visible = false;

    /**
     * Set by createChannelFragment and read right after by setupPager; it holds only the most
     * recently built page.
     */
    private Fragment pendingFragment = null;
    /**
     * The page at the pager's current index, refreshed by updateCurrentFragment at the start of
     * each dispatch so commands reach the page on screen.
     */
    private Fragment currentFragment = null;

    /**
     * Creates a fragment for the given category
     **/
    public static DetailsFragment newInstance(int categoryId) {
        DetailsFragment detailsFragment = new DetailsFragment();
        Bundle args = new Bundle();
        // Must use the same key onCreate reads; without arguments categoryId stays 0, the themes
        // category.
        args.putInt("categoryId", categoryId);
        detailsFragment.setArguments(args);

        return detailsFragment;
    }

    public DetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Caches a weak reference on the first call and returns its referent from then on, so if
     * getActivity() was null at that first call the method keeps returning null until releaseViews
     * clears the cache.
     */
    private LockScreenActivity getHostActivity() {
        activityRef = (activityRef == null) ? new WeakReference<LockScreenActivity>((LockScreenActivity) getActivity()) : activityRef;
        if (activityRef != null) return activityRef.get();
        return (LockScreenActivity) getActivity();
    }

    /**
     * Returns this fragment through a weak reference created on first use; the child pages receive
     * it in createChannelFragment so they can call back into this host.
     */
    private DetailsFragment getSelf() {
        selfRef = (selfRef == null) ? new WeakReference<DetailsFragment>(this) : selfRef;
        if (selfRef != null) return selfRef.get();
        return this;
    }

    /**
     * Resets the shared recommendation state, reads the category and loads campaign data when no
     * channel items are cached; any exception is swallowed and the categoryId may then stay 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            AppConfig.showAds = AnalyticsLogger.getInstance().getBoolean("ads", true);

            // Emptying the list before dropping the reference also empties it for any holder of
            // that same list object.
            if (RecommendationLoader.recommendations != null) {
                RecommendationLoader.recommendations.clear();
            }
            RecommendationLoader.recommendations = null;
            RecommendationLoader.instance = null;

            // categoryId is read here, before onCreateView, because setupTabs and setupPager
            // depend on it.
            if (getArguments() != null) {
                this.categoryId = getArguments().getInt("categoryId", 0);
            }
            // Campaigns are loaded only when AppConfig.channelItems is null or empty, so an
            // existing list is not reloaded on each creation.
            if (AppConfig.channelItems == null || AppConfig.channelItems.size() < 1)
                AnalyticsLogger.getInstance().loadCampaigns(true);
            // Static; this fragment's own actions use its categoryId.
            DetailsFragment.currentCategory = this.categoryId;
        } catch (Exception e) {
        } finally {
            // Runs even when the try block throws, so the recommendation list is always null when
            // onCreate returns.
            RecommendationLoader.recommendations = null;
        }
    }

    /**
     * Builds the view, wires the bar and tabs, starts recommendation loading and may schedule the
     * rate-app dialog; on any exception it returns whatever rootView holds, possibly null if
     * inflation failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Crashlytics.log(Log.INFO, "frag_details", "on_create_view");
            // Static flag, so creating this view also drops a pending refresh request left by an
            // earlier instance.
            needsRefresh = false;
            visible = true;
            rootView = inflater.inflate(R.layout.fragment_details, container, false);

            pager = (CustomViewPager) rootView.findViewById(R.id.viewpager_details);

            actionBarLayout = (RelativeLayout) rootView.findViewById(R.id.custom_abar);
            channelNameView = (TextView) rootView.findViewById(R.id.channel_name);

            // While the activity is clearing its back stack the flag is consumed here and a bare
            // view is returned with no listeners, adapter or tabs, so this instance shows no
            // content.
            if (LockScreenActivity.clearingBackStack) {
                LockScreenActivity.clearingBackStack = false;
                return rootView;
            }

            AnalyticsLogger.getInstance().applyRobotoFont(channelNameView);
            initViews();
            setupTabs();
            // Called after setupTabs; the argument is passed straight to
            // RecommendationLoader.loadIfNeeded.
            RecommendationLoader.getInstance().loadIfNeeded(0);

            // The rating prompt is considered only when the network is up and no rating has been
            // recorded under ratingDone.
            if (AnalyticsLogger.getInstance().isNetworkAvailable() && !AnalyticsLogger.getInstance().getBoolean("ratingDone", false)) {
                int session = AnalyticsLogger.getInstance().getInt("rate_counter", 0);
                // rate_counter must be at least 10; for example a count of 7 skips the whole
                // block.
                if (session > 9) {
                    if (AnalyticsLogger.getInstance().getBoolean("ratedialog_display", false)) {
                        // Counts 20 to 25 and 30 to 35 re-allow the dialog once each, guarded by
                        // d_2 or d_3; for example at 23 with d_2 still true both flags are cleared
                        // and the dialog is posted, while at 24 d_2 is false and nothing is reset.
                        // Counts outside those decades re-allow it on multiples of 50, such as 50
                        // or 100.
                        if ((session / 10) == 2) {
                            if (AnalyticsLogger.getInstance().getBoolean("d_2", true) && (session % 10) < 6) {
                                AnalyticsLogger.getInstance().saveBoolean("ratedialog_display", false);
                                AnalyticsLogger.getInstance().saveBoolean("d_2", false);
                            }
                        } else if ((session / 10) == 3) {
                            if (AnalyticsLogger.getInstance().getBoolean("d_3", true) && (session % 10) < 6) {
                                AnalyticsLogger.getInstance().saveBoolean("ratedialog_display", false);
                                AnalyticsLogger.getInstance().saveBoolean("d_3", false);
                            }
                        } else if ((session % 50) == 0) {
                            AnalyticsLogger.getInstance().saveBoolean("ratedialog_display", false);
                        }
                    }

                    // A cleared ratedialog_display flag means the dialog is scheduled, whether it
                    // was cleared just now or was never set.
                    if (!AnalyticsLogger.getInstance().getBoolean("ratedialog_display", false)) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RateAppDialog.getInstance(getHostActivity()).show(1, null);
                                } catch (Exception e) {
                                }
                            }
                        };
                        // Posted one second later on the handler, so if releaseViews removes the
                        // callbacks first the dialog never appears.
                        handler.postDelayed(r, 1000L);
                    }
                }
            }
        } catch (Exception e) {
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // State is not saved
    }

    /**
     * Marks the screen visible, turns AppConfig.notificationsEnabled off, hides the keyboard, and
     * tells AnalyticsLogger the lock screen is active with true; onPause sends the same call with
     * false.
     */
    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.INFO, "frag_details", "on_resume");
        visible = true;
        AppConfig.notificationsEnabled = false;
        hideKeyboard();
        AnalyticsLogger.getInstance().collectMemory();
        AnalyticsLogger.getInstance().updateLockscreenState(-1, -1, true);

        // Throws if getHostActivity returns null; onResume has no try block around it.
        getHostActivity().disableSwipeBack();

        AnalyticsLogger.getInstance().configureWindow(getHostActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Crashlytics.log(Log.INFO, "frag_details", "on_pause");
        AnalyticsLogger.getInstance().updateLockscreenState(-1, -1, false);
    }

    /**
     * Clears visible so refreshVisibleContent stops acting while the fragment is not on screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log(Log.INFO, "frag_details", "on_stop");
        visible = false;
        hideKeyboard();
        AnalyticsLogger.getInstance().collectMemory();
    }


    /**
     * Only AnalyticsLogger.releaseViews runs here; listeners and fields are detached later in
     * onDestroy through releaseViews.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Crashlytics.log(Log.INFO, "frag_details", "on_destroy_view");
        visible = false;
        AnalyticsLogger.getInstance().releaseViews(rootView);
    }

    /**
     * Runs the full releaseViews teardown, which nulls the static view fields shared with other
     * instances.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log(Log.INFO, "frag_details", "on_destroy");
        visible = false;
        releaseViews();
        AnalyticsLogger.getInstance().collectMemory();
    }

    /**
     * Looks up every bar view, sets the bar to its default state (main bar shown, search bar and
     * go-to-top hidden), then attaches listeners; setupSearch must run before listeners fire
     * because it creates the text watcher.
     */
    private void initViews() {
        shareMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_share);
        othersButton = (FloatingActionButton) rootView.findViewById(R.id.others);
        twitterButton = (FloatingActionButton) rootView.findViewById(R.id.twitter_share);
        mailButton = (FloatingActionButton) rootView.findViewById(R.id.mail_share);
        whatsappButton = (FloatingActionButton) rootView.findViewById(R.id.wapp_share);
        backButton = (ImageView) rootView.findViewById(R.id.img_back);
        actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);

        gotoTopButton = (ImageView) rootView.findViewById(R.id.img_gototop);
        refreshButton = (ImageView) rootView.findViewById(R.id.img_refresh);
        searchButton = (ImageView) rootView.findViewById(R.id.img_search);
        pinSwitch = (MaterialAnimatedSwitch) rootView.findViewById(R.id.toggle_pin);

        actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
        actionButtons = (LinearLayout) rootView.findViewById(R.id.ll_actionButtons);
        searchBar = (EditText) rootView.findViewById(R.id.search_bar);
        closeButton = (ImageView) rootView.findViewById(R.id.img_close);

        // A tap outside the share menu closes it, and the menu icon does not animate.
        shareMenu.setClosedOnTouchOutside(true);
        shareMenu.setIconAnimated(false);

        gotoTopButton.setVisibility(View.GONE);
        actionBarAll.setVisibility(View.VISIBLE);
        actionBarSearch.setVisibility(View.GONE);

        // Resets appliedQuery to null and installs the text watcher and keyboard-action listener
        // on searchBar.
        setupSearch();

        // All nine buttons share clickListener, which tells them apart by view id.
        othersButton.setOnClickListener(clickListener);
        twitterButton.setOnClickListener(clickListener);
        mailButton.setOnClickListener(clickListener);
        whatsappButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        gotoTopButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        // On each toggle the new state is stored in the static pinChecked before ACTION_APPLY_PIN is
        // dispatched, because the category fragments read it through runCategoryAction.
        pinSwitch.setOnCheckedChangeListener(new MaterialAnimatedSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean z) {
                pinSwitch.redraw();
                pinChecked = z;
                runCategoryAction(DetailsFragment.this.categoryId, ACTION_APPLY_PIN);
            }
        });
        // Runs after all views are found because it calls setVisibility on the three
        // package-dependent buttons.
        updateShareButtons();
    }

    /**
     * Recolours the share menu and its buttons with a category's accent pair; views missing from
     * the fields are looked up again first, and the colour change itself is deferred to a posted
     * task.
     */
    private void applyTabColors(final int normalColor, final int pressColor) {
        try {
            if (shareMenu == null) shareMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_share);
            if (othersButton == null)
                othersButton = (FloatingActionButton) rootView.findViewById(R.id.others);
            if (twitterButton == null)
                twitterButton = (FloatingActionButton) rootView.findViewById(R.id.twitter_share);
            if (mailButton == null)
                mailButton = (FloatingActionButton) rootView.findViewById(R.id.mail_share);
            if (whatsappButton == null)
                whatsappButton = (FloatingActionButton) rootView.findViewById(R.id.wapp_share);

            // The colours are applied 20 ms later on the handler, after the current message
            // finishes, with each view null-checked again since releaseViews may have run in
            // between.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (shareMenu == null)
                            shareMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_share);
                        if (shareMenu != null) {
                            shareMenu.setClosedOnTouchOutside(true);
                            shareMenu.setMenuButtonColorNormal(normalColor);
                            shareMenu.setMenuButtonColorPressed(pressColor);
                            shareMenu.setIconAnimated(false);
                        }
                        if (othersButton != null) {
                            othersButton.setColorNormal(normalColor);
                            othersButton.setColorPressed(pressColor);
                        }
                        if (twitterButton != null) {
                            twitterButton.setColorNormal(normalColor);
                            twitterButton.setColorPressed(pressColor);
                        }
                        if (mailButton != null) {
                            mailButton.setColorNormal(normalColor);
                            mailButton.setColorPressed(pressColor);
                        }
                        if (whatsappButton != null) {
                            whatsappButton.setColorNormal(normalColor);
                            whatsappButton.setColorPressed(pressColor);
                        }
                    } catch (Exception e) {
                    }
                }
            }, 20L);
        } catch (Exception e) {

        }
    }

    /**
     * Only ever sets buttons to VISIBLE, one for each package in sharePackages found installed; it
     * never hides a button, so their initial visibility comes from the layout.
     */
    private void updateShareButtons() {
        int result = 0;
        if (AnalyticsLogger.getInstance().isPackageInstalled(sharePackages[0])) {
            result++;
            whatsappButton.setVisibility(View.VISIBLE);
        }

        if (AnalyticsLogger.getInstance().isPackageInstalled(sharePackages[1])) {
            result++;
            mailButton.setVisibility(View.VISIBLE);
        }

        if (AnalyticsLogger.getInstance().isPackageInstalled(sharePackages[2]) && result < 3) {
            twitterButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the invite text straight to one app by package name; if that app is missing the start
     * fails and the exception is swallowed in startShare.
     */
    private void shareToPackage(String migPackage) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK is needed because the intent is started from AppConfig.appContext, which is
            // not an Activity context.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri imageUri = AnalyticsLogger.getInstance().getReferralImageUri();
            String shareMessage = AppConfig.appContext.getString(R.string.app_invite) + AppConfig.appContext.getString(R.string.appinvite_url);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppConfig.appContext.getString(R.string.invite_fzssubject));

            // With a referral image the share carries it as a stream and grants read permission on
            // its URI; otherwise it is sent as plain text, and EXTRA_TEXT is attached in both
            // cases.
            if (imageUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                shareIntent.setType("text/plain");
            }
            // Pinning the package makes the system deliver the intent to that app only, with no
            // chooser.
            shareIntent.setPackage(migPackage);

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startShare(true, shareIntent);
        } catch (Exception e) {
        }
    }

    /**
     * direct true starts the intent as built; false wraps it in a system chooser titled from
     * invite_fzstext.
     */
    private void startShare(final boolean direct, final Intent share) {
        try {
            if (direct) {
                AppConfig.appContext.startActivity(share);
            } else {
                // createChooser returns a new intent, so NEW_TASK has to be added to it as well
                // for the start from the application context.
                AppConfig.appContext.startActivity(Intent.createChooser(share, AppConfig.appContext.getString(R.string.invite_fzstext)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds an AppInviteInvitation intent with the title, message, deep link, custom image and
     * call-to-action strings from resources.
     */
    private void sendAppInvite() {
        try {
            Intent intent = new AppInviteInvitation.IntentBuilder(AppConfig.appContext.getString(R.string.invite_title))
                    .setMessage(AppConfig.appContext.getString(R.string.invite_message))
                    .setDeepLink(Uri.parse(AppConfig.appContext.getString(R.string.appinvite_url)))
                    .setCustomImage(Uri.parse(AppConfig.appContext.getString(R.string.invite_image)))
                    .setCallToActionText(AppConfig.appContext.getString(R.string.invite_cta))
                    .build();
            // Started through the host activity with request code 2, so the activity receives the
            // result, not this fragment.
            getHostActivity().startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
    }

    /**
     * Single dispatch point for every action bar command. categoryId picks the content type (0
     * themes, 1 photos, 2 music, 3 videos, 4 news) and action picks the command: 1 sets up the
     * category (colours, title, page view log), 2 scrolls to the top, 3 refreshes, 4 searches with
     * appliedQuery, 5 applies pinChecked. A command only reaches the current page if that page has
     * the fragment class the category expects; otherwise nothing happens. Any exception is
     * swallowed.
     */
    private void runCategoryAction(int categoryId, int action) {
        // Example: tapping refresh in category 3 calls this with action 3, which keeps the search
        // bar open, shows the pin switch and, if the visible page is a VideoFragment, calls
        // refreshOrLoad(true).
        try {
            // Done first so the command goes to the page currently shown by the pager.
            updateCurrentFragment();

            // Only ACTION_SETUP (category setup) forces the search bar closed; scroll, refresh, search
            // and pin keep the current search state.
            if (action < ACTION_SCROLL_TOP) {
                closeSearch(false);
            }

            // pinSwitch is static and may have been nulled by another instance's releaseViews, so
            // it is looked up again in this fragment's view.
            if (pinSwitch == null)
                pinSwitch = (MaterialAnimatedSwitch) rootView.findViewById(R.id.toggle_pin);

            // The pin switch is hidden for category 0, and case 0 below has no ACTION_APPLY_PIN branch.
            if (categoryId == 0) {
                pinSwitch.setVisibility(View.GONE);
            } else {
                pinSwitch.setVisibility(View.VISIBLE);
            }

            // Each category setup starts unpinned, matching the setContValue(true) styling done
            // below.
            if (action == ACTION_SETUP)
                pinChecked = false;

            // When no page exists yet only the search and pin switch changes above take effect.
            if (currentFragment != null) {
                switch (categoryId) {
                    case 0:
                        if (currentFragment instanceof ThemeGalleryFragment2) {
                            // Category 0 resets no newcontent counter, does not restyle the pin
                            // switch and shows the themes string instead of getChannelTitle.
                            if (action == ACTION_SETUP) {
                                applyTabColors(AppConfig.appContext.getResources().getColor(R.color.accent_games1), AppConfig.appContext.getResources().getColor(R.color.accent_games2));
                                actionBarLayout.setBackgroundResource(R.color.accent_games1);
                                channelNameView.setText(AppConfig.appContext.getString(R.string.themes));
                                AnalyticsLogger.getInstance().logPageView(AppConfig.appContext.getString(R.string.themes));
                            } else if (action == ACTION_SCROLL_TOP) {
                                ((ThemeGalleryFragment2) currentFragment).scrollToTop();
                            } else if (action == ACTION_REFRESH) {
                                ((ThemeGalleryFragment2) currentFragment).reloadThemes(true);
                            } else if (action == ACTION_SEARCH) {
                                ((ThemeGalleryFragment2) currentFragment).filterThemes(appliedQuery);
                            }
                        }
                        break;
                    case 1:
                        if (currentFragment instanceof PhotoGridFragment) {
                            if (action == ACTION_SETUP) {
                                // Zeroes the stored newcontent counter for this category before
                                // the bar is restyled.
                                AnalyticsLogger.getInstance().saveInt("newcontent_1", 0);
                                // Restyles the switch in the photos colours and icon;
                                // setContValue(true) is passed for every category that has a pin
                                // switch.
                                if (pinSwitch != null) {
                                    pinSwitch.setContValue(true);
                                    pinSwitch.setbaseColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_photos2));
                                    pinSwitch.setballColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_photos1));
                                    pinSwitch.setpressIcon(R.drawable.tack_save_button_32_photo_top);
                                    pinSwitch.applyStyle();
                                }
                                applyTabColors(AppConfig.appContext.getResources().getColor(R.color.accent_photos1), AppConfig.appContext.getResources().getColor(R.color.accent_photos2));
                                actionBarLayout.setBackgroundResource(R.color.accent_photos1);
                                // The title comes from getChannelTitle, unlike category 0, which
                                // uses a fixed string.
                                channelNameView.setText(getChannelTitle(1));
                                AnalyticsLogger.getInstance().logPageView(AppConfig.appContext.getString(R.string.photos));
                            } else if (action == ACTION_SCROLL_TOP) {
                                ((PhotoGridFragment) currentFragment).scrollToTop();
                            } else if (action == ACTION_REFRESH) {
                                ((PhotoGridFragment) currentFragment).setPageActive(true);
                            } else if (action == ACTION_SEARCH) {
                                ((PhotoGridFragment) currentFragment).filter(appliedQuery);
                            } else if (action == ACTION_APPLY_PIN) {
                                ((PhotoGridFragment) currentFragment).reloadItems(pinChecked);
                            }
                        }
                        break;
                    case 2:
                        if (currentFragment instanceof PlayerFragment) {
                            if (action == ACTION_SETUP) {
                                AnalyticsLogger.getInstance().saveInt("newcontent_2", 0);
                                if (pinSwitch != null) {
                                    pinSwitch.setContValue(true);
                                    pinSwitch.setbaseColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_music2));
                                    pinSwitch.setballColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_music1));
                                    pinSwitch.setpressIcon(R.drawable.tack_save_button_32_music_top);
                                    pinSwitch.applyStyle();
                                }
                                applyTabColors(AppConfig.appContext.getResources().getColor(R.color.accent_music1), AppConfig.appContext.getResources().getColor(R.color.accent_music2));
                                actionBarLayout.setBackgroundResource(R.color.accent_music1);
                                channelNameView.setText(getChannelTitle(2));
                                AnalyticsLogger.getInstance().logPageView(AppConfig.appContext.getString(R.string.music));
                            } else if (action == ACTION_SCROLL_TOP) {
                                ((PlayerFragment) currentFragment).scrollToTop();
                            } else if (action == ACTION_REFRESH) {
                                ((PlayerFragment) currentFragment).onSelected(true);
                            } else if (action == ACTION_SEARCH) {
                                ((PlayerFragment) currentFragment).search(appliedQuery);
                            } else if (action == ACTION_APPLY_PIN) {
                                ((PlayerFragment) currentFragment).switchSource(pinChecked);
                            }
                        }
                        break;
                    case 3:
                        if (currentFragment instanceof VideoFragment) {
                            if (action == ACTION_SETUP) {
                                AnalyticsLogger.getInstance().saveInt("newcontent_3", 0);
                                if (pinSwitch != null) {
                                    pinSwitch.setContValue(true);
                                    pinSwitch.setbaseColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_videos2));
                                    pinSwitch.setballColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_videos1));
                                    pinSwitch.setpressIcon(R.drawable.tack_save_button_32_videos_top);
                                    pinSwitch.applyStyle();
                                }
                                applyTabColors(AppConfig.appContext.getResources().getColor(R.color.accent_videos1), AppConfig.appContext.getResources().getColor(R.color.accent_videos2));
                                actionBarLayout.setBackgroundResource(R.color.accent_videos1);
                                channelNameView.setText(getChannelTitle(3));
                                AnalyticsLogger.getInstance().logPageView(AppConfig.appContext.getString(R.string.vid));
                            } else if (action == ACTION_SCROLL_TOP) {
                                ((VideoFragment) currentFragment).scrollToTop();
                            } else if (action == ACTION_REFRESH) {
                                ((VideoFragment) currentFragment).refreshOrLoad(true);
                            } else if (action == ACTION_SEARCH) {
                                ((VideoFragment) currentFragment).search(appliedQuery);
                            } else if (action == ACTION_APPLY_PIN) {
                                ((VideoFragment) currentFragment).reloadItems(pinChecked);
                            }
                        }
                        break;
                    case 4:
                        if (currentFragment instanceof NewsFragment) {
                            if (action == ACTION_SETUP) {
                                AnalyticsLogger.getInstance().saveInt("newcontent_4", 0);
                                if (pinSwitch != null) {
                                    pinSwitch.setContValue(true);
                                    pinSwitch.setbaseColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_news2));
                                    pinSwitch.setballColorRelease(AppConfig.appContext.getResources().getColor(R.color.accent_news1));
                                    pinSwitch.setpressIcon(R.drawable.tack_save_button_32_news_top);
                                    pinSwitch.applyStyle();
                                }
                                applyTabColors(AppConfig.appContext.getResources().getColor(R.color.accent_news1), AppConfig.appContext.getResources().getColor(R.color.accent_news2));
                                actionBarLayout.setBackgroundResource(R.color.accent_news1);
                                channelNameView.setText(getChannelTitle(4));
                                AnalyticsLogger.getInstance().logPageView(AppConfig.appContext.getString(R.string.news));
                            } else if (action == ACTION_SCROLL_TOP) {
                                ((NewsFragment) currentFragment).scrollToTop();
                            } else if (action == ACTION_REFRESH) {
                                ((NewsFragment) currentFragment).setVisibleToUser(true);
                            } else if (action == ACTION_SEARCH) {
                                ((NewsFragment) currentFragment).search(appliedQuery);
                            } else if (action == ACTION_APPLY_PIN) {
                                ((NewsFragment) currentFragment).reloadItems(pinChecked);
                            }
                        }
                        break;
                    // Unknown category ids change only the pin switch visibility.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Installs a text watcher that searches as the user types and a keyboard-action listener that
     * resends a changed query; both go through runCategoryAction with ACTION_SEARCH.
     */
    private void setupSearch() {
        appliedQuery = null;
        try {
            if (searchBar == null)
                searchBar = (EditText) rootView.findViewById(R.id.search_bar);

            searchWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Text is lowercased before use, so every page receives a lowercase query.
                        typedQuery = s.toString().toLowerCase();
                        if (typedQuery != null && typedQuery.length() > 0) {
                            // Example: "  Cat " gives "cat", which becomes appliedQuery and is
                            // searched; "   " trims to empty and only triggers the pendingClear
                            // reset.
                            typedQuery = typedQuery.trim();
                            if (typedQuery != null && typedQuery.length() > 0) {
                                appliedQuery = typedQuery;
                                runCategoryAction(DetailsFragment.this.categoryId, ACTION_SEARCH);
                            } else if (pendingClear) {
                                resetCategoryView();
                                pendingClear = false;
                            }
                        } else if (pendingClear) {
                            resetCategoryView();
                            pendingClear = false;
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            if (searchWatcher != null)
                searchBar.addTextChangedListener(searchWatcher);

            // After any non-blank edit the watcher has already set appliedQuery to the same
            // trimmed text, so the keyboard key then sends nothing new.
            searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Search, done, go, next and send are all consumed here; any other action id
                    // falls through to the false return.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_GO ||
                            actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_SEND) {
                        if (v != null) {
                            try {
                                String nameQuery = v.getText().toString();
                                if (nameQuery != null) {
                                    String qryValue = nameQuery.toLowerCase();
                                    if (qryValue != null && qryValue.length() > 0) {
                                        String trimmedQuery = qryValue.trim();
                                        // Resends only when the trimmed text differs from a
                                        // non-empty appliedQuery, or when appliedQuery is null, as
                                        // it is after closeSearch or the close button.
                                        if ((trimmedQuery != null && trimmedQuery.length() > 0 && appliedQuery != null && appliedQuery.length() > 0 && !trimmedQuery.equals(appliedQuery)) || appliedQuery == null) {
                                            appliedQuery = trimmedQuery;
                                            runCategoryAction(DetailsFragment.this.categoryId, ACTION_SEARCH);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        return false; // pass on to other listeners.
                    }
                    // Returning true marks the key event as handled even when no search was sent.
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * With false the search bar is closed unconditionally; with true it is closed only if it is on
     * screen. Returns true when it closed, and false otherwise or when rootView is null.
     */
    public boolean closeSearch(boolean closeButton) {
        try {
            // rootView is null before onCreateView and after a failed inflation.
            if (rootView == null) return false;
            if (actionBarAll == null || actionBarSearch == null) {
                actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
            }
            // isShown is false when the bar or an ancestor is not visible, so with true a bar that
            // is hidden by its parent is left alone.
            if (actionBarSearch != null && ((actionBarSearch.isShown() && closeButton) || !closeButton)) {
                if (searchBar == null) searchBar = (EditText) rootView.findViewById(R.id.search_bar);
                searchBar.setText(""); //sets the search text to null will activate text watcher

                // Set after setText, so the watcher run by setText still sees the old
                // appliedQuery; the empty text only resets the page when pendingClear is set.
                appliedQuery = null;
                actionBarAll.setVisibility(View.VISIBLE);
                actionBarSearch.setVisibility(View.GONE);

                hideKeyboard();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Restores the unfiltered content of the visible page by calling that page type's own reset
     * method; used when pendingClear or needsRefresh asks for it.
     */
    private void resetCategoryView() {
        try {
            updateCurrentFragment();

            if (currentFragment != null) {
                switch (this.categoryId) {
                    case 0:
                        if (currentFragment instanceof ThemeGalleryFragment2) {
                            ((ThemeGalleryFragment2) currentFragment).resetAndRefresh();
                        }
                        break;
                    case 1:
                        if (currentFragment instanceof PhotoGridFragment) {
                            ((PhotoGridFragment) currentFragment).reloadFromCache();
                        }
                        break;
                    case 2:
                        if (currentFragment instanceof PlayerFragment) {
                            ((PlayerFragment) currentFragment).refreshFromCache();
                        }
                        break;
                    case 3:
                        if (currentFragment instanceof VideoFragment) {
                            ((VideoFragment) currentFragment).resetItems();
                        }
                        break;
                    case 4:
                        if (currentFragment instanceof NewsFragment) {
                            ((NewsFragment) currentFragment).resetItems();
                        }
                        break;
                    default:
                        break;
                }
            }
            // Cleared even when no page matched the category, so a pending refresh is dropped
            // rather than retried.
            needsRefresh = false;
        } catch (Exception e) {
        }
    }

    /**
     * Kept in a field so releaseViews can remove the same watcher instance from the search bar.
     */
    private TextWatcher searchWatcher = null;

    /**
     * Tears down listeners, pages and pending tasks, then nulls every view and reference field;
     * each step is guarded, but one exception ends the whole block, leaving later fields set.
     */
    public void releaseViews() {
        try {
            if (rootView != null) {
                AnalyticsLogger.getInstance().releaseViews(rootView);
            }

            // The pages are dropped before the pager loses its adapter, and the adapter itself is
            // nulled further down.
            if (pagerAdapter != null)
                pagerAdapter.clearFragments();

            if (pager != null) {
                pager.setAdapter(null);
                if (pageListener != null) pager.removeOnPageChangeListener(pageListener);
                pager.clearOnPageChangeListeners();
            }
            if (pinSwitch != null) pinSwitch.setOnCheckedChangeListener(null);
            if (othersButton != null) {
                othersButton.setOnClickListener(null);
            }
            if (twitterButton != null) {
                twitterButton.setOnClickListener(null);
            }
            if (mailButton != null) {
                mailButton.setOnClickListener(null);
            }
            if (whatsappButton != null) {
                whatsappButton.setOnClickListener(null);
            }
            if (backButton != null) {
                backButton.setOnClickListener(null);
            }
            if (gotoTopButton != null) {
                gotoTopButton.setOnClickListener(null);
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
            if (searchBar != null && searchWatcher != null)
                searchBar.removeTextChangedListener(searchWatcher);

            // Removes every pending task, including a scheduled rate dialog, colour update or pin
            // uncheck, before the views they touch are nulled.
            if (handler != null) handler.removeCallbacksAndMessages(null);

            if (pagerAdapter != null)
                pagerAdapter.clearFragments();

            if (tabLayout != null) {
                tabLayout.removeAllTabs();
                tabLayout.clearOnTabSelectedListeners();
            }

            // From here on handler is null, so any later post from this instance ends in an
            // exception caught by the caller's try block.
            handler = null;
            pager = null;
            pagerAdapter = null;
            pageListener = null;
            channelNameView = null;
            // These static fields are shared by all instances, so this also clears them for any
            // other DetailsFragment still on screen.
            shareMenu = null;
            whatsappButton = null;
            mailButton = null;
            twitterButton = null;
            othersButton = null;
            actionBarAll = null;
            actionBarLayout = null;
            actionBarSearch = null;
            closeButton = null;
            refreshButton = null;
            backButton = null;
            searchButton = null;
            gotoTopButton = null;
            searchBar = null;
            pinSwitch = null;
            typedQuery = null;
            appliedQuery = null;
            searchWatcher = null;
            tabLayout = null;
            channelTitle = null;
            // The weak references are cleared and dropped so getHostActivity and getSelf build new
            // ones if called again.
            if (activityRef != null) activityRef.clear();
            activityRef = null;
            if (selfRef != null) selfRef.clear();
            selfRef = null;
            pendingFragment = null;
            currentFragment = null;
        } catch (Exception e) {
        }
    }

    /**
     * One listener for all bar buttons; it first closes the share menu, then branches on the
     * clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing first means a share button click also collapses its menu before the share
            // starts.
            if (shareMenu != null) shareMenu.close(true);
            switch (v.getId()) {
                // The generic share always goes through the chooser, carrying the referral image
                // when one is available, otherwise plain text.
                case R.id.others:
                    try {
                        String shareMessage = AppConfig.appContext.getString(R.string.app_invite);
                        shareMessage = shareMessage + AppConfig.appContext.getString(R.string.appinvite_url);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri imageUri = AnalyticsLogger.getInstance().getReferralImageUri();
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppConfig.appContext.getString(R.string.invite_fzssubject));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                        if (imageUri != null) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            shareIntent.setType("image/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            shareIntent.setType("text/plain");
                        }

                        startShare(false, shareIntent);
                    } catch (Exception e) {
                    }
                    break;
                case R.id.twitter_share:
                    // Index 2 of sharePackages, the package checked for this button in
                    // updateShareButtons.
                    shareToPackage(sharePackages[2]);
                    break;
                case R.id.mail_share:
                    // The mail button sends an app invite instead of a package share, although its
                    // visibility depends on sharePackages index 1.
                    sendAppInvite();
                    break;
                case R.id.wapp_share:
                    shareToPackage(sharePackages[0]);
                    break;
                // Back closes the innermost open layer first: the search bar, then a music player
                // panel, a video box or a news web page, and only then pops the fragment back
                // stack.
                case R.id.img_back:
                    try {
                        if (actionBarAll == null || actionBarSearch == null) {
                            actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                            actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                        }
                        // isShown means the search bar and all its ancestors are visible; a search
                        // bar hidden by its parent counts as closed.
                        if (actionBarSearch.isShown()) {
                            closeSearch(false);
                        } else {
                            // Category 2 and 3 layers count as open only while their static player
                            // view is non-null and shown; the call is made only if the visible
                            // page has the matching class.
                            if (DetailsFragment.this.categoryId == 2 && PlayerFragment.youTubePlayer != null && PlayerFragment.youTubePlayerFrame != null && PlayerFragment.youTubePlayerFrame.isShown()) {
                                if (currentFragment instanceof PlayerFragment)
                                    ((PlayerFragment) currentFragment).togglePanel();
                            } else if (DetailsFragment.this.categoryId == 3 && VideoFragment.youTubePlayer != null && VideoFragment.videoBox != null && VideoFragment.videoBox.isShown()) {
                                if (currentFragment instanceof VideoFragment)
                                    ((VideoFragment) currentFragment).dismissVideoBox(1);
                            } else if (NewsFragment.isWebVisible && NewsFragment.webLayout != null) {
                                WebPageFragment.release();
                                NewsFragment.isWebVisible = false;
                                if (NewsFragment.webLayout != null) {
                                    NewsFragment.webLayout.setVisibility(View.GONE);
                                    NewsFragment.webLayout = null;
                                }
                            } else {
                                // Pops only when more than one entry exists, so the last entry on
                                // the back stack stays.
                                if (getHostActivity().getSupportFragmentManager().getBackStackEntryCount() > 1)
                                    getHostActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (IllegalStateException e) {
                    } catch (Exception e) {
                    }
                    break;
                // Swaps the main bar for the search bar, focuses the field and forces the soft
                // keyboard open.
                case R.id.img_search:
                    if (actionBarAll == null || actionBarSearch == null) {
                        actionBarAll = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                        actionBarSearch = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                    }
                    if (searchBar == null)
                        searchBar = (EditText) rootView.findViewById(R.id.search_bar);
                    searchBar.requestFocus();
                    actionBarAll.setVisibility(View.GONE);
                    actionBarSearch.setVisibility(View.VISIBLE);
                    ((InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    // Sets the window to keep the keyboard visible; hideKeyboard switches it back
                    // to hidden.
                    getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    break;
                // First tap on close clears typed text and keeps the bar open; a tap with no typed
                // text closes the bar.
                case R.id.img_close:
                    if (searchBar == null) searchBar = (EditText) rootView.findViewById(R.id.search_bar);
                    // Clearing the text fires the watcher before the two queries are nulled, so a
                    // pending clear reset runs from here too.
                    if (typedQuery != null && typedQuery.length() > 0) {
                        searchBar.setText(""); //sets the search text to null will activate text watcher
                        appliedQuery = null;
                        typedQuery = null;
                    } else {
                        closeSearch(false);
                    }
                    break;
                // Both buttons dispatch to the visible page; neither closes an open search because
                // their action codes are above ACTION_SETUP.
                case R.id.img_refresh:
                    runCategoryAction(DetailsFragment.this.categoryId, ACTION_REFRESH);
                    break;
                case R.id.img_gototop:
                    runCategoryAction(DetailsFragment.this.categoryId, ACTION_SCROLL_TOP);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Public and assigned in setupTabs; a posted runnable can look it up again, and releaseViews
     * clears its tabs and sets it to null.
     */
    public CustomTabLayout tabLayout = null;

    /**
     * Asks AnalyticsLogger for the display name of a category id; used for the bar title and as
     * the starting channel name.
     */
    private String getChannelTitle(int categoryId) {
        return AnalyticsLogger.getInstance().getCategoryName(categoryId);
    }

    /**
     * Builds the tab strip and pages, runs the category setup, and links tab selection with paging
     * in both directions; the tab listeners refresh or reset pages as the selection changes.
     */
    private void setupTabs() {
        try {
            // The channel cache is loaded only when empty or null, before channelIds is read from
            // it.
            if (ContentCache.subCategoriesByCategory == null || ContentCache.subCategoriesByCategory.size() <= 0)
                AnalyticsLogger.getInstance().loadChannels();
            // The second argument is the fallback returned when the category has no entry, which
            // keeps tabCount at 1.
            channelIds = ContentCache.subCategoriesByCategory.get(this.categoryId, null);

            if (channelIds != null)
                tabCount = channelIds.size();

            tabLayout = (CustomTabLayout) rootView.findViewById(R.id.tab_layout);
            tabLayout.setDividerFactor(tabCount);
            // The pager keeps two pages on each side of the current one alive, so up to five
            // channel pages exist at once.
            pager.setOffscreenPageLimit(2);

            //Set tabs visible if count>1
            if (tabCount > 1) {
                setTabsVisible(true);
            } else {
                setTabsVisible(false);
            }

            setupPager(pager);
            // Runs after setupPager so the adapter holds a page; with no page, currentFragment
            // would be null and the colours, title and page-view log would be skipped.
            runCategoryAction(categoryId, ACTION_SETUP);
            selectedTab = 1;

            if (tabLayout != null) {
                // The tab strip is bound to the pager in a posted runnable, after layout. If
                // either view reference is missing by then, both are looked up again.
                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (rootView != null && (tabLayout == null || pager == null)) {
                                tabLayout = (CustomTabLayout) rootView.findViewById(R.id.tab_layout);
                                pager = (CustomViewPager) rootView.findViewById(R.id.viewpager_details);
                            }
                            if (tabLayout != null && pager != null) {
                                tabLayout.setDividerFactor(tabCount);
                                tabLayout.setupWithViewPager(pager);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
            // Swipes move the tab selection, which runs onTabSelected below, so a swipe also
            // triggers refreshCurrentPage.
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                        // Assumes the strip is the tab layout's first child and each tab view is a
                        // LinearLayout whose second child is the title TextView.
                        ViewGroup tabsStrip = (ViewGroup) tabLayout.getChildAt(0);
                        LinearLayout ll = (LinearLayout) tabsStrip.getChildAt(tab.getPosition());
                        TextView txtTabName = (TextView) ll.getChildAt(1);
                        setTabTextColor(txtTabName, true);
                        selectedTab = tab.getPosition();
                        pager.setCurrentItem(selectedTab);
                        // Tells the newly selected page it became current, passing false to mark a
                        // tab switch rather than a user refresh.
                        refreshCurrentPage();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Uses the same tab-view structure as onTabSelected but has no try block, so a
                    // differently built tab view would throw here.
                    ViewGroup tabsStrip = (ViewGroup) tabLayout.getChildAt(0);
                    LinearLayout ll = (LinearLayout) tabsStrip.getChildAt(tab.getPosition());
                    TextView txtTabName = (TextView) ll.getChildAt(1);
                    setTabTextColor(txtTabName, false);
                    // Leaving a tab closes the search, resets the pin and applies a pending
                    // refresh before the next tab is selected.
                    resetFromTab();
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Creates one page per tab, each with its tab index, channel id and channel name in its
     * arguments, then installs the adapter on the given pager. Example: category 3 with channelIds
     * [12, 15, 20] gives three VideoFragment pages with ids 0, 1, 2 and channelIds 12, 15, 20.
     */
    private void setupPager(ViewPager viewPager) {
        // The category name doubles as the first fallback channel name.
        channelTitle = getChannelTitle(categoryId);
        String channelName = channelTitle;
        try {
            if (ContentCache.subCategoriesByCategory == null || ContentCache.subCategoriesByCategory.size() <= 0)
                AnalyticsLogger.getInstance().loadChannels();

            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            // Stays -1 when channelIds is null, which is what a single page without a channel list
            // receives.
            int channelId = -1;

            for (int i = 0; i < tabCount; i++) {
                try {
                    if (channelIds != null) {
                        channelId = channelIds.get(i);
                        // Each lookup passes the previous tab's name along as the second argument,
                        // so the name carried forward changes from tab to tab.
                        channelName = AnalyticsLogger.getInstance().getChannelName(channelId, channelName);
                    }

                    Bundle args = new Bundle();
                    // id is the tab position, not the channel id.
                    args.putInt("id", i);
                    args.putInt("channelId", channelId);
                    args.putString("channelName", channelName);
                    args.putBoolean("isRefresh", false);

                    // Builds a fresh page into pendingFragment; an unknown category builds
                    // nothing, and pendingFragment then keeps its previous value.
                    createChannelFragment();
                    // A failure for one tab is caught inside the loop, so that tab is skipped and
                    // the rest are still built.
                    if (pendingFragment != null) {
                        pendingFragment.setArguments(args);
                        pagerAdapter.addFragment(pendingFragment, channelId, channelName);
                    }
                } catch (Exception e) {
                }
            }
            // notifyDataSetChanged runs after setAdapter, when all pages are already added.
            viewPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Picks the page class by categoryId and creates a new instance with the category id and this
     * fragment as host; the result is left in pendingFragment for setupPager.
     */
    private void createChannelFragment() {
        try {
            switch (this.categoryId) {
                case 0:
                    pendingFragment = ThemeGalleryFragment2.newInstance(this.categoryId, getSelf());
                    break;
                case 1:
                    PhotoGridFragment previousFragment = (PhotoGridFragment) pendingFragment;
                    pendingFragment = PhotoGridFragment.newInstance(this.categoryId, getSelf());
                    break;
                case 2:
                    pendingFragment = PlayerFragment.newInstance(this.categoryId, getSelf());
                    break;
                case 3:
                    pendingFragment = VideoFragment.newInstance(this.categoryId, getSelf());
                    break;
                case 4:
                    pendingFragment = NewsFragment.newInstance(this.categoryId, getSelf());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * An active tab takes the category's first accent colour and an inactive one the dark text
     * colour; an active tab of an unknown category keeps its current colour.
     */
    private void setTabTextColor(TextView text, boolean active) {
        try {
            if (!active) {
                text.setTextColor(getResources().getColor(R.color.color_darktext));
            } else {
                switch (this.categoryId) {
                    case 0:
                        text.setTextColor(getResources().getColor(R.color.accent_games1));
                        break;
                    case 1:
                        text.setTextColor(getResources().getColor(R.color.accent_photos1));
                        break;
                    case 2:
                        text.setTextColor(getResources().getColor(R.color.accent_music1));
                        break;
                    case 3:
                        text.setTextColor(getResources().getColor(R.color.accent_videos1));
                        break;
                    case 4:
                        text.setTextColor(getResources().getColor(R.color.accent_news1));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The strip and swipe paging are always switched together; throws if tabLayout or pager is
     * null.
     */
    public void setTabsVisible(boolean visible) {
        if (visible) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
        pager.setPagingEnabled(visible);
    }

    /**
     * Records which bar was visible when setActionButtonsVisible last hid the controls: true for
     * the action buttons, false for the search bar.
     */
    private boolean actionsShown = true;

    /**
     * Hiding remembers which bar was showing and makes it INVISIBLE, keeping its space; showing
     * restores that bar. Example: with search open, hiding finds the action buttons not shown,
     * stores false and hides the search bar; showing later brings the search bar back.
     */
    public void setActionButtonsVisible(boolean visible) {
        try {
            if (visible) {
                if (actionsShown) {
                    actionButtons.setVisibility(View.VISIBLE);
                } else {
                    actionBarSearch.setVisibility(View.VISIBLE);
                }
            } else {
                // isShown is false when the buttons or any ancestor are not visible, which is the
                // case while the search bar has replaced the main bar.
                if (actionButtons.isShown()) {
                    actionsShown = true;
                    actionButtons.setVisibility(View.INVISIBLE);
                } else {
                    actionsShown = false;
                    actionBarSearch.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes any open search, then sets the bar title, falling back to channelTitle for short
     * names.
     */
    public void setChannelName(String name) {
        try {
            if (actionBarSearch != null) closeSearch(false);
            if (channelNameView == null)
                channelNameView = (TextView) rootView.findViewById(R.id.channel_name);
            // Names shorter than two characters are replaced by the category title.
            if (name == null || name.length() < 2) name = channelTitle;
            // A name is shown only if longer than two characters; for example "TV" is neither
            // replaced nor shown, so the previous title stays.
            if (channelNameView != null && name != null && name.length() > 2)
                channelNameView.setText("" + name);
        } catch (Exception e) {
        }
    }

    /**
     * List mode shows the tab strip (for more than one channel) and the action buttons; player
     * mode hides both.
     */
    public void setListMode(boolean listMode) {
        try {
            // Hiding the strip also turns off paging through setTabsVisible, so swiping between
            // channels is off while the list is not shown.
            setTabsVisible(listMode && tabCount > 1);
            updateLockScreenState(listMode);
        } catch (Exception e) {
        }
    }

    /**
     * Same as setChannelName, including closing the search bar.
     */
    public void setTitle(String title) {
        setChannelName(title);
    }

    /**
     * The action buttons show while the tab's list is active and hide while an item is open on
     * top of it.
     */
    public void updateLockScreenState(boolean listActive) {
        setActionButtonsVisible(listActive);
    }

    /**
     * Clears tab-specific state when a tab loses selection: open search, the pin switch, and any
     * pending refresh.
     */
    private void resetFromTab() {
        try {
            if (actionBarSearch != null && actionBarSearch.isShown())
                closeSearch(false);
            // The switch is unchecked 250 ms later on the handler, while pinChecked is set false
            // straight away below.
            if (pinSwitch != null && pinSwitch.isChecked()) {
                Runnable r = new Runnable() {
                    public void run() {
                        pinSwitch.uncheck();
                    }
                };
                handler.postDelayed(r, 250L);
            }
            // The page reset runs only when some code set the static needsRefresh flag; the flag
            // is then cleared either way.
            if (needsRefresh) {
                resetCategoryView();
            }
            pinChecked = false;
            needsRefresh = false;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the pager's current index and asks the adapter for the page at that index; with no
     * pager or adapter both fields keep their old values.
     */
    public void updateCurrentFragment() {
        try {
            if (pager != null) {
                selectedTab = pager.getCurrentItem();
                if (pagerAdapter != null) {
                    currentFragment = pagerAdapter.getItem(selectedTab);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * While the fragment is visible, closes an open music player panel or video box on the current
     * page; the argument is not read.
     */
    public void refreshVisibleContent(boolean fullDestroy) {
        try {
            updateCurrentFragment();
            if (visible && currentFragment != null) {
                // Unlike the back button, these branches do not check whether the player view is
                // shown before closing it.
                if (PlayerFragment.youTubePlayerFrame != null && currentFragment instanceof PlayerFragment) {
                    ((PlayerFragment) currentFragment).togglePanel();
                } else if (VideoFragment.videoBox != null && currentFragment instanceof VideoFragment) {
                    ((VideoFragment) currentFragment).dismissVideoBox(1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the soft keyboard and sets the window's soft-input state to hidden, using the search
     * bar's window token when the bar exists and otherwise the focused view or a new unattached
     * View.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager;
            // searchBar is null before initViews and after releaseViews, which routes the call
            // through the focused view instead.
            if (searchBar != null) {
                inputManager = (InputMethodManager) AppConfig.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            } else {
                inputManager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getActivity is called directly here, unlike the host lookups around it, and the
                // call ends in the catch block if it returns null.
                View view = getActivity().getCurrentFocus();
                if (view == null) {
                    view = new View(getHostActivity());
                }
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called on tab selection. Each page type is told it became current, and false marks a tab
     * switch, not a user refresh; ACTION_REFRESH passes true.
     */
    private void refreshCurrentPage() {
        // Each page class gets its own entry method; a page of any other class is left untouched.
        try {
            updateCurrentFragment();
            if (currentFragment != null) {
                if (currentFragment instanceof ThemeGalleryFragment2) {
                    ((ThemeGalleryFragment2) currentFragment).reloadThemes(false);
                } else if (currentFragment instanceof PhotoGridFragment) {
                    ((PhotoGridFragment) currentFragment).setPageActive(false);
                } else if (currentFragment instanceof PlayerFragment) {
                    ((PlayerFragment) currentFragment).onSelected(false);
                } else if (currentFragment instanceof VideoFragment) {
                    ((VideoFragment) currentFragment).refreshOrLoad(false);
                } else if (currentFragment instanceof NewsFragment) {
                    ((NewsFragment) currentFragment).setVisibleToUser(false);
                }
            }
        } catch (Exception e) {
        }
    }
}
