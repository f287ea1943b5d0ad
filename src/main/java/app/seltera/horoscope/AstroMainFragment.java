/*
 * Builds a screen of three tabbed child fragments inside a LockScreenActivity, with an action bar
 * that can swap to a search field for picking a sign profile. The static create method or reload
 * writes the chosen sign and page into static fields. onCreateView then brings the shared
 * ZodiacFeedTask data up to date through loadData, fills the pager, and selects the saved page
 * from a posted runnable. Picking a profile from the search drop-down, or calling reload, loads
 * data for the new sign and asks each tab fragment to refresh. Static fields such as instance,
 * currentIndex and the page indexes are shared with other classes; onDetach clears instance, and
 * onDestroy drops view references and the tabs' static instances.
 */
package app.seltera.horoscope;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The type Astro main fragment.
 */
public class AstroMainFragment extends Fragment implements View.OnClickListener {

    /**
     * The constant instance.
     */
    public static AstroMainFragment instance = null;
    /**
     * The Root view.
     */
    private View rootView = null;
    /**
     * The Action bar.
     */
    private RelativeLayout actionBar = null;
    /**
     * The Search bar.
     */
    private LinearLayout searchBar = null;
    /**
     * The Locale text.
     */
    private TextView localeText = null;
    /**
     * The Search text.
     */
    private AutoCompleteTextView searchText = null;
    /**
     * The constant currentIndex.
     */
    public static int currentIndex;
    /**
     * The Tab layout.
     */
    private TabLayout tabLayout = null;
    /**
     * The Pager adapter.
     */
    private TabPagerAdapter pagerAdapter = null;
    /**
     * The View pager.
     */
    private ViewPager viewPager = null;
    /**
     * The Tab titles.
     */
    private String[] tabTitles = null;
    /**
     * The constant pendingPageSelect.
     */
    public static boolean pendingPageSelect = false;
    /**
     * The constant pageIndex.
     */
    public static int pageIndex = 0;
    /**
     * The constant savedPageIndex.
     */
    public static int savedPageIndex = 0;
    /**
     * The Fragment ref.
     */
    private WeakReference<Fragment> fragmentRef = null;
    /**
     * The Activity ref.
     */
    private WeakReference<LockScreenActivity> activityRef = null;
    /**
     * The Resumed.
     */
    private boolean resumed = false;
    /**
     * The constant gotoTopButton.
     */
    public static ImageView gotoTopButton = null;

    /**
     * Instantiates a new Astro main fragment.
     */
    public AstroMainFragment() {
    }

    /**
     * Create astro main fragment.
     *
     * @param activity  the activity
     * @param sign      the sign
     * @param pageIndex the page index
     * @return the astro main fragment
     */
    public static AstroMainFragment create(LockScreenActivity activity, int sign, int pageIndex) {
        // Replaces any earlier instance. The static fields set here are read later by onCreateView
        // and by its posted page-select runnable, so create must run before the fragment's view is
        // built.
        AstroMainFragment.instance = new AstroMainFragment();
        AstroMainFragment.instance.activityRef = new WeakReference<>(activity);
        AstroMainFragment.currentIndex = sign;
        // pendingPageSelect makes the posted runnable in onCreateView jump to savedPageIndex once.
        // The runnable then clears the flag, and later rebuilds fall back to pageIndex.
        AstroMainFragment.pendingPageSelect = true;
        AstroMainFragment.pageIndex = pageIndex;
        AstroMainFragment.savedPageIndex = pageIndex;

        return AstroMainFragment.instance;
    }

    /**
     * Gets self fragment.
     *
     * @return the self fragment
     */
    private Fragment getSelfFragment() {
        // The field is always set on this line, so the result comes from fragmentRef.get(). After
        // releaseViews nulls the field, the next call builds a new reference.
        this.fragmentRef = this.fragmentRef == null ? new WeakReference<Fragment>(this) : this.fragmentRef;

        return this.fragmentRef != null ? this.fragmentRef.get() : this;
    }

    /**
     * Gets lock activity.
     *
     * @return the lock activity
     */
    private LockScreenActivity getLockActivity() {
        // Prefers the activity passed to create; otherwise it wraps getActivity() on first use.
        // The cast throws if the host activity is of another type.
        this.activityRef = this.activityRef == null ? new WeakReference<>((LockScreenActivity) this.getActivity()) : this.activityRef;

        return this.activityRef != null ? this.activityRef.get() : (LockScreenActivity) this.getActivity();
    }

