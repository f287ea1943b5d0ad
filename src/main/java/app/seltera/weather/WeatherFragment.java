/*
 * Shows a weather screen inside LockScreenActivity from the record held in
 * WeatherManager.lastWeather: current conditions, three hourly slots, three daily slots, details
 * and an optional alert. onCreate and onCreateView load the stored record, bind and fill the
 * views, and when online start loadWeather. loadWeather reads device coordinates through
 * LocationTracker and, 300 ms later, runs a LocationTask given this fragment, the location key and
 * any coordinates. The static instance, the static needsRefresh flag, LocationTask's static
 * latitude and longitude, and the "temp_unit" preference are state shared with other classes. Taps
 * go through one onClick that opens pages in a custom tab, switches locations or refreshes.
 */
package app.seltera.weather;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.Html;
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
import android.widget.Toast;

import app.tasks.LocationTask;
import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.LocationTracker;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import materialanimatedswitch.MaterialAnimatedSwitch;

/**
 * Acts as the single click listener for every tappable view it binds, and onClick dispatches on
 * the view id. bindViews looks the views up, updateWeatherViews and updateTemperatures fill them,
 * and onDestroy nulls them, so the fill methods rebind when they find key fields null.
 */
public class WeatherFragment extends Fragment implements View.OnClickListener {



    //Fragment Creation
    public static WeatherFragment instance = null;
    /**
     * Mirrors the "currentLocKey" preference, which reads as 0 when unset; it is re-read in
     * onCreate and at the start of each updateWeatherViews.
     */
    public static int currentLocationKey;
    /**
     * Set from outside to request a reload. The next onResume fetches weather for the device
     * location and then clears it, and onDestroy clears it as well.
     */
    public static boolean needsRefresh = false;
    //View Declarations
    private View rootView;
    /**
     * The action bar and searchBar are shown in turn: the add and locale taps show the search bar
     * and hide the action bar, and hideSearchBar does the reverse.
     */
    private RelativeLayout actionBar;
    private LinearLayout searchBar;
    private LinearLayout alertLayout;
    private LinearLayout currentTempLayout;
    private LinearLayout hourlyLayout;
    private LinearLayout dailyLayout;
    private LinearLayout hour1Layout;
    private LinearLayout hour2Layout;
    private LinearLayout hour3Layout;
    private LinearLayout day1Layout;
    private LinearLayout day2Layout;
    private LinearLayout day3Layout;
    /**
     * Serves two modes, city search with CityAutoCompleteAdapter and a threshold of 3, and
     * saved-location picking with LocationListAdapter and a threshold of 1. Each mode installs its
     * own adapter and item listener before the bar is shown.
     */
    private AutoCompleteTextView searchText;
    /**
     * Used only as a progress indicator, because setRefreshing ties its enabled state to the
     * refreshing flag. It may be null when the layout has no such view, so every use is guarded.
     */
    private SwipeRefreshLayout swipeRefresh;

    //-------------------------------------------------------------------------
    // Weather View Variables
    //-------------------------------------------------------------------------
    private TextView localeText;
    private TextView currentText;
    private TextView currentTimeText;
    private TextView currentTempText;
    private TextView currentTempUnitText;
    private TextView realFeelText;
    private TextView weatherDescText;
    private TextView maxMinTempText;
    private TextView viewMoreText;
    private TextView moreDetailsText;
    private TextView sunRiseText;
    private TextView uvIndexText;
    private TextView windSpeedText;
    private TextView sunSetText;
    private TextView visibilityText;
    private TextView humidityText;
    private TextView viewMoreText2;
    private TextView hourlyTitleText;
    private TextView hour1TimeText;
    private TextView hour1ConditionText;
    private TextView hour1TempText;
    private TextView hour2TimeText;
    private TextView hour2ConditionText;
    private TextView hour2TempText;
    private TextView hour3TimeText;
    private TextView hour3ConditionText;
    private TextView hour3TempText;
    private TextView viewMoreText3;
    private TextView dailyTitleText;
    private TextView day1DateText;
    private TextView day1ConditionText;
    private TextView day1TempText;
    private TextView day2DateText;
    private TextView day2ConditionText;
    private TextView day2TempText;
    private TextView day3DateText;
    private TextView day3ConditionText;
    private TextView day3TempText;
    private TextView viewMoreText4;
    TextView lookingAheadText;
    TextView currentWeatherDetailText;
    private TextView viewMoreText5;
    private TextView updatedOnText;
    private TextView alertSummaryText;
    private ImageView currentWeatherIcon;
    private ImageView day1Icon;
    private ImageView day2Icon;
    private ImageView day3Icon;
    private ImageView hour1Icon;
    private ImageView hour2Icon;
    private ImageView hour3Icon;
    private CardView currentWeatherCard;
    private CardView moreInfoCard;
    //-------------------------------------------------------------------------
    // Weather Variables
    //-------------------------------------------------------------------------
    private final String unknownText = "?";
    /**
     * Positive values are location keys, and any value of 0 or below makes loadWeather locate the
     * device. updateWeatherViews copies the record's key here, and selectLocation compares against
     * it so the location already shown is not reloaded.
     */
    private int locationKey = -1;
    private String localeName;
    /**
     * Cache of the "temp_unit" preference. Only the value "℉" selects Fahrenheit and anything else
     * falls to Celsius; releaseViews nulls it and updateTemperatures re-reads it before use.
     */
    private String tempUnit = "℃";
    /**
     * Scratch values shared by every icon lookup in updateWeatherViews. iconCode becomes the
     * suffix of a "weather_" drawable name and iconResId the id found for it, which is 0 when
     * there is none.
     */
    private int iconCode = 0;
    private int iconResId = 0;
    //-------------------------------------------------------------------------
    // Helper Variables
    //-------------------------------------------------------------------------
    private boolean viewReady = false;
    /**
     * When false, a fetch runs even with no coordinates (both 0) and a non-positive key; when
     * true, such a fetch is skipped. onCreateView, onResume, isSessionExpired, loadLocationWeather
     * and the settings callback set it.
     */
    private boolean hasValidLocation = true;
    /**
     * Holds the record's update time. formatUpdatedTime rewrites it in place to hour and minute
     * only, and the "updated at" line shows that shortened value.
     */
    private String updatedAtRaw = null;
    /**
     * Last local-time string built by formatLocalTime. A failed format leaves the earlier value in
     * place, so it is null only until the first success.
     */
    private String localTimeText = null;
    /**
     * Set by checkSession. When true, this fragment is handed to locationTracker.requestUpdates as
     * the listener; when false, null is passed.
     */
    private boolean isOffLocation = false;
    /**
     * Reset to false at the start of checkSession and set to true when either of its two branches
     * decides isOffLocation.
     */
    private boolean sessionChecked = false;
    /**
     * After updateUrls, currentWeatherUrl has no query string, dailyForecastUrl has its day value
     * replaced by "day=%s", and extendedForecastUrl is derived from one of them.
     * extendedForecastUrl keeps its last value when neither derivation applies.
     */
    private String currentWeatherUrl = null;
    private String dailyForecastUrl = null;
    private String extendedForecastUrl = null;
    /**
     * Replaced by loadWeather for non-positive keys, by loadLocation and by loadLocationWeather.
     * onStop stops and releases it, and onDetach drops the reference.
     */
    private LocationTracker locationTracker;
    /**
     * Weak reference to this fragment, handed out through getSelf to LocationTask, the tracker and
     * the saved-location adapter; releaseViews clears it.
     */
    private WeakReference<WeatherFragment> selfRef = null;
    /**
     * Set by create, or lazily by getLockActivity; releaseViews clears it.
     */
    private WeakReference<LockScreenActivity> activityRef = null;

    //-------------------------------------------------------------------------
    // Weather Constructor
    //-------------------------------------------------------------------------
    public WeatherFragment() {
        // Required empty public constructor
    }

    /**
     * Factory used in place of the empty constructor. It stores the new fragment in the static
     * instance so refresh() can reach it, and keeps a weak reference to the host activity. A
     * fragment rebuilt through the empty constructor has no activityRef until getLockActivity
     * fills it from getActivity().
     */
    public static WeatherFragment create(LockScreenActivity activity) {
        instance = new WeatherFragment();
        // The weak reference is assigned directly on the new object, before the fragment is
        // attached, so getLockActivity works even before getActivity() has a value.
        instance.activityRef = new WeakReference<LockScreenActivity>(activity);
        return instance;
    }

