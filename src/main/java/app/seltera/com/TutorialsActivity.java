/*
 * Shows a full-screen, auto-scrolling five-page tutorial and then leads the user to
 * LockScreenActivity. onCreate fills in the screen size if it is missing, starts a poster download
 * and sizes the pager from the screen height. When the intent carries EXTRAS_ENDLESS_MODE, it also
 * shows a disabled endless progress button driven by ProgressSimulator while a first campaign
 * batch loads. ProgressSimulator calls back onFinished, which logs completion, enables the button
 * and shows the done image; the bottom layout, the action button and the done image all open the
 * lock screen. The static currentActivity is shared with the pager adapter, which builds each page
 * from it, and onDestroy clears it along with the views and listeners.
 */
package app.seltera.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tasks.CampaignLoader;
import app.tasks.PosterDownloader;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.settings.AppSettings;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.AutoScrollViewPager;
import app.utils.ProgressSimulator;

import com.crashlytics.android.Crashlytics;
import com.dd.processbutton.iml.ActionProcessButton;

import java.lang.ref.WeakReference;

public class TutorialsActivity extends BaseActivity implements ProgressSimulator.FinishCallback {

    /**
     * Read by the pager adapter whenever it builds a page; set in onCreate and set back to null in
     * onDestroy.
     */
    public static Activity currentActivity = null;
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(this);
    /**
     * Indexed by the selected page, so it must hold as many entries as the adapter's pageCount,
     * five.
     */
    private int[] rewardImages = {R.drawable.reward_1, R.drawable.reward_2, R.drawable.reward_3, R.drawable.reward_4, R.drawable.reward_5};
    private AutoScrollViewPager viewPager;
    /**
     * Set in onCreate before the adapter is attached, because instantiateItem uses it as the
     * height of each page wrapper.
     */
    private int pagerHeight;
    private ImageView pageIndicator, doneButton;
    private LinearLayout bottomLayout;
    private ActionProcessButton actionButton;