    /**
     * Reload.
     *
     * @param index the index
     */
    public static void reload(int index) {
        // reload always targets page 1, the second tab, whatever page is showing. Any exception
        // silently skips the remaining steps, so a failure while setting the header text also
        // skips the three tab refreshes.
        try {
            AstroMainFragment.pendingPageSelect = true;
            AstroMainFragment.currentIndex = index;
            AstroMainFragment.pageIndex = 1;
            AstroMainFragment.savedPageIndex = 1;
            loadData(true);
            // The header shows the selected sign's getExtra1 value. When no main fragment exists,
            // instance is null, and only the data load and tab refreshes take effect.
            if (AstroMainFragment.instance != null && AstroMainFragment.instance.localeText != null) AstroMainFragment.instance.localeText.setText(ZodiacFeedTask.selectedSign.getExtra1());
            TodayHoroscopeFragment.refresh();
            HoroscopeFragment.refreshAll();
            LoveCompatibilityFragment.refreshYourSign();
        } catch(Exception error) {
        }
    }

    private static void loadData(boolean whole) {
        try {

            // whole forces every load; otherwise each load runs only when its cached data is
            // missing. For example, whole=false with a selected sign and a non-empty list skips
            // this user load.
            if(ZodiacFeedTask.selectedSign == null || ZodiacFeedTask.signList == null || ZodiacFeedTask.signList.size() < 1 || whole)
                AnalyticsLogger.getInstance().loadUsers(AstroMainFragment.currentIndex);
            // With nothing selected, the first list entry becomes the selection and currentIndex
            // switches to its id. whole is then forced true so that the feed and personality loads
            // below run for that sign.
            if(ZodiacFeedTask.selectedSign == null && ZodiacFeedTask.signList != null && ZodiacFeedTask.signList.size() > 0) {
                ZodiacFeedTask.selectedSign = ZodiacFeedTask.signList.get(0);
                AstroMainFragment.currentIndex = ZodiacFeedTask.selectedSign.getSignId();
                whole = true;
            }

            if(ZodiacFeedTask.currentFeed == null || whole)
                AnalyticsLogger.getInstance().loadAstrology(AstroMainFragment.currentIndex);
            // Fewer than 10 cached predictions also triggers this load. It must follow the feed
            // load because it reads the current feed's title.
            if(ZodiacFeedTask.predictionList == null || ZodiacFeedTask.predictionList.size() < 10 || whole)
                AnalyticsLogger.getInstance().loadPersonality(ZodiacFeedTask.currentFeed.getTitle());

            // The update check runs on every call, whatever whole is, unless an earlier step
            // threw.
            AnalyticsLogger.getInstance().checkAstrologyUpdate(true);
        } catch(Exception error) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        try {
            // If the cached feed's sequence differs from the selected sign's id, the feed's
            // sequence is adopted as the sign and a full reload is forced. Otherwise only missing
            // data is loaded.
            if(ZodiacFeedTask.currentFeed != null && ZodiacFeedTask.selectedSign != null &&
                    ZodiacFeedTask.currentFeed.getSequence() != ZodiacFeedTask.selectedSign.getSignId()) {
                AstroMainFragment.currentIndex = ZodiacFeedTask.currentFeed.getSequence();
                AstroMainFragment.loadData(true);
            } else {
                AstroMainFragment.loadData(false);
            }

            // If selectedSign is still null, this throws, the catch skips the whole setup, and the
            // method returns whatever rootView already held.
            AstroMainFragment.currentIndex = ZodiacFeedTask.selectedSign.getSignId();
            rootView = inflater.inflate(R.layout.fragment_astromain, container, false);

            actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
            searchBar = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
            searchText = (AutoCompleteTextView) rootView.findViewById(R.id.search_text);
            localeText = (TextView) rootView.findViewById(R.id.locale);
            localeText.setOnClickListener(this);
            searchText.setOnClickListener(this);
            // With no key listener the field cannot be typed into. Taps still reach onClick, which
            // opens the drop-down.
            searchText.setKeyListener(null);
            actionBar.setVisibility(View.VISIBLE);
            // The screen starts with the normal action bar; the search bar appears only from a tap
            // on the locale text.
            searchBar.setVisibility(View.GONE);
            ImageView imgBack = (ImageView) rootView.findViewById(R.id.img_back);
            ImageView imgAddProfile = (ImageView) rootView.findViewById(R.id.img_addprofile);
            ImageView imgEditProfile = (ImageView) rootView.findViewById(R.id.img_editprofile);
            ImageView imgClose = (ImageView) rootView.findViewById(R.id.img_close);
            // gotoTopButton is static, so other classes can reach it. It starts hidden.
            gotoTopButton = (ImageView) rootView.findViewById(R.id.img_gototop);
            gotoTopButton.setVisibility(View.GONE);
            imgClose.setOnClickListener(this);
            imgBack.setOnClickListener(this);
            imgAddProfile.setOnClickListener(this);
            imgEditProfile.setOnClickListener(this);
            gotoTopButton.setOnClickListener(this);
            localeText.setText(ZodiacFeedTask.selectedSign.getExtra1());

            AnalyticsLogger.getInstance().applyRobotoFont(localeText);

            // The array must hold at least three titles, indexed 0 to 2 here and in createTabView.
            this.tabTitles = getResources().getStringArray(R.array.tabText);
            this.viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            // Uses the child fragment manager because the tab fragments are nested inside this
            // fragment.
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

            // Each tab reuses its static instance if one exists, otherwise a new one is created.
            // The add order fixes positions 0, 1 and 2, which onPageSelected and the go-to-top
            // click rely on.
            if(TodayHoroscopeFragment.instance != null)
                pagerAdapter.addFragment(TodayHoroscopeFragment.instance, tabTitles[0]);
            else
                pagerAdapter.addFragment(TodayHoroscopeFragment.newInstance(getLockActivity()), tabTitles[0]);
            if(HoroscopeFragment.instance != null)
                pagerAdapter.addFragment(HoroscopeFragment.instance, tabTitles[1]);
            else
                pagerAdapter.addFragment(HoroscopeFragment.create(getLockActivity()), tabTitles[1]);
            if(LoveCompatibilityFragment.instance != null)
                pagerAdapter.addFragment(LoveCompatibilityFragment.instance, tabTitles[2]);
            else
                pagerAdapter.addFragment(LoveCompatibilityFragment.create(getLockActivity()), tabTitles[2]);

            if(this.viewPager != null) {
                // Any previous adapter is detached before the new one is attached.
                if(this.viewPager.getAdapter() != null)
                    this.viewPager.setAdapter(null);
                this.viewPager.setAdapter(pagerAdapter);

                this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float f, int i1) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        try {
                            // Page tracking and the scroll-control updates happen only when
                            // AppConfig.isOfflineMode is true; otherwise a page change is ignored
                            // here.
                            if(!AppConfig.isOfflineMode) return;

                            // Remembering the visible page lets a later rebuild with
                            // pendingPageSelect false restore it.
                            AstroMainFragment.pageIndex = i;
                            if(i == 0 && TodayHoroscopeFragment.instance != null)
                                TodayHoroscopeFragment.updateScrollButton();
                            else if(i == 1 && HoroscopeFragment.instance != null)
                                HoroscopeFragment.updateScrollHint();
                            else if(i == 2 && LoveCompatibilityFragment.instance != null)
                                LoveCompatibilityFragment.updateScrollButton();
                        } catch(Exception error) {
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
            }

            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

            if(tabLayout != null) {

                // setupWithViewPager creates one tab per adapter page, titled by getPageTitle. The
                // loop then swaps each tab for the custom view.
                tabLayout.setupWithViewPager(viewPager);
                for (int tabNumber = 0; tabNumber < tabLayout.getTabCount(); tabNumber++) {
                    TabLayout.Tab oTab = tabLayout.getTabAt(tabNumber);
                    if (oTab != null) oTab.setCustomView(pagerAdapter.createTabView(tabNumber));
                }

                // The runnable is posted so that it runs after the current UI pass, once the tabs
                // exist.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(!AppConfig.isOfflineMode) return;

                            if(tabLayout != null && viewPager != null && tabLayout.getTabAt(AstroMainFragment.savedPageIndex) != null) {
                                // After create or reload, savedPageIndex wins; otherwise the page
                                // last recorded by onPageSelected is restored. For example, reload
                                // sets both indexes to 1, so the second tab opens. Passing false
                                // jumps to the page without the scroll animation.
                                if(AstroMainFragment.pendingPageSelect) {
                                    tabLayout.getTabAt(AstroMainFragment.savedPageIndex).getCustomView().setSelected(true);
                                    tabLayout.getTabAt(AstroMainFragment.savedPageIndex).select();
                                    viewPager.setCurrentItem(AstroMainFragment.savedPageIndex, false);
                                } else {
                                    tabLayout.getTabAt(AstroMainFragment.pageIndex).getCustomView().setSelected(true);
                                    tabLayout.getTabAt(AstroMainFragment.pageIndex).select();
                                    viewPager.setCurrentItem(AstroMainFragment.pageIndex, false);
                                }
                                // The flag is cleared only when a tab was found for
                                // savedPageIndex, so the saved page applies once.
                                AstroMainFragment.pendingPageSelect = false;
                            }
                        } catch(Exception error) {
                        }
                    }
                });
            }
        } catch(Exception error) {
        }

        return rootView;
    }

    /**
     * Capture background.
     */
    public void captureBackground() {
        try {
            if(rootView != null) {
                rootView.setDrawingCacheEnabled(true);
                // createBitmap copies the drawing cache. If the cache is null, the call throws and
                // the catch leaves the placeholder unchanged.
                Bitmap bgBitmap = Bitmap.createBitmap(rootView.getDrawingCache());

                if(bgBitmap != null && !bgBitmap.isRecycled()) {
                    // The snapshot is stored in AppConfig.placeholderDrawable, and the host
                    // activity is asked to apply it. Both profile buttons call this before opening
                    // the signup fragment.
                    AppConfig.placeholderDrawable = new BitmapDrawable(getResources(), bgBitmap);

                    if (AppConfig.placeholderDrawable != null) ((LockScreenActivity) getActivity()).applyBackground();
                }
            }
        } catch(Exception error) {
        }
    }

    @Override
    public void onClick(View v) {

        try {
            switch(v.getId()) {
                case R.id.img_back:
                    try {
                        // View fields may have been nulled by releaseViews, so they are looked up
                        // again from rootView.
                        if(actionBar == null || searchBar == null) {
                            actionBar = (RelativeLayout)rootView.findViewById(R.id.actionbar_all);
                            searchBar = (LinearLayout)rootView.findViewById(R.id.actionbar_search);
                        }

                        // Back first closes an open search. Otherwise it pops the back stack, but
                        // only when more than one entry exists, so the base entry is kept.
                        if(searchBar.isShown())
                            hideSearch();
                        else {
                            FragmentManager fm = getLockActivity().getSupportFragmentManager();

                            if(fm.getBackStackEntryCount() > 1) {
                                getLockActivity().getSupportFragmentManager().popBackStack();
                                // popBackStack is asynchronous, so the count read here still
                                // includes the entry being popped. For example, with 4 entries,
                                // the entry at index 2 becomes the top. If that entry is named
                                // LOCK_HOROSCOPE, or the signup flag is set, a second pop removes
                                // it too.
                                if(fm.getBackStackEntryCount() > 2) {
                                    String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName();
                                    if((tag != null && tag.equals("LOCK_HOROSCOPE")) || HoroscopeSignupFragment.dirtyFlag)
                                        getLockActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
                        // The signup flag is reset on every back click that gets this far, whether
                        // or not a second pop happened.
                        HoroscopeSignupFragment.dirtyFlag = false;
                    } catch (IllegalStateException ise) {
                    }
                    break;
                case R.id.locale:
                    if(actionBar == null || searchBar == null) {
                        actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                        searchBar = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                    }
                    if(searchText == null)
                        searchText = (AutoCompleteTextView) rootView.findViewById(R.id.search_text);
                    // The key listener is cleared again so the field stays select-only.
                    searchText.setKeyListener(null);

                    // The drop-down lists every profile in ZodiacFeedTask.signList. A threshold of
                    // 1 together with showDropDown below opens it without any typing.
                    ProfileListAdapter adapter = new ProfileListAdapter(getContext(), getSelfFragment(), R.layout.auto_complete_userprofile, ZodiacFeedTask.signList, true);
                    searchText.setHint(AppConfig.appContext.getString(R.string.selectuser));
                    searchText.setThreshold(1);
                    searchText.setAdapter(adapter);
                    searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Search is closed first. The chosen profile's sign id then
                                // becomes currentIndex, and a full load fetches that sign's data
                                // before the header text is updated.
                                hideSearch();
                                HoroscopeData hd = adapter.getProfile(position);
                                if (hd != null) {
                                    AstroMainFragment.currentIndex = hd.getSignId();
                                    AstroMainFragment.loadData(true);
                                    localeText.setText(ZodiacFeedTask.selectedSign.getExtra1());
                                }
                                // Dismissing the list and refreshing the tabs are posted so they
                                // run after the item click has been handled.
                                searchText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchText.dismissDropDown();
                                        TodayHoroscopeFragment.refresh();
                                        HoroscopeFragment.refreshAll();
                                        LoveCompatibilityFragment.refreshYourSign();
                                    }
                                });
                            } catch(Exception error) {
                            }
                        }
                    });
                    searchText.requestFocus();
                    // The action bar is swapped for the search bar; hideSearch swaps them back.
                    actionBar.setVisibility(View.GONE);
                    searchBar.setVisibility(View.VISIBLE);
                    searchText.showDropDown();
                    break;
                case R.id.img_gototop:
                    if(viewPager != null) {
                        // The visible page is read from the pager instead of the stored pageIndex,
                        // which onPageSelected updates only in offline mode.
                        AstroMainFragment.pageIndex = viewPager.getCurrentItem();
                        if(AstroMainFragment.pageIndex == 0 && TodayHoroscopeFragment.instance != null)
                            TodayHoroscopeFragment.scrollToTop();
                        else if(AstroMainFragment.pageIndex == 1 && HoroscopeFragment.instance != null)
                            HoroscopeFragment.scrollToTop();
                        else if(AstroMainFragment.pageIndex == 2 && LoveCompatibilityFragment.instance != null)
                            LoveCompatibilityFragment.scrollToTop();
                    }
                    break;
                case R.id.img_addprofile:
                    try {
                        captureBackground();

                        // Opens the signup fragment only if none is registered under the tag Astro
                        // Login, so repeated taps do not stack copies.
                        if(!(getLockActivity().getSupportFragmentManager().findFragmentByTag("Astro Login") instanceof HoroscopeSignupFragment)) {
                            Fragment astroFragment = HoroscopeSignupFragment.newInstance(getLockActivity(), true);

                            if(!astroFragment.isAdded()) {
                                FragmentManager fragmentManager = getLockActivity().getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                FragmentTransitionAnimator animator = new FragmentTransitionAnimator(getLockActivity(), fragmentTransaction,
                                        getSelfFragment(), astroFragment, R.id.myfragment);
                                // Replaces this fragment in the R.id.myfragment container and
                                // commits with a back-stack entry named Astro Login, the same tag
                                // checked above.
                                animator.replaceFragment(5, "Astro Login");
                                animator.commitWithBackStack("Astro Login");
                            }
                        }
                    } catch(IllegalStateException ise) {
                    }
                    break;
                case R.id.img_editprofile:
                    try {
                        captureBackground();

                        if(!(getLockActivity().getSupportFragmentManager().findFragmentByTag("Astro Login") instanceof HoroscopeSignupFragment)) {
                            Fragment astroFragment = HoroscopeSignupFragment.newInstance(getLockActivity(), true);
                            if(!astroFragment.isAdded()) {
                                FragmentManager fragmentManager = getLockActivity().getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                FragmentTransitionAnimator animator = new FragmentTransitionAnimator(getLockActivity(), fragmentTransaction,
                                        getSelfFragment(), astroFragment, R.id.myfragment);
                                animator.replaceFragment(5, "Astro Login");
                                animator.commitWithBackStack("Astro Login");
                                ((HoroscopeSignupFragment) astroFragment).loadProfile();
                            }
                        }
                    } catch(IllegalStateException ise) {
                    }
                    break;
                case R.id.img_close:
                    if(searchText == null)
                        searchText = (AutoCompleteTextView)rootView.findViewById(R.id.search_text);
                    // The close button resets the field to select-only and restores the normal
                    // action bar.
                    searchText.setKeyListener(null);
                    hideSearch();
                    break;
                case R.id.search_text:
                    // Posted so the drop-down opens after the click is handled, and only if it is
                    // not already showing.
                    searchText.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!searchText.isPopupShowing())
                                searchText.showDropDown();
                        }
                    });
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Show drop down delayed.
     */
    public void showDropDownDelayed() {

        try {
            // Opens the drop-down after 100 ms. If searchText has been released, the catch
            // swallows the error.
            searchText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchText.showDropDown();
                }
            }, 100L);
        } catch(Exception error) {
        }
    }

    private void hideSearch() {

        try {

            // View fields may have been nulled by releaseViews, so they are looked up again before
            // use.
            if(actionBar == null || searchBar == null) {
                actionBar = (RelativeLayout)rootView.findViewById(R.id.actionbar_all);
                searchBar = (LinearLayout)rootView.findViewById(R.id.actionbar_search);
            }
            if(searchText != null)
                searchText.setText("");
            actionBar.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            // The keyboard is hidden using the focused view's window token. When nothing has
            // focus, a new unattached View stands in. The window is also told to keep the soft
            // input hidden.
            InputMethodManager imm = (InputMethodManager) getLockActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = getActivity().getCurrentFocus();
            view = view != null ? view : new View(getLockActivity());
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getLockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch(Exception error) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.INFO, "astrology", "main-on_resume");

        resumed = true;

        // Each resume sets notificationsEnabled to false, and this class never sets it back.
        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();
        // Disables swipe-back on the host activity each time this fragment resumes.
        getLockActivity().disableSwipeBack();
        AnalyticsLogger.getInstance().configureWindow(getLockActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Crashlytics.log(Log.INFO, "astrology", "main-on_pause");

    }

    /**
     * The body is empty and super is not called, so nothing is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Crashlytics.log(Log.INFO, "astrology", "main-on_stop");

            // Leaving the screen closes any open search and the keyboard.
            hideSearch();
            AnalyticsLogger.getInstance().collectMemory();
        } catch(Exception error) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log(Log.INFO, "astrology", "main-on_destroy");

        resumed = false;

        releaseViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Crashlytics.log(Log.INFO, "astrology", "main-on_detach");

        // Clearing instance makes reload stop updating this fragment's header text.
        instance = null;
    }

    private void releaseViews() {

        try {

            AnalyticsLogger.getInstance().releaseViews(this.rootView);
            this.actionBar = null;
            this.searchBar = null;
            this.localeText = null;
            this.searchText = null;
            this.tabLayout = null;
            this.pagerAdapter = null;
            this.viewPager = null;
            this.tabTitles = null;
            // Clearing the tabs' static instances makes the next onCreateView create fresh tab
            // fragments instead of reusing these.
            TodayHoroscopeFragment.instance = null;
            HoroscopeFragment.instance = null;
            LoveCompatibilityFragment.instance = null;

            // The weak references are cleared and dropped. getSelfFragment and getLockActivity
            // rebuild them on next use, the latter from getActivity().
            if(this.fragmentRef != null)
                this.fragmentRef.clear();
            this.fragmentRef = null;

            if(this.activityRef != null)
                this.activityRef.clear();
            this.activityRef = null;
        } catch(Exception error) {
        }
    }

    /**
     * Serves a fixed list of fragments in the order added. The titles list runs in parallel, so
     * index i gives both a page and its title.
     */
    private class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            // Loads the titles if the outer field is still null, because createTabView reads
            // tabTitles.
            if(tabTitles == null)
                tabTitles = getResources().getStringArray(R.array.tabText);
        }

        public View createTabView(int tabNumber) {
            // The tab view is inflated without a parent and shows its title in the bold font.
            // tabNumber must be a valid index into tabTitles.
            View view = LayoutInflater.from(getLockActivity()).inflate(R.layout.custom_tab, null);
            TextView tabText = (TextView) view.findViewById(R.id.tabText);
            tabText.setText(tabTitles[tabNumber]);

            AnalyticsLogger.getInstance().applyRobotoBoldFont(tabText);

            ImageView tabIcon = (ImageView) view.findViewById(android.R.id.icon);
            return view;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment already built for that position. Positions outside the list
            // throw.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