    //-------------------------------------------------------------------------
    // Instances
    //-------------------------------------------------------------------------
    private WeatherFragment getSelf() {
        // Wraps this fragment in a weak reference on first use and returns its referent, which is
        // this fragment while it is in use. After releaseViews sets selfRef to null, the next call
        // builds a new reference.
        selfRef = selfRef == null ? new WeakReference<WeatherFragment>(this) : selfRef;
        return selfRef != null ? selfRef.get() : this;
    }

    /**
     * Caches the host activity on the first call, using getActivity(), which is null while the
     * fragment is detached. A cached reference is reused until releaseViews nulls it, so later
     * calls return that same activity even if getActivity() would give another.
     */
    private LockScreenActivity getLockActivity() {
        activityRef = activityRef == null ? new WeakReference<LockScreenActivity>((LockScreenActivity) this.getActivity()) : activityRef;
        return activityRef != null ? activityRef.get() : (LockScreenActivity) this.getActivity();
    }

    //-------------------------------------------------------------------------
    // Static Methods
    //-------------------------------------------------------------------------
    public static void refresh() {
        // Static entry point for other classes. It does nothing when no fragment is alive;
        // otherwise it goes through loadLocationWeather, so the session check and the
        // device-location check run before any fetch. Any exception is swallowed.
        try {
            if (instance != null) {
                instance.loadLocationWeather();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Prepares state before the view exists. The key is reset to -1, the value loadWeather treats
     * as "use the device location". The shared key and the unit are read from preferences, and the
     * stored record for -1 is loaded so the first updateWeatherViews has data to show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //-------------------------------------------------------------------------
        // Base Variables
        //-------------------------------------------------------------------------
        super.onCreate(savedInstanceState);
        locationKey = -1;
        currentLocationKey = AnalyticsLogger.getInstance().getInt("currentLocKey", 0);
        tempUnit = AnalyticsLogger.getInstance().getString("temp_unit", "℃");
        // Loading here, ahead of onCreateView, lets the view show the stored record at once
        // instead of waiting for a network result.
        WeatherManager.getInstance().loadWeatherRecord(locationKey);
    }

    //-------------------------------------------------------------------------
    // Create View
    //-------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole view setup is one try block. An exception at any step skips every later step,
        // including bindings, listeners, the first fetch and the permission request, and the
        // possibly partial rootView is still returned.
        try {
            //-------------------------------------------------------------------------
            // Inflate Layout
            //-------------------------------------------------------------------------
            rootView = inflater.inflate(R.layout.fragment_accuweather_new, container, false);
            // A load in onCreate may not have produced a record, so one more attempt is made.
            if (WeatherManager.lastWeather == null) {
                WeatherManager.getInstance().loadWeatherRecord(locationKey);
            }

            actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
            searchBar = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
            searchText = (AutoCompleteTextView) rootView.findViewById(R.id.search_text);
            searchText.setOnClickListener(this);
            // The screen always starts with the normal action bar; the search bar appears only
            // after the add or locale taps.
            actionBar.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            final MaterialAnimatedSwitch toggle = (MaterialAnimatedSwitch) rootView.findViewById(R.id.toggle_pin);
            toggle.setContValue(true);
            // Read again because the preference can change between onCreate and view creation, and
            // the toggle icons below depend on it.
            tempUnit = AnalyticsLogger.getInstance().getString("temp_unit", "℃");
            //-------------------------------------------------------------------------
            // Setup Views
            //-------------------------------------------------------------------------
            ImageView imgBack = (ImageView) rootView.findViewById(R.id.img_back);
            ImageView imgRefresh = (ImageView) rootView.findViewById(R.id.img_refresh);
            ImageView imgAddProfile = (ImageView) rootView.findViewById(R.id.img_addprofile);
            ImageView imgClose = (ImageView) rootView.findViewById(R.id.img_close);
            // The four action-bar buttons all route to onClick, which tells them apart by view id.
            imgClose.setOnClickListener(this);
            imgBack.setOnClickListener(this);
            imgRefresh.setOnClickListener(this);
            imgAddProfile.setOnClickListener(this);
            //-------------------------------------------------------------------------
            // The views are bound even without a record, so the first fetch can fill them.
            if (rootView != null) {
                // updateWeatherViews fills nothing while this is false. onResume sets it again,
                // and onDestroy clears it.
                viewReady = true;
                alertLayout = (LinearLayout) rootView.findViewById(R.id.alert_layout);
                TextView alertText = (TextView) rootView.findViewById(R.id.viewmore_alerttext);
                alertSummaryText = (TextView) rootView.findViewById(R.id.alertSummery);
                // Hidden until updateWeatherViews finds both an alert summary and an alert link in
                // the record.
                alertLayout.setVisibility(View.GONE);
                alertLayout.setOnClickListener(this);
                localeText = (TextView) rootView.findViewById(R.id.locale);
                localeText.setOnClickListener(this);
                swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
                // Turning refreshing off here also disables the pull gesture (see setRefreshing),
                // so the layout only shows a spinner while a fetch is running.
                if (swipeRefresh != null) {
                    swipeRefresh.setColorSchemeColors(
                            AppConfig.appContext.getResources().getColor(R.color.color_blue),
                            AppConfig.appContext.getResources().getColor(R.color.color_orange),
                            AppConfig.appContext.getResources().getColor(R.color.color_yellow));
                    setRefreshing(false);
                }
                //-------------------------------------------------------------------------
                // Weather Views
                //-------------------------------------------------------------------------
                bindViews();
                updateWeatherViews();
                //-------------------------------------------------------------------------
                AnalyticsLogger.getInstance().applyRobotoFont(alertText);
                AnalyticsLogger.getInstance().applyRobotoFont(alertSummaryText);
                AnalyticsLogger.getInstance().applyRobotoFont(localeText);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(currentText);
                AnalyticsLogger.getInstance().applyRobotoFont(currentTimeText);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(currentTempText);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(currentTempUnitText);
                AnalyticsLogger.getInstance().applyRobotoFont(realFeelText);
                AnalyticsLogger.getInstance().applyRobotoFont(weatherDescText);
                AnalyticsLogger.getInstance().applyRobotoFont(maxMinTempText);
                AnalyticsLogger.getInstance().applyRobotoFont(viewMoreText);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(moreDetailsText);
                AnalyticsLogger.getInstance().applyRobotoFont(sunRiseText);
                AnalyticsLogger.getInstance().applyRobotoFont(uvIndexText);
                AnalyticsLogger.getInstance().applyRobotoFont(windSpeedText);
                AnalyticsLogger.getInstance().applyRobotoFont(sunSetText);
                AnalyticsLogger.getInstance().applyRobotoFont(visibilityText);
                AnalyticsLogger.getInstance().applyRobotoFont(humidityText);
                AnalyticsLogger.getInstance().applyRobotoFont(viewMoreText2);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(hourlyTitleText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour1TimeText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour1ConditionText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour1TempText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour2TimeText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour2ConditionText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour2TempText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour3TimeText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour3ConditionText);
                AnalyticsLogger.getInstance().applyRobotoFont(hour3TempText);
                AnalyticsLogger.getInstance().applyRobotoFont(viewMoreText3);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(dailyTitleText);
                AnalyticsLogger.getInstance().applyRobotoFont(day1DateText);
                AnalyticsLogger.getInstance().applyRobotoFont(day1ConditionText);
                AnalyticsLogger.getInstance().applyRobotoFont(day1TempText);
                AnalyticsLogger.getInstance().applyRobotoFont(day2DateText);
                AnalyticsLogger.getInstance().applyRobotoFont(day2ConditionText);
                AnalyticsLogger.getInstance().applyRobotoFont(day2TempText);
                AnalyticsLogger.getInstance().applyRobotoFont(day3DateText);
                AnalyticsLogger.getInstance().applyRobotoFont(day3ConditionText);
                AnalyticsLogger.getInstance().applyRobotoFont(day3TempText);
                AnalyticsLogger.getInstance().applyRobotoFont(viewMoreText4);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(lookingAheadText);
                AnalyticsLogger.getInstance().applyRobotoFont(currentWeatherDetailText);
                AnalyticsLogger.getInstance().applyRobotoFont(viewMoreText5);
                AnalyticsLogger.getInstance().applyRobotoFont(updatedOnText);

                // Every card and layout registered here goes to onClick, which picks the page to
                // open from the view id.
                currentWeatherCard.setOnClickListener(this);
                moreInfoCard.setOnClickListener(this);
                currentTempLayout.setOnClickListener(this);
                hourlyLayout.setOnClickListener(this);
                dailyLayout.setOnClickListener(this);
                hour1Layout.setOnClickListener(this);
                hour2Layout.setOnClickListener(this);
                hour3Layout.setOnClickListener(this);
                day1Layout.setOnClickListener(this);
                day2Layout.setOnClickListener(this);
                day3Layout.setOnClickListener(this);

                // Chooses the toggle icons from the saved unit. With "℉" stored, the Fahrenheit
                // image is the release icon and Celsius the press icon; with any other value the
                // pair is swapped.
                if (toggle != null) {
                    if (tempUnit.equals("℉")) {
                        toggle.setreleaseIcon(R.drawable.fahrenheit2);
                        toggle.setpressIcon(R.drawable.celcius2);
                    } else {
                        toggle.setreleaseIcon(R.drawable.celcius);
                        toggle.setpressIcon(R.drawable.fahrenheit);
                    }
                    toggle.applyStyle();
                }


                // The new unit comes from flipping the stored preference, not from isChecked: "℃"
                // becomes "℉", and any other stored value becomes "℃". updateTemperatures then
                // re-reads the preference and redraws only the temperature texts.
                toggle.setOnCheckedChangeListener(new MaterialAnimatedSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        toggle.redraw();
                        if (AnalyticsLogger.getInstance().getString("temp_unit", "℃").equals("℃")) {
                            AnalyticsLogger.getInstance().saveString("temp_unit", "℉");
                        } else {
                            AnalyticsLogger.getInstance().saveString("temp_unit", "℃");
                        }
                        updateTemperatures();

                    }
                });

            }
            //-------------------------------------------------------------------------
            if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                //-------------------------------------------------------------------------
                // Load Data
                //-------------------------------------------------------------------------
                if (WeatherManager.lastWeather == null) {
                    // Without any record, hasValidLocation is cleared so that loadWeather starts a
                    // LocationTask even when the device reports no coordinates. This branch and
                    // the next run only when the network is available.
                    hasValidLocation = false;
                    locationKey = -1;
                    loadWeather(locationKey);
                } else if (isSessionExpired()) {
                    // With a record, a new fetch starts only when isSessionExpired returns true;
                    // that call has already set hasValidLocation, which decides whether a fetch
                    // without coordinates may run.
                    locationKey = -1;
                    loadWeather(locationKey);
                }
            }
            // Asks the host activity for location permission whenever fine or coarse location is
            // not granted. Any fetch above has already been scheduled by this point.
            if (!hasLocationPermission()) {
                ((LockScreenActivity) getActivity()).requestLocationPermission(false);
            }

        } catch (Exception e) {

        }
        return rootView;
    }

    /**
     * Looks up every weather view, card and row layout in rootView. Callers run it again when they
     * find fields null. An exception, such as a failed cast, stops at the failing lookup and
     * leaves the later fields as they were.
     */
    private void bindViews() {
        try {
            currentWeatherCard = (CardView) rootView.findViewById(R.id.cardlist_currentweather);
            currentText = (TextView) rootView.findViewById(R.id.current_text);
            currentTimeText = (TextView) rootView.findViewById(R.id.currentTime);
            currentTempText = (TextView) rootView.findViewById(R.id.currentTemperatureInCelsius);
            currentTempUnitText = (TextView) rootView.findViewById(R.id.currentTemperatureUnit);
            realFeelText = (TextView) rootView.findViewById(R.id.realFeelTemperatureInCelsius);
            weatherDescText = (TextView) rootView.findViewById(R.id.weatherText);
            maxMinTempText = (TextView) rootView.findViewById(R.id.currentMaxMinTemperatureInCelsius);
            currentWeatherIcon = (ImageView) rootView.findViewById(R.id.currentWeatherIcon);
            viewMoreText = (TextView) rootView.findViewById(R.id.viewmore_text);
            moreDetailsText = (TextView) rootView.findViewById(R.id.moredetails);
            sunRiseText = (TextView) rootView.findViewById(R.id.sunRiseTime);
            uvIndexText = (TextView) rootView.findViewById(R.id.uvIndex);
            windSpeedText = (TextView) rootView.findViewById(R.id.windSpeed);
            sunSetText = (TextView) rootView.findViewById(R.id.sunSetTime);
            visibilityText = (TextView) rootView.findViewById(R.id.visibility);
            humidityText = (TextView) rootView.findViewById(R.id.humidity);
            currentTempLayout = (LinearLayout) rootView.findViewById(R.id.goto_currentTempDetails);
            viewMoreText2 = (TextView) rootView.findViewById(R.id.viewmore_text2);
            hourlyTitleText = (TextView) rootView.findViewById(R.id.hourlyforecast_text);
            hour1Layout = (LinearLayout) rootView.findViewById(R.id.weatherForecastHour_1);
            hour1TimeText = (TextView) rootView.findViewById(R.id.weatherForecast_Hour1);
            hour1ConditionText = (TextView) rootView.findViewById(R.id.weatherForecastCondition_Hour1);
            hour1TempText = (TextView) rootView.findViewById(R.id.weatherForecastTemperatureInCelsius_Hour1);
            hour1Icon = (ImageView) rootView.findViewById(R.id.weatherForecastIcon_Hour1);
            hour2Layout = (LinearLayout) rootView.findViewById(R.id.weatherForecastHour_2);
            hour2TimeText = (TextView) rootView.findViewById(R.id.weatherForecast_Hour2);
            hour2ConditionText = (TextView) rootView.findViewById(R.id.weatherForecastCondition_Hour2);
            hour2TempText = (TextView) rootView.findViewById(R.id.weatherForecastTemperatureInCelsius_Hour2);
            hour2Icon = (ImageView) rootView.findViewById(R.id.weatherForecastIcon_Hour2);
            hour3Layout = (LinearLayout) rootView.findViewById(R.id.weatherForecastHour_3);
            hour3TimeText = (TextView) rootView.findViewById(R.id.weatherForecast_Hour3);
            hour3ConditionText = (TextView) rootView.findViewById(R.id.weatherForecastCondition_Hour3);
            hour3TempText = (TextView) rootView.findViewById(R.id.weatherForecastTemperatureInCelsius_Hour3);
            hour3Icon = (ImageView) rootView.findViewById(R.id.weatherForecastIcon_Hour3);
            hourlyLayout = (LinearLayout) rootView.findViewById(R.id.goto_hourlyForecast);
            viewMoreText3 = (TextView) rootView.findViewById(R.id.viewmore_text3);
            dailyTitleText = (TextView) rootView.findViewById(R.id.dailyforecast_text);
            day1Layout = (LinearLayout) rootView.findViewById(R.id.weatherForecastDay_1);
            day1DateText = (TextView) rootView.findViewById(R.id.weatherForecastDate_1);
            day1ConditionText = (TextView) rootView.findViewById(R.id.weatherForecastCondition_day1);
            day1TempText = (TextView) rootView.findViewById(R.id.weatherForecastMaxMinTemperatureInCelsius_day1);
            day1Icon = (ImageView) rootView.findViewById(R.id.weatherForecastIcon_day1);
            day2Layout = (LinearLayout) rootView.findViewById(R.id.weatherForecastDay_2);
            day2DateText = (TextView) rootView.findViewById(R.id.weatherForecastDate_2);
            day2ConditionText = (TextView) rootView.findViewById(R.id.weatherForecastCondition_day2);
            day2TempText = (TextView) rootView.findViewById(R.id.weatherForecastMaxMinTemperatureInCelsius_day2);
            day2Icon = (ImageView) rootView.findViewById(R.id.weatherForecastIcon_day2);
            day3Layout = (LinearLayout) rootView.findViewById(R.id.weatherForecastDay_3);
            day3DateText = (TextView) rootView.findViewById(R.id.weatherForecastDate_3);
            day3ConditionText = (TextView) rootView.findViewById(R.id.weatherForecastCondition_day3);
            day3TempText = (TextView) rootView.findViewById(R.id.weatherForecastMaxMinTemperatureInCelsius_day3);
            day3Icon = (ImageView) rootView.findViewById(R.id.weatherForecastIcon_day3);
            dailyLayout = (LinearLayout) rootView.findViewById(R.id.goto_dailyForecast);
            viewMoreText4 = (TextView) rootView.findViewById(R.id.viewmore_text4);
            moreInfoCard = (CardView) rootView.findViewById(R.id.cardlist_moreinfo);
            lookingAheadText = (TextView) rootView.findViewById(R.id.lookingahead_text);
            currentWeatherDetailText = (TextView) rootView.findViewById(R.id.currentWeatherDetail);
            viewMoreText5 = (TextView) rootView.findViewById(R.id.viewmore_text5);
            updatedOnText = (TextView) rootView.findViewById(R.id.weatherUpdatedOn);
        } catch (Exception e) {

        }
    }

    //-------------------------------------------------------------------------
    // Update Weather Views
    //-------------------------------------------------------------------------
    public void updateWeatherViews() {
        // Copies the current WeatherManager.lastWeather into the bound views and ends a fetch by
        // turning the spinner off. Nothing else changes unless the view exists, viewReady is true
        // and a record is present. Each icon lookup has its own try, so a failing icon does not
        // stop the texts after it. Any other exception ends the update where it occurs.
        try {
            currentLocationKey = AnalyticsLogger.getInstance().getInt("currentLocKey", 0);
            setRefreshing(false);
            if (rootView != null && viewReady) {
                if (WeatherManager.lastWeather != null) {
                    // The hour time views serve as a sign of a released view set. If any of them
                    // is null, every field is looked up again.
                    if (hour1TimeText == null || hour2TimeText == null || hour3TimeText == null) {
                        bindViews();
                    }
                    // Adopting the record's key lets selectLocation tell whether a picked location
                    // is already on screen.
                    locationKey = WeatherManager.lastWeather.getLocationKey();
                    // The alert row appears only when the record has both a summary and a link,
                    // since tapping it opens that link.
                    if (WeatherManager.lastWeather.getAlertSummary() != null && WeatherManager.lastWeather.getAlertLink() != null) {
                        alertLayout.setVisibility(View.VISIBLE);
                    } else {
                        alertLayout.setVisibility(View.GONE);
                    }
                    // Both URLs are copied before updateUrls runs, because it reads and rewrites
                    // these fields; reversing the order would normalise the previous record's
                    // URLs.
                    currentWeatherUrl = WeatherManager.lastWeather.getCurrentWeatherUrl();
                    dailyForecastUrl = WeatherManager.lastWeather.getDailyForecastUrl();
                    updateUrls();
                    alertSummaryText.setText(WeatherManager.lastWeather.getAlertSummary());
                    localeName = WeatherManager.lastWeather.getLocalizedName();
                    // Falls back to the English name when the localized name is null or shorter
                    // than two characters, so a one-letter name such as "A" is replaced.
                    localeName = localeName == null || localeName.length() < 2 ? WeatherManager.lastWeather.getEnglishName() : localeName;
                    localeText.setText(localeName);
                    updatedAtRaw = WeatherManager.lastWeather.getUpdatedAt();
                    // Both formatters run only for a non-empty update time. formatUpdatedTime must
                    // run first, because the header fallback and the line below use its shortened
                    // result.
                    if (updatedAtRaw != null && updatedAtRaw.length() > 0) {
                        formatUpdatedTime();
                        formatLocalTime();
                        // The header prefers the current time in the location's time zone and
                        // falls back to the shortened update time.
                        if (localTimeText != null) {
                            currentTimeText.setText(localTimeText);
                        } else {
                            currentTimeText.setText(updatedAtRaw);
                        }
                        // Shows the shortened update time, such as "03:07 PM", followed by the
                        // time zone name in parentheses.
                        updatedOnText.setText(AppConfig.appContext.getString(R.string.updatedat_text)
                                + updatedAtRaw + " (" + WeatherManager.lastWeather.getTimeZoneName() + ")");
                    }
                    //-------------------------------------------------------------------------
                    // Update All Texts.
                    //-------------------------------------------------------------------------
                    weatherDescText.setText(WeatherManager.lastWeather.getWeatherText());
                    // Icon codes map to drawables named "weather_" plus the code, so code 7 looks
                    // up "weather_7". A code of 0 or below, or a name with no drawable (id 0),
                    // leaves the previous image in place.
                    try {
                        iconCode = WeatherManager.lastWeather.getCurrentIcon();
                        if (iconCode > 0) {
                            iconResId = getResourceId("weather_" + iconCode, "drawable", getActivity().getPackageName());
                            if (iconResId > 0) {
                                currentWeatherIcon.setImageResource(iconResId);
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Html.fromHtml lets each detail show its label in normal weight and its value
                    // in bold. Humidity adds " %" inside the bold part.
                    sunRiseText.setText(Html.fromHtml(AppConfig.appContext.getString(R.string.weather_sunrise) + "<b>" + WeatherManager.lastWeather.getSunRise() + "</b>"));
                    uvIndexText.setText(Html.fromHtml(AppConfig.appContext.getString(R.string.weather_uvindex) + "<b>" + WeatherManager.lastWeather.getUvIndexText() + "</b>"));
                    windSpeedText.setText(Html.fromHtml(AppConfig.appContext.getString(R.string.weather_windspeed) + "<b>" + WeatherManager.lastWeather.getWindText() + "</b>"));
                    sunSetText.setText(Html.fromHtml(AppConfig.appContext.getString(R.string.weather_sunset) + "<b>" + WeatherManager.lastWeather.getSunSet() + "</b>"));
                    visibilityText.setText(Html.fromHtml(AppConfig.appContext.getString(R.string.weather_visibility) + "<b>" + WeatherManager.lastWeather.getVisibilityText() + "</b>"));
                    humidityText.setText(Html.fromHtml(AppConfig.appContext.getString(R.string.weather_humidity) + "<b>" + WeatherManager.lastWeather.getRelativeHumidity() + " %</b>"));
                    // The three hourly slots and the three daily slots follow one pattern: the
                    // time or date, the condition phrase, then an icon lookup guarded by its own
                    // try.
                    hour1TimeText.setText(WeatherManager.lastWeather.getHour1Time());
                    hour1ConditionText.setText(WeatherManager.lastWeather.getHour1IconPhrase());

                    try {
                        iconCode = WeatherManager.lastWeather.getHour1Icon();
                        if (iconCode > 0) {
                            iconResId = getResourceId("weather_" + iconCode, "drawable", getActivity().getPackageName());
                            if (iconResId > 0) {
                                hour1Icon.setImageResource(iconResId);
                            }
                        }
                    } catch (Exception e) {

                    }
                    hour2TimeText.setText(WeatherManager.lastWeather.getHour2Time());
                    hour2ConditionText.setText(WeatherManager.lastWeather.getHour2IconPhrase());
                    try {
                        iconCode = WeatherManager.lastWeather.getHour2Icon();

                        if (iconCode > 0) {
                            iconResId = getResourceId("weather_" + iconCode, "drawable", getActivity().getPackageName());
                            if (iconResId > 0) {
                                hour2Icon.setImageResource(iconResId);
                            }
                        }
                    } catch (Exception e) {

                    }
                    hour3TimeText.setText(WeatherManager.lastWeather.getHour3Time());
                    hour3ConditionText.setText(WeatherManager.lastWeather.getHour3IconPhrase());
                    try {
                        iconCode = WeatherManager.lastWeather.getHour3Icon();
                        if (iconCode > 0) {
                            iconResId = getResourceId("weather_" + iconCode, "drawable", getActivity().getPackageName());
                            if (iconResId > 0) {
                                hour3Icon.setImageResource(iconResId);
                            }
                        }
                    } catch (Exception e) {

                    }
                    day1DateText.setText(WeatherManager.lastWeather.getDay1Date());
                    day1ConditionText.setText(WeatherManager.lastWeather.getDay1IconPhrase());
                    try {
                        iconCode = WeatherManager.lastWeather.getDay1Icon();
                        if (iconCode > 0) {
                            iconResId = getResourceId("weather_" + iconCode, "drawable", getActivity().getPackageName());
                            if (iconResId > 0) {
                                day1Icon.setImageResource(iconResId);
                            }
                        }
                    } catch (Exception e) {

                    }
                    day2DateText.setText(WeatherManager.lastWeather.getDay2Date());
                    day2ConditionText.setText(WeatherManager.lastWeather.getDay2IconPhrase());
                    try {
                        iconCode = WeatherManager.lastWeather.getDay2Icon();
                        if (iconCode > 0) {
                            iconResId = getResourceId("weather_" + iconCode, "drawable", getActivity().getPackageName());
                            if (iconResId > 0) {
                                day2Icon.setImageResource(iconResId);
                            }
                        }
                    } catch (Exception e) {

                    }
                    day3DateText.setText(WeatherManager.lastWeather.getDay3Date());
                    day3ConditionText.setText(WeatherManager.lastWeather.getDay3IconPhrase());
                    try {
                        iconCode = WeatherManager.lastWeather.getDay3Icon();
                        if (iconCode > 0) {
                            iconResId = getResourceId("weather_" + iconCode, "drawable", getActivity().getPackageName());
                            if (iconResId > 0) {
                                day3Icon.setImageResource(iconResId);
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Temperatures are filled in a separate method so that the unit switch can
                    // redraw them without touching the rest of the screen.
                    updateTemperatures();
                    // Set last, so an exception in any earlier step leaves this text from the
                    // previous record.
                    currentWeatherDetailText.setText(WeatherManager.lastWeather.getWeatherDetail());
                }
            }
        } catch (Exception e) {

        }
    }


    //-------------------------------------------------------------------------
    // Update Temperature
    //-------------------------------------------------------------------------
    private void updateTemperatures() {
        // Views are bound before any record exists; the unit switch then only stores the unit.
        if (WeatherManager.lastWeather == null) return;
        // Rebinds when any of the three main temperature views is null, then re-reads the unit
        // preference, which also restores tempUnit after releaseViews nulled it. Each value gets a
        // "°" suffix; for a maximum of 30 and a minimum of 21, a daily slot reads "30°/21°" and
        // today's line adds its label in front.
        if (currentTempText == null || currentTempUnitText == null || maxMinTempText == null) {
            bindViews();
        }
        tempUnit = AnalyticsLogger.getInstance().getString("temp_unit", "℃");
        // Only "℉" selects the Fahrenheit getters. The default "℃" and any other stored value take
        // the Celsius branch, and the unit text shows the stored value itself.
        if (tempUnit.equals("℉")) {
            currentTempText.setText(WeatherManager.lastWeather.getCurrentTempF());
            currentTempUnitText.setText(tempUnit);
            // The "feels like" value and today's range are prefixed with string resources, so only
            // the numbers and degree signs are built here.
            realFeelText.setText(AppConfig.appContext.getString(R.string.realfeel_temp) + WeatherManager.lastWeather.getRealFeelTempF() + "°");
            maxMinTempText.setText(AppConfig.appContext.getString(R.string.todaymaxmin_temp) + WeatherManager.lastWeather.getMaxTempF() + "°/" + WeatherManager.lastWeather.getMinTempF() + "°");
            hour1TempText.setText(WeatherManager.lastWeather.getHour1TempF() + "°");
            hour2TempText.setText(WeatherManager.lastWeather.getHour2TempF() + "°");
            hour3TempText.setText(WeatherManager.lastWeather.getHour3TempF() + "°");
            day1TempText.setText(WeatherManager.lastWeather.getDay1MaxTempF() + "°/" + WeatherManager.lastWeather.getDay1MinTempF() + "°");
            day2TempText.setText(WeatherManager.lastWeather.getDay2MaxTempF() + "°/" + WeatherManager.lastWeather.getDay2MinTempF() + "°");
            day3TempText.setText(WeatherManager.lastWeather.getDay3MaxTempF() + "°/" + WeatherManager.lastWeather.getDay3MinTempF() + "°");
        } else {
            currentTempText.setText(WeatherManager.lastWeather.getCurrentTempC());
            currentTempUnitText.setText(tempUnit);
            realFeelText.setText(AppConfig.appContext.getString(R.string.realfeel_temp) + WeatherManager.lastWeather.getRealFeelTempC() + "°");
            maxMinTempText.setText(AppConfig.appContext.getString(R.string.todaymaxmin_temp) + WeatherManager.lastWeather.getMaxTempC() + "°/" + WeatherManager.lastWeather.getMinTempC() + "°");
            hour1TempText.setText(WeatherManager.lastWeather.getHour1TempC() + "°");
            hour2TempText.setText(WeatherManager.lastWeather.getHour2TempC() + "°");
            hour3TempText.setText(WeatherManager.lastWeather.getHour3TempC() + "°");
            day1TempText.setText(WeatherManager.lastWeather.getDay1MaxTempC() + "°/" + WeatherManager.lastWeather.getDay1MinTempC() + "°");
            day2TempText.setText(WeatherManager.lastWeather.getDay2MaxTempC() + "°/" + WeatherManager.lastWeather.getDay2MinTempC() + "°");
            day3TempText.setText(WeatherManager.lastWeather.getDay3MaxTempC() + "°/" + WeatherManager.lastWeather.getDay3MinTempC() + "°");
        }
    }

    //-------------------------------------------------------------------------
    // On Click Listeners
    //-------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // The whole dispatch is one try block. The link cases read WeatherManager.lastWeather
        // directly, so when no record is loaded the tap ends in the catch and nothing opens.
        try {
            switch (v.getId()) {
                case R.id.img_back:
                    // Back first closes an open search bar. Otherwise it pops the back stack only
                    // when more than one entry exists, so the last entry is never popped from
                    // here.
                    try {
                        if (actionBar == null || searchBar == null) {
                            actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                            searchBar = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                        }
                        if (searchBar.isShown()) {
                            hideSearchBar();
                        } else {
                            if (getLockActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                                getLockActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (IllegalStateException ex) {

                    }
                    break;

                // Refresh needs the network. Without location permission it asks the activity
                // instead of fetching; with permission it goes through loadLocationWeather, which
                // checks the session and the device location first.
                case R.id.img_refresh:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        if (!hasLocationPermission()) {
                            ((LockScreenActivity) getActivity()).requestLocationPermission(true);
                        } else {
                            loadLocationWeather();
                        }
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Looks up the bars and the search box again if their fields are null, then turns
                // the search box into a city search.
                case R.id.img_addprofile:
                    if (actionBar == null || searchBar == null) {
                        actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                        searchBar = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                    }
                    if (searchText == null) {
                        searchText = (AutoCompleteTextView) rootView.findViewById(R.id.search_text);
                    }
                    final CityAutoCompleteAdapter cityAdapter = new CityAutoCompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line);
                    searchText.setHint(AppConfig.appContext.getString(R.string.addnewlocation));
                    // Suggestions appear only after three characters have been typed.
                    searchText.setThreshold(3);
                    searchText.setAdapter(cityAdapter);

                    // A picked city shows in the locale text at once. With a positive key it is
                    // fetched when online, or its stored record is shown through selectLocation
                    // when offline. Keys of 0 or below change only the locale text.
                    searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                hideSearchBar();
                                City city = cityAdapter.getCityAt(position);
                                if (city != null) {
                                    localeText.setText("" + city.getName());
                                    int key = city.getKey();
                                    if (key > 0) {
                                        if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                                            loadWeather(key);
                                        } else {
                                            selectLocation(key, false);
                                        }
                                    }
                                }
                                // Dismissing is posted so it runs after the current item-click
                                // handling has finished.
                                searchText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchText.dismissDropDown();

                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    });

                    // Focus, the bar swap and a forced soft keyboard make the search box ready for
                    // typing, and the window's soft-input mode is set to visible as well.
                    searchText.requestFocus();
                    actionBar.setVisibility(View.GONE);
                    searchBar.setVisibility(View.VISIBLE);
                    InputMethodManager inputMgr = (InputMethodManager) getLockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    getLockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    break;
                // The search box is looked up again if needed before hideSearchBar clears its
                // text.
                case R.id.img_close:
                    if (searchText == null) {
                        searchText = (AutoCompleteTextView) rootView.findViewById(R.id.search_text);
                    }
                    hideSearchBar();
                    break;
                // Posted so the drop-down opens after the click has been processed, and only when
                // it is not already showing.
                case R.id.search_text:
                    searchText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!searchText.isPopupShowing()) {
                                searchText.showDropDown();
                            }
                        }
                    });

                    break;
                // Switches the search box to the saved locations and shows the list at once, with
                // a threshold of one character.
                case R.id.locale:
                    if (actionBar == null || searchBar == null) {
                        actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                        searchBar = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
                    }
                    if (searchText == null) {
                        searchText = (AutoCompleteTextView) rootView.findViewById(R.id.search_text);
                    }
                    // A new ArrayList is built so the adapter works on its own list rather than on
                    // the collection WeatherManager returned.
                    List<City> cityList = new ArrayList<City>(WeatherManager.getInstance().getSavedLocations());
                    final LocationListAdapter locationAdapter = new LocationListAdapter(getActivity(), R.layout.auto_complete_weather, cityList, getSelf());
                    searchText.setHint(AppConfig.appContext.getString(R.string.selectlocation));
                    searchText.setThreshold(1);
                    searchText.setAdapter(locationAdapter);

                    searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                hideSearchBar();
                                City city = locationAdapter.getCityAt(position);
                                if (city != null) {
                                    localeText.setText("" + city.getName());
                                    int key = city.getKey();
                                    if (key > 0) {
                                        // A saved location is fetched again only when online and
                                        // its region value, parsed in the "dd/MMMM/yyyy, hh:mm:ss
                                        // a" pattern, is now or already past. In every other case,
                                        // including a region that does not parse, its stored
                                        // record is shown through selectLocation.
                                        if (AnalyticsLogger.getInstance().isNetworkAvailable() && city.getRegion() != null && isTimestampExpired(city.getRegion())) {
                                            loadWeather(key);
                                        } else {
                                            selectLocation(key, false);
                                        }

                                    }
                                }
                                searchText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchText.dismissDropDown();

                                    }
                                });

                            } catch (Exception e) {

                            }
                        }
                    });

                    searchText.requestFocus();
                    actionBar.setVisibility(View.GONE);
                    searchBar.setVisibility(View.VISIBLE);
                    // Unlike city search, the saved list opens without waiting for typed text.
                    searchText.showDropDown();

                    break;
                // The hourly header opens the third hour's link, the same page as the third hourly
                // row.
                case R.id.goto_hourlyForecast:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(WeatherManager.lastWeather.getHour3Link());
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The current-temperature row and both cards open currentWeatherUrl, which
                // updateUrls has stripped of its query string.
                case R.id.goto_currentTempDetails:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(currentWeatherUrl);
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Opens the URL built by updateUrls. When it is still null, openWeatherPage fails
                // inside its own try and nothing opens.
                case R.id.goto_dailyForecast:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(extendedForecastUrl);
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Each hourly row and the second and third daily rows open their own link straight
                // from the record.
                case R.id.weatherForecastHour_1:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(WeatherManager.lastWeather.getHour1Link());
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.weatherForecastHour_2:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(WeatherManager.lastWeather.getHour2Link());
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.weatherForecastHour_3:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(WeatherManager.lastWeather.getHour3Link());
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.weatherForecastDay_1:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        // Like days 2 and 3, the first day opens its own link from the record;
                        // dailyForecastUrl holds a "day=%s" slot after updateUrls.
                        openWeatherPage(WeatherManager.lastWeather.getDailyForecastUrl());
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.weatherForecastDay_2:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(WeatherManager.lastWeather.getDay2Link());
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.weatherForecastDay_3:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(WeatherManager.lastWeather.getDay3Link());
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.cardlist_currentweather:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(currentWeatherUrl);
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.cardlist_moreinfo:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(currentWeatherUrl);
                    } else {
                        Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Online, the alert opens its link; offline, WeatherManager shows the alert in the
                // activity instead. The search bar closes in both cases.
                case R.id.alert_layout:
                    if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        openWeatherPage(WeatherManager.lastWeather.getAlertLink());
                    } else {
                        WeatherManager.getInstance().showWeatherAlert(getLockActivity());
                    }
                    hideSearchBar();
                    break;

            }
        } catch (Exception ex) {

        }
    }

    //-------------------------------------------------------------------------
    // Fetch Weather
    //-------------------------------------------------------------------------
    public void loadWeather(final int key) {
        // Starts a fetch for a key and does nothing offline. A key of 0 or below means "use the
        // device": a new tracker is started, the static coordinates are reset to 0, and 300 ms
        // later the runnable reads the tracker and starts LocationTask. For a positive key the
        // static coordinates are left as they are, so values from an earlier run go along with the
        // key.
        try {
            hideSearchBar();
            if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                locationKey = key;
                if (key <= 0) {
                    try {
                        locationTracker = new LocationTracker(getLockActivity());
                        // This fragment becomes the tracker's listener. hasLocation's result is
                        // not used here, because the delayed runnable reads whatever coordinates
                        // the tracker holds by then.
                        locationTracker.setListener(getSelf());
                        // Zeroing the shared coordinates makes a device that never reports a fix
                        // show up as 0,0 in the check below.
                        LocationTask.latitude = 0;
                        LocationTask.longitude = 0;
                        if (locationTracker != null) {
                            locationTracker.hasLocation();
                        }
                    } catch (Exception ex) {

                    }
                }

                // The Handler belongs to the calling thread's looper, and the runnable reads the
                // tracker only for non-positive keys.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locationTracker != null && key <= 0) {
                            LocationTask.latitude = (float) locationTracker.getLatitude();
                            LocationTask.longitude = (float) locationTracker.getLongitude();
                        }
                        // Coordinates of 0,0 start a LocationTask without coordinates only when
                        // hasValidLocation is false or the key is positive. For example, key -1
                        // with hasValidLocation true starts nothing and shows no spinner. Non-zero
                        // coordinates always start a task with both values passed as strings.
                        if (LocationTask.latitude == 0 && LocationTask.longitude == 0) {
                            if (!hasValidLocation || key > 0) {
                                if (swipeRefresh != null) {
                                    swipeRefresh.setEnabled(true);
                                    setRefreshing(true);
                                }
                                // The task runs on the shared thread pool so it does not wait
                                // behind other AsyncTasks on the serial executor.
                                new LocationTask(getSelf(), key).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            if (swipeRefresh != null) {
                                swipeRefresh.setEnabled(true);
                                setRefreshing(true);
                            }
                            new LocationTask(getSelf(), key).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + LocationTask.latitude, "" + LocationTask.longitude);
                        }
                    }
                }, 300);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does only the first half of loadWeather: it records the key, starts a fresh tracker with
     * this fragment as listener and clears the static coordinates, but schedules no task.
     * fetchWeather later sends whatever coordinates are in LocationTask's static fields at that
     * time.
     */
    public void loadLocation(final int key) {
        try {
            hideSearchBar();
            if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                locationKey = key;
                locationTracker = new LocationTracker(getLockActivity());
                locationTracker.setListener(getSelf());
                LocationTask.latitude = 0;
                LocationTask.longitude = 0;
                if (locationTracker != null) {
                    locationTracker.hasLocation();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Applies the same rule as the delayed runnable in loadWeather, but with the stored
     * locationKey and without reading the tracker. Coordinates of 0,0 fetch only when
     * hasValidLocation is false or the key is positive; any other coordinates are passed as
     * strings.
     */
    public void fetchWeather() {
        try {
            if (LocationTask.latitude == 0 && LocationTask.longitude == 0) {
                if (!hasValidLocation || locationKey > 0) {
                    setRefreshing(true);
                    new LocationTask(getSelf(), locationKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                setRefreshing(true);
                new LocationTask(getSelf(), locationKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + LocationTask.latitude, "" + LocationTask.longitude);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The enabled state follows the refreshing flag, so the user cannot pull to refresh while idle
     * and the layout only signals a fetch in progress. Nothing happens when the layout has no such
     * view.
     */
    public void setRefreshing(boolean refresh) {
        try {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(refresh);
                swipeRefresh.setEnabled(refresh);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs on every return to the screen. viewReady is restored, AppConfig notifications are
     * switched off, and the activity's swipe-back and window are configured.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewReady = true;
        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();
        getLockActivity().disableSwipeBack();
        AnalyticsLogger.getInstance().configureWindow(getLockActivity());
        if (needsRefresh) {
            // With hasValidLocation true, a device fix of 0,0 starts no coordinate-free task. The
            // flag is cleared only after the fetch has been scheduled.
            hasValidLocation = true;
            locationKey = -1;
            loadWeather(locationKey);
            needsRefresh = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops and releases the tracker but keeps the reference until onDetach. It also stops the
     * spinner and closes the search bar, so the next start shows the normal bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (locationTracker != null) {
                locationTracker.stopUpdates();
                locationTracker.release();
            }
            setRefreshing(false);
            hideSearchBar();
            AnalyticsLogger.getInstance().collectMemory();
        } catch (Exception e) {

        }
    }

    /**
     * viewReady is cleared first so later updateWeatherViews calls do nothing.
     * AnalyticsLogger.releaseViews receives rootView before releaseViews sets the field to null;
     * reversing the two would skip that call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        viewReady = false;
        needsRefresh = false;
        AnalyticsLogger.getInstance().collectMemory();
        if (rootView != null) {
            AnalyticsLogger.getInstance().releaseViews(rootView);
        }
        releaseViews();
    }

    /**
     * Clears the static instance so refresh() no longer reaches this fragment, and drops the
     * tracker reference that onStop kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
        locationTracker = null;
    }

    /**
     * Nulls the view fields bound by bindViews and onCreateView so they no longer hold the view
     * tree, and clears both weak references. getSelf and getLockActivity rebuild the references on
     * their next call, and the update methods rebind when they find nulls.
     */
    private void releaseViews() {
        try {
            //-------------------------------------------------------------------------
            // View Variables
            //-------------------------------------------------------------------------
            currentWeatherIcon = null;
            day1Icon = null;
            day2Icon = null;
            day3Icon = null;
            hour1Icon = null;
            hour2Icon = null;
            hour3Icon = null;
            localeText = null;
            currentText = null;
            currentTimeText = null;
            currentTempText = null;
            currentTempUnitText = null;
            realFeelText = null;
            weatherDescText = null;
            maxMinTempText = null;
            viewMoreText = null;
            moreDetailsText = null;
            sunRiseText = null;
            uvIndexText = null;
            windSpeedText = null;
            sunSetText = null;
            visibilityText = null;
            humidityText = null;
            viewMoreText2 = null;
            hourlyTitleText = null;
            hour1TimeText = null;
            hour1ConditionText = null;
            hour1TempText = null;
            hour2TimeText = null;
            hour2ConditionText = null;
            hour2TempText = null;
            hour3TimeText = null;
            hour3ConditionText = null;
            hour3TempText = null;
            viewMoreText3 = null;
            dailyTitleText = null;
            day1DateText = null;
            day1ConditionText = null;
            day1TempText = null;
            day2DateText = null;
            day2ConditionText = null;
            day2TempText = null;
            day3DateText = null;
            day3ConditionText = null;
            day3TempText = null;
            viewMoreText4 = null;
            lookingAheadText = null;
            currentWeatherDetailText = null;
            viewMoreText5 = null;
            updatedOnText = null;
            //-------------------------------------------------------------------------
            // Helper Variables
            //-------------------------------------------------------------------------
            tempUnit = null;
            //-------------------------------------------------------------------------
            // Activity Views
            //-------------------------------------------------------------------------
            currentTempLayout = null;
            hourlyLayout = null;
            dailyLayout = null;
            rootView = null;
            // Each weak reference is cleared before the field is nulled, so any other holder of
            // the same reference object also sees null.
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

    /**
     * Left empty, so nothing from this fragment is written to the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Turns a time stored as "dd/MMMM/yyyy, hh:mm:ss a" into "hh:mm a"; a value ending in
     * "03:07:45 PM" becomes "03:07 PM". Both patterns use the default locale, so month names must
     * match it. Text that fails to parse is left unchanged.
     */
    private void formatUpdatedTime() {
        try {
            SimpleDateFormat dateStringFormat = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");
            Date d = dateStringFormat.parse(updatedAtRaw);
            dateStringFormat = new SimpleDateFormat("hh:mm a");
            updatedAtRaw = dateStringFormat.format(d);
        } catch (Exception e) {

        }
    }

    /**
     * Formats the device's current time in the record's time zone with the pattern "dd-MMM, hh:mm
     * a" and appends the zone name in parentheses. TimeZone.getTimeZone returns GMT for an unknown
     * id, so a bad id gives GMT time rather than an error. Any exception leaves localTimeText as
     * it was.
     */
    private void formatLocalTime() {
        try {
            SimpleDateFormat dateStringFormat = new SimpleDateFormat("dd-MMM, hh:mm a");
            dateStringFormat.setTimeZone(TimeZone.getTimeZone(WeatherManager.lastWeather.getTimeZoneId()));
            localTimeText = dateStringFormat.format(Calendar.getInstance().getTime())
                    + " (" + WeatherManager.lastWeather.getTimeZoneName() + ")";

        } catch (Exception e) {

        }
    }

    /**
     * Decides whether weather should be fetched again. A missing "sessionendtime" defaults to now
     * and compares equal, which counts as expired. Now at or after the end clears hasValidLocation
     * and returns true. A future end returns true and sets hasValidLocation only while "isoffloc"
     * (default true) is set, and returns false otherwise. Both times are compared at second
     * precision; a parse failure returns false and leaves hasValidLocation unchanged.
     */
    private boolean isSessionExpired() {
        try {
            SimpleDateFormat dateStringFormat = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");
            String nowText = dateStringFormat.format(Calendar.getInstance().getTime());
            String endTimeText = AnalyticsLogger.getInstance().getString("sessionendtime", nowText);
            Date endDate = dateStringFormat.parse(endTimeText);
            Date now = dateStringFormat.parse(nowText);
            if (endTimeText == null || now.compareTo(endDate) >= 0) {
                hasValidLocation = false;
                return true;
            } else if (AnalyticsLogger.getInstance().getBoolean("isoffloc", true)) {
                hasValidLocation = true;
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Sets isOffLocation from the session end time: true when the end falls within the next 30
     * minutes or has already passed, and false when it is later and "isoffloc" (default true) is
     * set. With "isoffloc" cleared and the end still later, nothing changes. loadLocationWeather
     * calls this first so the listener choice sees a fresh value.
     */
    private void checkSession() {
        //-------------------------------------------------------------------------
        // Compare the stored session end time with the current time plus 30 minutes
        //-------------------------------------------------------------------------
        try {
            sessionChecked = false;
            SimpleDateFormat dateStringFormat = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 30);
            String thresholdText = dateStringFormat.format(calendar.getTime());
            String endTimeText = AnalyticsLogger.getInstance().getString("sessionendtime", thresholdText);
            Date endDate = dateStringFormat.parse(endTimeText);
            Date threshold = dateStringFormat.parse(thresholdText);
            // A missing end time defaults to the threshold itself and so counts as within the
            // window. For example, an end 20 minutes ahead lies before the threshold 30 minutes
            // ahead, so isOffLocation becomes true.
            if (endTimeText == null || threshold.compareTo(endDate) >= 0) {
                isOffLocation = true;
                sessionChecked = true;
            } else if (AnalyticsLogger.getInstance().getBoolean("isoffloc", true)) {
                isOffLocation = false;
                sessionChecked = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true once the current time has reached the given "dd/MMMM/yyyy, hh:mm:ss a" time.
     * Text that does not parse gives false, so such a saved location is shown from its stored
     * record.
     */
    private boolean isTimestampExpired(String timestamp) {
        try {
            SimpleDateFormat dateStringFormat = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");
            String now = dateStringFormat.format(Calendar.getInstance().getTime());
            Date startDate = dateStringFormat.parse(timestamp);
            Date endDate = dateStringFormat.parse(now);
            if (timestamp == null || endDate.compareTo(startDate) >= 0) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Restores the normal action bar. It clears the search text, swaps the bars and hides the soft
     * keyboard using the focused view's window token, or a new View's when nothing has focus. It
     * runs before every fetch and on stop; any exception skips the rest.
     */
    private void hideSearchBar() {
        try {
            if (actionBar == null || searchBar == null) {
                actionBar = (RelativeLayout) rootView.findViewById(R.id.actionbar_all);
                searchBar = (LinearLayout) rootView.findViewById(R.id.actionbar_search);
            }
            if (searchText != null) {
                searchText.setText("");
            }
            actionBar.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            InputMethodManager inputMgr = (InputMethodManager) getLockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getActivity().getCurrentFocus();
            if (view == null) {
                view = new View(getLockActivity());
            }
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // The soft-input mode is set to hidden to undo the visible mode set when the search
            // bar opened.
            getLockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception ex) {

        }
    }

    /**
     * Shows a location's stored record without a network fetch. With retry, the drop-down reopens
     * after 100 ms; the same key then reloads the record for -1, while a different key loads that
     * key's record. Repeating the shown key without retry changes nothing; for example, with
     * locationKey 5, picking 8 loads and shows record 8.
     */
    public void selectLocation(final int key, boolean retry) {
        if (retry) {
            try {
                searchText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchText.showDropDown();
                    }
                }, 100);
            } catch (Exception e) {
            }
        }

        try {
            if (retry && locationKey == key) {
                WeatherManager.getInstance().loadWeatherRecord(-1);
                updateWeatherViews();
            } else if (locationKey != key) {
                WeatherManager.getInstance().loadWeatherRecord(key);
                updateWeatherViews();
            }
            // Set after the reload, so it overrides the key updateWeatherViews copied from the
            // record.
            locationKey = key;
        } catch (Exception ex) {

        }
    }

    /**
     * Normalises the record's URLs. The current-weather URL loses its query, and replacing
     * "current-weather" with "extended-weather-forecast" gives the extended forecast. If that
     * gives nothing, the daily URL's path is tried with "daily-weather-forecast" replaced. An
     * existing extendedForecastUrl is never overwritten by the daily derivation.
     */
    private void updateUrls() {
        try {
            if (currentWeatherUrl != null && currentWeatherUrl.length() > 4) {
                if (currentWeatherUrl.contains("?")) {
                    currentWeatherUrl = currentWeatherUrl.substring(0, currentWeatherUrl.indexOf("?"));
                }
                if (currentWeatherUrl.contains("current-weather")) {
                    extendedForecastUrl = currentWeatherUrl.replace("current-weather", "extended-weather-forecast");
                }
            }
            if (dailyForecastUrl != null && dailyForecastUrl.length() > 4) {
                if (extendedForecastUrl == null || extendedForecastUrl.length() < 4) {
                    if (dailyForecastUrl.contains("?")) {
                        String temp = dailyForecastUrl.substring(0, dailyForecastUrl.indexOf("?"));
                        if (temp.contains("daily-weather-forecast")) {
                            extendedForecastUrl = temp.replace("daily-weather-forecast", "extended-weather-forecast");
                        }
                    }
                }
                // The day value runs from "day=" to the first "&" or to the end, and becomes a
                // slot: "…/daily-weather-forecast/123?day=2&lang=en" turns into
                // "…?day=%s&lang=en".
                if (dailyForecastUrl.contains("day=")) {
                    String dayStr = dailyForecastUrl.substring(dailyForecastUrl.indexOf("day="), dailyForecastUrl.length());
                    if (dayStr != null) {
                        if (dayStr.contains("&")) {
                            dayStr = dayStr.substring(0, dayStr.indexOf("&"));
                        }
                    } else {
                        dayStr = null;
                    }
                    if (dayStr != null && dailyForecastUrl.contains(dayStr)) {
                        dailyForecastUrl = dailyForecastUrl.replace(dayStr, "day=%s");
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Takes a screenshot for the activity background first. It then appends the partner query
     * parameter, using "&" when the URL already has a query and "?" otherwise, and opens the
     * result in a custom tab with the orange colour resource. A null URL ends in the catch and
     * nothing opens.
     */
    private void openWeatherPage(String url) {
        try {
            captureScreenshot();
            String extraText = "";
            if (url.contains("?")) {
                extraText = "&partner=YOUR_PARTNER_ID";
            } else {
                extraText = "?partner=YOUR_PARTNER_ID";
            }
            url = url + extraText;
            AnalyticsLogger.getInstance().openCustomTab(getLockActivity(), AppConfig.appContext.getResources().getColor(R.color.color_orange), url, url);

        } catch (Exception e) {

        }
    }

    /**
     * Turns rootView's drawing cache into a bitmap, stores it as AppConfig.placeholderDrawable and
     * asks the activity to apply it as its background. The drawing cache stays enabled afterwards.
     * If the cache cannot be created, the exception is caught and the background stays as it was.
     */
    private void captureScreenshot() {
        try {
            if (rootView != null) {
                rootView.setDrawingCacheEnabled(true);
                Bitmap bitmapDrawable = Bitmap.createBitmap(rootView.getDrawingCache());
                if (bitmapDrawable != null && !bitmapDrawable.isRecycled()) {
                    AppConfig.placeholderDrawable = new BitmapDrawable(getResources(), bitmapDrawable);
                    if (AppConfig.placeholderDrawable != null) {
                        ((LockScreenActivity) getActivity()).applyBackground();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Resolves a resource by name, for example ("weather_7", "drawable", package). getIdentifier
     * returns 0 when no such resource exists, and any exception also yields 0, so callers need
     * only check for a positive id.
     */
    private int getResourceId(String pVariableName, String pResourcename, String pPackageName) {

        try {
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Asks Play services whether device settings allow high-accuracy updates every 10 s, at
     * fastest every 5 s, and always offers the dialog to change them. connect() is asynchronous.
     * The callback fetches by device location on success, shows the system dialog when a
     * resolution exists, and falls back to the tracker when settings cannot change. Other status
     * codes do nothing.
     */
    private void requestLocationSettings(Context context) {
        try {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();


            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);


            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {

                        // Settings already allow location, so the device location is fetched with
                        // hasValidLocation true, which skips a task without coordinates.
                        case LocationSettingsStatusCodes.SUCCESS:
                            hasValidLocation = true;
                            locationKey = -1;
                            loadWeather(locationKey);
                            break;

                        // The dialog's outcome goes to the activity with request code 121, not to
                        // this fragment.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {

                                // Show the dialog that lets the user turn on location
                                status.startResolutionForResult(getLockActivity(), 121);

                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (Exception e) {
                                // Ignore the error.
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Settings cannot be changed from here; fall back to the tracker.
                            try {

                                // Uses the tracker that loadLocationWeather created before calling
                                // this; isOffLocation picks this fragment or null as the listener.
                                if (isOffLocation) {
                                    locationTracker.requestUpdates(getSelf());
                                } else {
                                    locationTracker.requestUpdates(null);
                                }

                            } catch (Exception e) {
                                // Ignore the error.
                            }

                            break;
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    //-------------------------------------------------------------------------
    // Both fine and coarse location permissions must be granted
    //-------------------------------------------------------------------------
    private boolean hasLocationPermission() {
        return (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The refresh path. checkSession runs first to set isOffLocation, then a new tracker is asked
     * whether it has a location. Without one, hasValidLocation is cleared; on API 20 and above the
     * settings check decides what follows, while older versions request tracker updates directly.
     * With a location, loadWeather(-1) runs, which builds its own tracker and replaces this one in
     * the field.
     */
    private void loadLocationWeather() {
        try {
            checkSession();
            locationTracker = new LocationTracker(getLockActivity());
            if (locationTracker != null && !locationTracker.hasLocation()) {
                hasValidLocation = false;
                if (Build.VERSION.SDK_INT >= 20) {
                    requestLocationSettings(getLockActivity());
                } else if (isOffLocation) {
                    locationTracker.requestUpdates(getSelf());
                } else {
                    locationTracker.requestUpdates(null);
                }
            } else {
                hasValidLocation = true;
                locationKey = -1;
                loadWeather(locationKey);
            }
        } catch (Exception ex) {

        }
    }

}
