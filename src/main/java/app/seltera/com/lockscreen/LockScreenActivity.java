package app.seltera.com.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import app.receiver.UnlockReceiver;
import app.seltera.category.ContentCache;
import app.seltera.com.BaseActivity;
import app.seltera.com.R;
import app.seltera.apps.AppsFragment;
import app.seltera.horoscope.AstroMainFragment;
import app.seltera.horoscope.HoroscopeAdapter;
import app.seltera.horoscope.HoroscopeSignupFragment;
import app.seltera.horoscope.ZodiacFeedTask;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.seltera.settings.RateAppDialog;
import app.seltera.settings.SettingsActivity;
import app.seltera.state.CricScoreFetchTask;
import app.seltera.state.CricketScore;
import app.seltera.state.ScoreCache;
import app.seltera.weather.WeatherFragment;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.theartofdev.edmodo.cropper.CropImage;

/**
 * The app's main screen, shown over the keyguard. Container myfragment holds the lock fragment
 * (clock and the five categories) at the bottom of the back stack and a DetailsFragment per opened
 * category above it. Opened from the app (isFromlock=1) it runs in offline mode, and the screen
 * receiver then leaves it in place; opened by the receiver (lock=1) it is the lock screen.
 */
public class LockScreenActivity extends BaseActivity {

    /**
     * The running instance; the screen receiver asks it whether it still runs in its task.
     */
    public static LockScreenActivity instance = null;
    /**
     * Set while the back stack is cleared, so DetailsFragment views recreated by the pops stay bare.
     */
    public static boolean clearingBackStack = false;

    /**
     * Permission results and activity results arrive in separate callbacks. Code 1 therefore means
     * the feedback image in onActivityResult, but the profile-photo storage grant in
     * onRequestPermissionsResult.
     */
    private static final int locationRequestCode = 3;
    private static final int invitationRequestCode = 2;
    private static final int feedbackImageRequestCode = 1;
    private static final int locationSettingsRequestCode = 121;

    private boolean destroyed = false;
    private boolean swipeBackEnabled = true;
    private boolean refreshWeatherOnGrant = false;
    private GestureDetector swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any fragment is created, so fragments and the screen receiver can reach this
        // screen during creation.
        instance = this;
        AppConfig.appContext = getApplicationContext();
        setContentView(R.layout.activity_lockscreen);
        AnalyticsLogger.getInstance().configureWindow(this);
        applyThemeBackground();