    /**
     * Returns the activity held by activityRef, first rebuilding the reference if onDestroy has
     * set it to null.
     */
    private Activity resolveActivity() {
        if (activityRef == null) {
            activityRef = new WeakReference<>(this);
        }

        if (activityRef != null) {
            return activityRef.get();
        } else {
            return this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tuts);

        currentActivity = resolveActivity();
        AppConfig.appContext = getApplicationContext();

        if (AppConfig.preferences == null) {
            AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // screenHeight and screenWidth hold the display height and width in pixels. They are filled
        // here only while either one is still zero, and the pager sizing below reads them.
        if (AppConfig.screenWidth == 0 || AppConfig.screenHeight == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            AppConfig.screenWidth = metrics.widthPixels;
            AppConfig.screenHeight = metrics.heightPixels;

            // Persists the measured size so that SelteraApplication can restore it in a later
            // process instead of leaving it at zero.
            AnalyticsLogger.getInstance().saveScreenSize();
        }

        // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
        // default serial executor.
        new PosterDownloader(null, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        pageIndicator = (ImageView) findViewById(R.id.page_indicator);
        // The pager opens on page 0, so the indicator starts with the first reward image.
        pageIndicator.setImageResource(rewardImages[0]);

        doneButton = (ImageView) findViewById(R.id.img_done);

        // The pager takes 56% of the screen height stored in screenHeight, e.g. 1920 px gives 1075 px.
        // The page wrapper in instantiateItem reuses this height.
        pagerHeight = (AppConfig.screenHeight * 56) / 100;
        viewPager = (AutoScrollViewPager) findViewById(R.id.view_pager);
        TutorialsPagerAdapter adapter = new TutorialsPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.startAutoScroll(5000);

        viewPager.setInterval(10000);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Copies the existing layout params so the layout rules from XML are kept, then overrides
        // the width with the full screen width and the height with pagerHeight.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewPager.getLayoutParams());
        layoutParams.width = AppConfig.screenWidth;
        layoutParams.height = pagerHeight;
        viewPager.setLayoutParams(layoutParams);

        TextView textView = (TextView) findViewById(R.id.footer_text);
        String footerStr = getString(R.string.tuts_footer);
        SpannableString ss1 = new SpannableString(footerStr);
        // The footer string must contain "While we", because indexOf would return -1 and setSpan
        // rejects a negative end; everything before that phrase becomes larger and bold.
        ss1.setSpan(new RelativeSizeSpan(1.4f), 0, footerStr.indexOf("While we"), 0);
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, footerStr.indexOf("While we"), 0);

        AnalyticsLogger.getInstance().applyFont(textView, "MyriadPro-Regular.otf");
        textView.setText(ss1);

        actionButton = (ActionProcessButton) findViewById(R.id.btnSignIn);

        Bundle extrasBundle = getIntent().getExtras();
        // A missing extras bundle or a false flag takes the else branch, which hides both the
        // bottom bar and the button.
        if (extrasBundle != null && extrasBundle.getBoolean("EXTRAS_ENDLESS_MODE")) {
            boolean isFastNetwork = AnalyticsLogger.getInstance().isFastNetwork();
            // Passes this activity as the FinishCallback, so onFinished runs when the simulated
            // progress completes.
            ProgressSimulator progSim = new ProgressSimulator(this, isFastNetwork);

            bottomLayout.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setMode(ActionProcessButton.Mode.ENDLESS);
            actionButton.setTextColor(Color.BLACK);
            progSim.startFakeProgress(actionButton);
            // The first campaign batch, whose refresh the progress waits for.
            new CampaignLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
            // Stays disabled until onFinished enables it.
            actionButton.setEnabled(false);
            AnalyticsLogger.getInstance().applySemiboldFont(actionButton);
        } else {
            bottomLayout.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }

        // The bottom bar, the action button and the done image all share one action.
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLockScreen();
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLockScreen();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLockScreen();
            }
        });

        //tracker screen
        AnalyticsLogger.getInstance().logPageView(currentActivity, false);
    }

    /**
     * Repeats the endless-mode setup from onCreate but starts no CampaignLoader, so only the fake
     * progress restarts. Nothing happens when the views are not yet found or onDestroy has already
     * cleared them, and any exception is swallowed.
     */
    public void refreshEndlessMode() {
        try {
            if (bottomLayout != null && actionButton != null) {
                Bundle extrasBundle = getIntent().getExtras();
                if (extrasBundle != null && extrasBundle.getBoolean("EXTRAS_ENDLESS_MODE")) {
                    boolean isFastNetwork = AnalyticsLogger.getInstance().isFastNetwork();
                    ProgressSimulator progSim = new ProgressSimulator(this, isFastNetwork);

                    bottomLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setMode(ActionProcessButton.Mode.ENDLESS);
                    actionButton.setTextColor(Color.BLACK);
                    progSim.startFakeProgress(actionButton);
                    actionButton.setEnabled(false);
                    AnalyticsLogger.getInstance().applySemiboldFont(actionButton);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Keeps the indicator image in step with the visible page; pageIndex runs from 0 to 4,
     * matching the five rewardImages entries.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pageIndex) {
            pageIndicator.setImageResource(rewardImages[pageIndex]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    private class TutorialsPagerAdapter extends PagerAdapter {

        /**
         * Must not exceed the length of tutorialImages or rewardImages, since both arrays are
         * indexed by page position.
         */
        int pageCount = 5;

        private int[] tutorialImages = {R.drawable.tut1, R.drawable.tut2, R.drawable.tut3, R.drawable.tut4, R.drawable.tut5};

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its wrapper LinearLayout itself, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            // After onDestroy has cleared currentActivity, no view is built or added and null is
            // returned.
            if (currentActivity == null) {
                return null;
            } else {
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER_HORIZONTAL;

                TextView textView = new TextView(currentActivity);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(18);
                textView.setPadding(16, 24, 16, 36);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(textParams);
                AnalyticsLogger.getInstance().applyFont(textView, "MyriadPro-Regular.otf");

                // Each header enlarges its text up to a fixed phrase, for example "on your" on
                // page 0, so each header string must contain its phrase or setSpan receives an end
                // of -1.
                if (position == 0) {
                    String str = getString(R.string.tuts_1_header);
                    SpannableString ss1 = new SpannableString(str);
                    ss1.setSpan(new RelativeSizeSpan(1.4f), 0, str.indexOf("on your"), 0);
                    textView.setText(ss1);
                } else if (position == 1) {
                    String str = getString(R.string.tuts_2_header);
                    SpannableString ss1 = new SpannableString(str);
                    ss1.setSpan(new RelativeSizeSpan(1.4f), 0, str.indexOf("to redeem"), 0);
                    textView.setText(ss1);
                } else if (position == 2) {
                    String str = getString(R.string.tuts_3_header);
                    SpannableString ss1 = new SpannableString(str);
                    ss1.setSpan(new RelativeSizeSpan(1.4f), 0, str.indexOf("to open"), 0);
                    textView.setText(ss1);
                } else if (position == 3) {
                    String str = getString(R.string.tuts_4_header);
                    SpannableString ss1 = new SpannableString(str);
                    ss1.setSpan(new RelativeSizeSpan(1.4f), 0, str.indexOf("to interact"), 0);
                    textView.setText(ss1);
                } else if (position == 4) {
                    String str = getString(R.string.tuts_5_header);
                    SpannableString ss1 = new SpannableString(str);
                    ss1.setSpan(new RelativeSizeSpan(1.4f), 0, str.indexOf("to go"), 0);
                    textView.setText(ss1);
                }

                ImageView tutImage = new ImageView(currentActivity);
                tutImage.setImageResource(tutorialImages[position]);

                // The image takes 32% of the screen height; for example, 1920 px gives (1920 * 32)
                // / 100 = 614 px.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (AppConfig.screenHeight * 32) / 100);
                imageParams.gravity = Gravity.CENTER_HORIZONTAL;
                tutImage.setPadding(8, 36, 8, 0);
                tutImage.setLayoutParams(imageParams);

                LinearLayout layutWrap = new LinearLayout(currentActivity);
                layutWrap.setOrientation(LinearLayout.VERTICAL);
                // The wrapper is as tall as the pager, so each page fills the pager's full height.
                layutWrap.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, pagerHeight));
                layutWrap.setOrientation(LinearLayout.VERTICAL);
                layutWrap.setBackgroundColor(getResources().getColor(android.R.color.white));
                layutWrap.addView(textView);
                layutWrap.addView(tutImage);
                container.addView(layutWrap);

                return layutWrap;
            }
        }

        @Override
        public void destroyItem(android.view.ViewGroup container, int position, Object object) {
            // The object is the wrapper LinearLayout that instantiateItem returned for this
            // position.
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Passes isFromlock = 1 to the lock screen. FLAG_ACTIVITY_CLEAR_TOP removes any activities
     * above an existing LockScreenActivity in the task, and finish closes the tutorial so that
     * Back does not return to it. Any failure is only printed.
     */
    private void openLockScreen() {
        try {
            Intent intent = new Intent(getApplicationContext(), LockScreenActivity.class);
            intent.putExtra("isFromlock", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the tutorial, and the key event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by ProgressSimulator when the fake progress completes. It turns the button into the
     * jump-to-lock action and reveals the done image. Any exception, such as views already nulled
     * by onDestroy, is swallowed.
     */
    @Override
    public void onFinished() {
        try {
            if (activityRef != null) {
                //log tutorial completed
                try {
                    AnalyticsLogger.getInstance().logLevelAchieved(getString(R.string.log_tutorial_completed));
                } catch (Exception e) {
                    //lets not allow this to crash the app
                }
            }
            actionButton.setTextColor(Color.WHITE);
            actionButton.setText(getString(R.string.jump_lock));
            //allow finish
            actionButton.setEnabled(true);
            actionButton.setClickable(true);
            doneButton.setVisibility(View.VISIBLE);
        } catch (Exception f) {
            //do nothing
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.INFO, "tutorials", "on_resume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log(Log.INFO, "tutorials", "on_start");
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log(Log.INFO, "tutorials", "on_stop");

        // Reports the language and saves the settings only while AppSettings.isSaved is false.
        if (!AppSettings.isSaved) {
            //set the language for reporting
            AnalyticsLogger.getInstance().submitStatus("Language", "1");
            AppSettings.getInstance(AppConfig.appContext).save();
        }
        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Crashlytics.log(Log.INFO, "tutorials", "on_destroy");

        // Clears the listeners, detaches the adapter and stops auto-scrolling before the views are
        // released. The finally block nulls the fields and clears currentActivity even if a step
        // throws, so a late instantiateItem returns null instead of building views for this
        // activity.
        try {
            if (bottomLayout != null) {
                bottomLayout.setOnClickListener(null);
            }
            if (actionButton != null) {
                actionButton.setOnClickListener(null);
            }

            if (doneButton != null) {
                doneButton.setOnClickListener(null);
            }

            if (viewPager != null) {
                viewPager.setAdapter(null);
                //also stops auto swipe
                viewPager.stopAutoScroll();
            }
            //save settings changes in prefs
            AppSettings.getInstance(getApplicationContext()).save();

            AnalyticsLogger.getInstance().releaseViews(findViewById(R.id.rl_parent));
            // viewPager is still set at this point; it is only nulled in the finally block below.
            AnalyticsLogger.getInstance().releaseViews(viewPager);
            AnalyticsLogger.getInstance().collectMemory();
        } catch (Exception e) {
            //do nothing
        } finally {
            rewardImages = null;
            pageChangeListener = null;
            viewPager = null;
            bottomLayout = null;
            actionButton = null;
            doneButton = null;

            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            currentActivity = null;
        }
    }
}