        // A fling upwards over a quarter of the screen unlocks, while swipe back is enabled; a fling
        // left as far opens the rewards ("Swipe left to redeem your uCoins", the tutorial says).
        swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Screen y grows downward, so a positive e1 - e2 is an upward fling. On a window
                // 1920 px tall, the fling must cover more than 480 px; the division is integer.
                if (e1 != null && e2 != null && e1.getY() - e2.getY() > getWindow().getDecorView().getHeight() / 4) {
                    finish();
                    return true;
                }
                // This is tested only after the upward check, so a diagonal fling that passes both
                // unlocks. On a window 1080 px wide, a leftward fling must cover more than 270 px.
                if (e1 != null && e2 != null && e1.getX() - e2.getX() > getWindow().getDecorView().getWidth() / 4) {
                    startActivity(new Intent(LockScreenActivity.this, RedeemCoinsActivity.class));
                    return true;
                }
                return false;
            }
        });

        // On recreation the fragment manager restores the back stack itself, so adding the lock
        // fragment again would stack a second one.
        if (savedInstanceState == null) {
            showLockFragment(true, null, false);
        }
        // Extras are read after the lock fragment is in place, so a dl_channelid category opens
        // above it.
        readExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest launch.
        setIntent(intent);
        // A lock screen raised again by the screen turning off starts from the lock fragment.
        if (intent.getBooleanExtra("powerOff", false)) {
            showLockFragment(true, null, false);
        }
        readExtras(intent);
    }

    /**
     * isFromlock=1 (app, tutorial, notification) turns offline mode on, lock=1 (screen receiver)
     * turns it off; appLaunch counts a session for the rate dialog; dl_channelid opens the
     * category holding that channel.
     */
    private void readExtras(Intent intent) {
        try {
            // isFromlock wins when both extras are present. With neither, offline mode keeps its
            // previous value.
            if (intent.getIntExtra("isFromlock", 0) == 1) {
                AppConfig.isOfflineMode = true;
            } else if (intent.getIntExtra("lock", 0) == 1) {
                AppConfig.isOfflineMode = false;
            }
            if (intent.getBooleanExtra("appLaunch", false)) {
                // Adds one session. For example, a stored 4 becomes 5, and a missing value becomes
                // 1.
                AnalyticsLogger.getInstance().saveInt("rate_counter", AnalyticsLogger.getInstance().getInt("rate_counter", 0) + 1);
            }
            // A missing extra (-1) or any non-positive id gives -1, so nothing opens.
            int category = getChannelCategory(intent.getIntExtra("dl_channelid", -1));
            if (category >= 0) {
                showCategory(category);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The category (0 to 4) whose channel list holds channelId, or -1.
     */
    private int getChannelCategory(int channelId) {
        if (channelId <= 0) return -1;
        // The channel map is loaded only when it is null or empty.
        if (ContentCache.subCategoriesByCategory == null || ContentCache.subCategoriesByCategory.size() <= 0)
            AnalyticsLogger.getInstance().loadChannels();
        SparseArray<ArrayList<Integer>> channels = ContentCache.subCategoriesByCategory;
        for (int i = 0; channels != null && i < channels.size(); i++) {
            // The first category whose list holds the channel is returned.
            if (channels.valueAt(i) != null && channels.valueAt(i).contains(channelId))
                return channels.keyAt(i);
        }
        return -1;
    }

    /**
     * Opens one category (0 themes, 1 photos, 2 music, 3 videos, 4 news) over the lock fragment.
     */
    public void showCategory(int category) {
        try {
            // commitAllowingStateLoss lets this run after the state is saved, for example from
            // onNewIntent while paused. The transaction may then be lost if the activity is
            // recreated.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.myfragment, DetailsFragment.newInstance(category))
                    .addToBackStack("Fragment_Details")
                    .commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the lock fragment, or the given fragment, in myfragment. clearBackStack drops every
     * screen above it first; resetBackground replaces the last snapshot with the applied theme.
     */
    public void showLockFragment(boolean clearBackStack, Object fragment, boolean resetBackground) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (clearBackStack && fm.getBackStackEntryCount() > 0) {
                // The flag covers only the synchronous pop. finally clears it even if the pop
                // throws, so later DetailsFragment views are built normally.
                clearingBackStack = true;
                try {
                    // A null name with INCLUSIVE pops every entry, including the bottom lock
                    // fragment.
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } finally {
                    clearingBackStack = false;
                }
            }
            if (resetBackground) {
                // The snapshot is dropped first so the theme background shows instead of the last
                // screen.
                AppConfig.placeholderDrawable = null;
                applyThemeBackground();
            }
            // Anything that is not a support Fragment, null included, is replaced by a new
            // LockFragment. Every call adds an entry, so the lock fragment itself is the bottom
            // entry.
            fm.beginTransaction()
                    .replace(R.id.myfragment, fragment instanceof Fragment ? (Fragment) fragment : new LockFragment())
                    .addToBackStack("Fragment_Lock")
                    .commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    private void applyThemeBackground() {
        try {
            Drawable background = AnalyticsLogger.getInstance().getThemeBackground();
            // A null background leaves the current window background in place.
            if (background != null) getWindow().setBackgroundDrawable(background);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the snapshot a screen left in AppConfig.placeholderDrawable behind the next one.
     */
    public void applyBackground() {
        if (AppConfig.placeholderDrawable != null)
            getWindow().setBackgroundDrawable(AppConfig.placeholderDrawable);
    }

    /**
     * Screens above the lock fragment call this on resume, so a fling no longer unlocks.
     */
    public void disableSwipeBack() {
        swipeBackEnabled = false;
    }

    /**
     * Called after a content card is bound. No indexing service is served in this build, so no
     * indexing action is open to end.
     */
    public void endAppIndexing() {
    }

    public boolean isRunningInTask() {
        // False once finishing has begun or onDestroy has run.
        return !destroyed && !isFinishing();
    }

    /**
     * Asks for storage; code 1 (profile photo) opens the image picker once granted, code 2 (themes)
     * lets the gallery load when it resumes.
     */
    public void requestStoragePermission(int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Asks for fine and coarse location. refresh (the weather refresh button) reloads the device
     * location weather once granted; otherwise the weather reloads when it resumes.
     */
    public void requestLocationPermission(boolean refresh) {
        // Kept in a field because the result callback receives only the request code.
        refreshWeatherOnGrant = refresh;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which for location is fine location. A denial, or a
        // cancelled dialog with empty results, does nothing.
        if (grantResults == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            if (requestCode == locationRequestCode) {
                if (refreshWeatherOnGrant) WeatherFragment.refresh();
                else WeatherFragment.needsRefresh = true;
            } else if (requestCode == 1) {
                CropImage.startPickImageActivity(this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 2: app invitations sent; 1: the image picked for the feedback dialog; the image picker: the
     * profile photo (the horoscope profile when HoroscopeAdapter started it, else the sign-up
     * form); 121: location turned on for the weather.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return;
        try {
            if (requestCode == invitationRequestCode) {
                AnalyticsLogger.getInstance().submitStatus("App Invite", "1");
            } else if (requestCode == locationSettingsRequestCode) {
                WeatherFragment.refresh();
            } else if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                if (requestCode == feedbackImageRequestCode) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The image is compressed as JPEG at quality 80 and encoded as Base64 without
                    // line breaks, so the result is a single line.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    SettingsActivity.encodedImage = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                    if (RateAppDialog.attachmentText != null)
                        RateAppDialog.attachmentText.setText(uri.getLastPathSegment());
                } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                    // A sign-up form that was never initialized means the picker was started from
                    // the horoscope profile.
                    if (!HoroscopeSignupFragment.initialized)
                        HoroscopeAdapter.saveProfileIcon(bitmap, uri);
                    else
                        HoroscopeSignupFragment.setProfileImage(bitmap, uri);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes. The event is still dispatched normally, so child views
        // receive every touch.
        if (swipeBackEnabled && swipeDetector != null) swipeDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back on a category goes through its header's back arrow, which closes the innermost open
     * layer first. Otherwise it leaves a screen above the lock fragment; on the lock fragment it
     * closes the app in offline mode and does nothing on the lock screen.
     */
    @Override
    public void onBackPressed() {
        try {
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.myfragment);
            // The header's own back arrow decides which layer closes, so nested layers close one
            // at a time.
            if (top instanceof DetailsFragment && top.getView() != null) {
                top.getView().findViewById(R.id.img_back).performClick();
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
            } else if (AppConfig.isOfflineMode) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * In offline mode each resume moves the screen count past the stored one, which tells the
     * screen receiver this screen is still in use.
     */
    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // screenCount is static and outlives this instance. onDestroy stores it as
        // screen_running_count.
        if (AppConfig.isOfflineMode) UnlockReceiver.screenCount++;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Cleared only while it still points here, so a newer instance that is already registered
        // keeps its reference.
        if (instance == this) instance = null;
        AnalyticsLogger.getInstance().saveInt("screen_running_count", UnlockReceiver.screenCount);
        super.onDestroy();
    }

    /**
     * The lock screen itself: clock, date and one tile per category in lock_categories, in
     * category order, and the live cricket card. Flinging up unlocks.
     */
    public static class LockFragment extends Fragment implements LockScreenRefresher {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_lock, container, false);
            ViewGroup tiles = (ViewGroup) rootView.findViewById(R.id.lock_categories);
            // Child i opens category i, so the tiles in lock_categories must stay in category
            // order 0 to 4.
            for (int i = 0; i < tiles.getChildCount(); i++) {
                final int category = i;
                tiles.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof LockScreenActivity)
                            ((LockScreenActivity) getActivity()).showCategory(category);
                    }
                });
            }
            rootView.findViewById(R.id.lock_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                }
            });
            // Horoscope: the hub on the first saved profile, or the birth-profile form when there is none.
            rootView.findViewById(R.id.lock_horoscope).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LockScreenActivity activity = (LockScreenActivity) getActivity();
                    AnalyticsLogger.getInstance().loadUsers(0);
                    // clearBackStack is false, so the horoscope screen opens above the lock
                    // fragment and back returns to it. loadUsers runs first because this choice
                    // reads signList.
                    activity.showLockFragment(false, ZodiacFeedTask.signList.isEmpty() ? HoroscopeSignupFragment.newInstance(activity, false)
                            : AstroMainFragment.create(activity, ZodiacFeedTask.signList.get(0).getId(), 0), false);
                }
            });
            rootView.findViewById(R.id.lock_weather).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LockScreenActivity activity = (LockScreenActivity) getActivity();
                    activity.showLockFragment(false, WeatherFragment.create(activity), false);
                }
            });
            rootView.findViewById(R.id.lock_apps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LockScreenActivity) getActivity()).showLockFragment(false, AppsFragment.newInstance(), false);
                }
            });
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Returning to the lock fragment turns fling-to-unlock back on after screens above
            // turned it off.
            if (getActivity() instanceof LockScreenActivity)
                ((LockScreenActivity) getActivity()).swipeBackEnabled = true;
            updateTemperature();
            // Runs on the thread pool so it does not wait behind other AsyncTasks, which otherwise
            // run one at a time.
            new CricScoreFetchTask(this, true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /** Shows the live matches CricScoreFetchTask stored; a tap opens the scorecard. */
        @Override
        public void refresh() {
            TextView card = getView() == null ? null : (TextView) getView().findViewById(R.id.cricket_card);
            // With no view or no live match, the card is left as it was.
            if (card == null || ScoreCache.panels.isEmpty()) return;
            // Only the first stored match is shown.
            final CricketScore score = ScoreCache.panels.get(0);
            card.setText(score.getScoreText());
            card.setVisibility(View.VISIBLE);
            // The listener opens the link of the match shown when the card was bound, even if the
            // cache changes later.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.getInstance().openCustomTab(getActivity(), getResources().getColor(R.color.color_rewards), score.getClickUrl(), null);
                }
            });
        }

        /** Shows the temperature and place WeatherManager stored on the Weather tile, in the weather screen's unit. */
        @Override
        public void updateTemperature() {
            TextView tile = getView() == null ? null : (TextView) getView().findViewById(R.id.lock_weather);
            AnalyticsLogger logger = AnalyticsLogger.getInstance();
            // The weather screen's unit picks the key: "℉" reads temp_f and anything else reads
            // temp_c. With no stored value the tile is left unchanged.
            String temp = logger.getString(logger.getString("temp_unit", "℃").equals("℉") ? "temp_f" : "temp_c", null);
            if (tile != null && temp != null)
                tile.setText(getString(R.string.lock_weather) + "\n" + temp + "\n" + logger.getString("temp_locale", ""));
        }
    }
}
