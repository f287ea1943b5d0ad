/*
 * Gathers the app's shared helpers behind one lazily created singleton: preference access, device
 * ids and network checks, Crashlytics and OneSignal logging, cursor readers that copy local SQLite
 * tables into static caches (AppConfig, GalleryState, AppCache, ContentCache, ScoreCache), file
 * downloads, and small dialogs and intents. Most helpers take no context and use
 * AppConfig.appContext, so that field must be set before any call. Database work goes through
 * AppDatabase, reading with rawQuery and writing through update, delete and insert wrappers that
 * drop errors. Loaders rebuild their caches on each run, so screens read a cache after calling the
 * matching load method.
 */
package app.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.org.chromium.customtab.ActionBroadcastReceiver;
import app.org.chromium.customtab.CustomTabManager;
import app.org.chromium.customtab.WebFallbackOpener;
import app.seltera.apps.AppCache;
import app.seltera.apps.AppContext;
import app.seltera.apps.AppItem;
import app.seltera.campaign.CampaignData;
import app.seltera.campaign.MessageDialog;
import app.seltera.category.ContentItem;
import app.seltera.category.ContentCache;
import app.seltera.channels.ChannelItem;
import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.seltera.gallery.GalleryAdapter2;
import app.seltera.gallery.GalleryState;
import app.seltera.gallery.ThemeGroup;
import app.seltera.gallery.ThemeItem;
import app.seltera.horoscope.ZodiacFeedTask;
import app.seltera.redeemucoins.PartnerOption;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.seltera.redeemucoins.Voucher;
import app.seltera.redeemucoins.Voucher2;
import app.seltera.state.CricketScore;
import app.seltera.state.ScoreCache;
import app.tasks.ImageSaveTask;
import app.tasks.AuthTask;
import app.tasks.ThemeDownloader;
import app.tasks.ClickReportTask;
import app.tasks.FragmentListTask;
import app.tasks.LocationTask;
import app.tasks.RewardPostbackTask;
import app.tasks.UuidUpdateTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.network.api.ApiClient;
import com.network.api.ApiResult;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The app's hub of helpers: preferences, device ids, network state, event logging, the local
 * tables the screens read, image files, and the small dialogs and intents the screens share.
 * Preferences are the default SharedPreferences of AppConfig.appContext.
 */
public class AnalyticsLogger {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsLogger instance;
    private static final String LOG_TAG = "Seltera";
    /**
     * Pattern of the stamps written by saveUserProfile and onItemsShown and parsed back by
     * isExpired; changing it stops stamps already stored from parsing.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy HH:mm";
    /** A content list whose first item was updated longer ago than this is reloaded. */
    private static final long CONTENT_EXPIRY_MS = 6 * 60 * 60 * 1000L;

    /**
     * Typeface cache keyed by asset name and filled by typeface(); a failed load is cached as
     * Typeface.DEFAULT, so that asset is not tried again.
     */
    private final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static AnalyticsLogger getInstance() {
        if (instance == null) {
            instance = new AnalyticsLogger();
        }
        return instance;
    }

    private AnalyticsLogger() {
    }

    // ---------------------------------------------------------------- preferences

    private SharedPreferences prefs() {
        // Lazily binds the shared AppConfig.preferences field, so every getter and saver works
        // even if initPreferences was never called, as long as AppConfig.appContext is set.
        if (AppConfig.preferences == null) {
            AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(AppConfig.appContext);
        }
        return AppConfig.preferences;
    }

    /**
     * Copies the stored language, country and notification settings into AppConfig at startup; the
     * current AppConfig values serve as defaults when nothing was saved.
     */
    public void initPreferences() {
        prefs();
        AppConfig.languageCode = getString("LangaugeKey", AppConfig.languageCode);
        AppConfig.countryCode = getString("geoCountryCode", AppConfig.countryCode);
        AppConfig.notificationsEnabled = getBoolean("isNotification", true);
        // The stored "Auth" token is used only when no token is in memory, so a token set earlier
        // in this run wins.
        if (AppConfig.localeName == null) {
            AppConfig.localeName = getString("Auth", null);
        }
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    /**
     * All savers use apply(), so the write reaches disk asynchronously while readers in the same
     * process see the new value at once.
     */
    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    // ---------------------------------------------------------------- device

    /** The stored device id (IMEI where readable, else a generated one); also set in AppConfig.deviceId. */
    @SuppressWarnings("MissingPermission")
    public String getImei() {
        // A value stored by an earlier call wins, so the id stays the same across runs even if the
        // telephony answer later differs.
        String imei = getString("imei", null);
        if (imei == null) {
            try {
                // getDeviceId can throw without the phone-state permission or return null on
                // devices without telephony; both cases fall through to the generated id.
                TelephonyManager tm = (TelephonyManager) AppConfig.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            } catch (Exception e) {
            }
            // Values shorter than five characters are also replaced; the generated id is the first
            // 15 hex digits of a random UUID, the length of an IMEI.
            if (imei == null || imei.length() < 5) {
                imei = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
            }
            saveString("imei", imei);
        }
        // Set on every call, so AppConfig.deviceId is filled even when the id came from
        // preferences.
        AppConfig.deviceId = imei;
        return imei;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(AppConfig.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The platform user agent, URL-encoded, since callers put it in query strings. */
    public String getUserAgent() {
        try {
            // String.valueOf turns a missing property into the text "null" instead of failing; the
            // encoder then escapes the value for a query string.
            return URLEncoder.encode(String.valueOf(System.getProperty("http.agent")), "UTF-8");
        } catch (Exception e) {
            return "Android";
        }
    }

    private int getVersionCode() {
        try {
            // Compared against the stored outdatedVersion by isUpdateRequired; a failed package
            // lookup gives 0.
            return AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public void saveScreenSize() {
        // Saved so loadScreenSize can restore the measured size in a later process before any
        // activity measures the display; until a save happens both load as 0.
        saveInt("screenWidth", AppConfig.screenWidth);
        saveInt("screenHeight", AppConfig.screenHeight);
    }

    public void loadScreenSize() {
        AppConfig.screenWidth = getInt("screenWidth", 0);
        AppConfig.screenHeight = getInt("screenHeight", 0);
    }

    public boolean isKeyguardLocked() {
        KeyguardManager km = (KeyguardManager) AppConfig.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service reads as not locked.
        return km != null && km.isKeyguardLocked();
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which is the
            // not-installed answer here.
            AppConfig.appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Drawable getAppIcon(String packageName) {
        try {
            return AppConfig.appContext.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            // AppContext.defaultIcon is returned when the package is gone or its icon cannot be
            // loaded.
            return AppContext.defaultIcon;
        }
    }

    // ---------------------------------------------------------------- network

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppConfig.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Wi-Fi, or a mobile network faster than 2G. */
    public boolean isFastNetwork() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) return false;
        // Any connected network that is not mobile (Wi-Fi, Ethernet and others) counts as fast.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        // The listed subtypes are the 2G radio technologies; every other mobile subtype, unknown
        // ones included, counts as fast.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /** Images are fetched on a fast network, or on any network when the item asks for it. */
    public boolean canDownloadNow(boolean allowed, boolean requireStorage) {
        // Example: on EDGE with allowed false the answer is false; with allowed true it is true
        // while connected, and with requireStorage it also needs mounted external storage.
        return (isFastNetwork() || (allowed && isNetworkAvailable())) && (!requireStorage || isStorageReady());
    }

    public RetryPolicy getDefaultRetryPolicy() {
        // 20-second timeout with one retry; the backoff multiplier is Volley's default.
        return new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    public RetryPolicy getNoRetryPolicy() {
        // Same 20-second timeout but no retry, so a timed-out request fails after a single
        // attempt.
        return new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    // ---------------------------------------------------------------- logging

    private void log(String event, String detail) {
        // Lines go to Crashlytics' log buffer at INFO under LOG_TAG as "event: detail", or as the
        // bare event when detail is null.
        Crashlytics.log(Log.INFO, LOG_TAG, detail == null ? event : event + ": " + detail);
    }

    public void logWebServiceExecute(String ws) {
        log("Execute", ws);
    }

    public void logWebServiceSuccess(String ws) {
        log("Success", ws);
    }

    public void logWebServiceFailure(String ws, String reason) {
        Crashlytics.log(Log.ERROR, LOG_TAG, "Failure: " + ws + " (" + reason + ")");
    }

    /** A request that timed out without an answer. */
    public void logWebService(String ws) {
        Crashlytics.log(Log.WARN, LOG_TAG, "Timeout: " + ws);
    }

    public void logLevelAchieved(String level) {
        log("Level", level);
    }

    public void logPageView(String page) {
        log("PageView", page);
    }

    public void logPageView(Context context, boolean deepLink) {
        log("PageView", context.getClass().getSimpleName() + (deepLink ? " (link)" : ""));
    }

    public void logSettingsClick(String label) {
        log("Settings", label);
    }

    public void logEarningLimitReached(String limit) {
        log("EarningLimit", limit);
    }

    public void logDailyActiveUser() {
        // The day key has no time part, so the first call of each calendar day logs once and later
        // calls that day return without logging.
        String today = formatDate(System.currentTimeMillis(), "dd-MM-yyyy");
        if (!today.equals(getString("lastActiveDay", null))) {
            saveString("lastActiveDay", today);
            log("DailyActiveUser", today);
        }
    }

    public void logGuestLogin() {
        // Logs whatever AppConfig.deviceId holds; getImei or uploadImei fills it.
        log("GuestLogin", AppConfig.deviceId);
    }

    public void logSignUp(String imei, String androidId, int versionCode) {
        log("SignUp", imei + ", " + androidId + ", " + versionCode);
    }

    public void logCashoutInit(int partnerId, int amount) {
        log("CashoutInit", partnerId + ", " + amount);
    }

    public void logItemSelected(String title, String channelName, Object category, int itemId, boolean fromList) {
        log("ItemSelected", channelName + " / " + category + " / " + itemId + " / " + title);
    }

    public void logNotificationEvent(String label, int enabled, boolean fromSettings) {
        log("Notification", label + " = " + enabled);
    }

    public void logThemeApplied(String name, String category) {
        log("ThemeApplied", name + " / " + category);
    }

    public void logThemeDownload(String name, String category) {
        log("ThemeDownload", name + " / " + category);
    }

    public void logVideoComplete(String videoId, String channelName, String url, int position) {
        log("VideoComplete", channelName + " / " + videoId + " / " + url + " / " + position);
    }

    public void submitStatus(String event, String status) {
        log(event, status);
    }

    public void sendOneSignalTag(String key, String value) {
        OneSignal.sendTag(key, value);
    }

    public void sendLocationTags(String countryCode, String city, String state) {
        sendOneSignalTag("country", countryCode);
        sendOneSignalTag("city", city);
        sendOneSignalTag("state", state);
    }

    /**
     * Keeps the memory flag, the isNotification preference read by initPreferences, the OneSignal
     * subscription and the all_notification tag ("1" or "0") in step.
     */
    public void setNotificationEnabled(boolean enabled) {
        AppConfig.notificationsEnabled = enabled;
        saveBoolean("isNotification", enabled);
        OneSignal.setSubscription(enabled);
        sendOneSignalTag("all_notification", enabled ? "1" : "0");
    }

    /** A reward credited by an ad network, logged as a purchase and reported to the backend postback. */
    public void reportReward(int amount, String transactionId, String network) {
        // The amount becomes the item price and the item id joins network and transaction id, so
        // network "x" with id "42" gives "x:42".
        Answers.getInstance().logPurchase(new PurchaseEvent().putItemPrice(BigDecimal.valueOf(amount))
                .putItemId(network + ":" + transactionId).putSuccess(true));
        // Built as a query string from the raw values and sent on the thread pool, so the caller
        // never waits for the postback.
        new RewardPostbackTask("network=" + network + "&transactionId=" + transactionId + "&amount=" + amount
                + "&imei=" + AppConfig.deviceId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Offer walls (GalvaTia, SuperRewards, the generic wall) are not available: nothing is shown. */
    public void initGalvaTia(Context context) {
        log("Offerwall", "GalvaTia");
    }

    public void showSuperRewards(Context context) {
        log("Offerwall", "SuperRewards");
    }

    public void showOfferwall() {
        log("Offerwall", "Offerwall");
    }

    public void initIronSource(RedeemCoinsActivity activity) {
        log("Offerwall", "IronSource");
    }

    // ---------------------------------------------------------------- account

    public boolean isUserLoggedIn() {
        // AppDatabase's loadUserSession runs only while both AppConfig.localeName and
        // AppConfig.userEmail are null, so later calls skip the database reload.
        if (AppConfig.localeName == null && AppConfig.userEmail == null) {
            AppDatabase.getInstance().loadUserSession();
        }
        // Logged in means some unlokar_user row has an imei; the answer is also stored in
        // AppConfig.isLoggedIn, and a database error reads as not logged in.
        AppConfig.isLoggedIn = hasNonNullValue(null, "unlokar_user", "imei");
        return AppConfig.isLoggedIn;
    }

    /** A registered account (an e-mail on record), not a guest. */
    public boolean isUserLoggedIn2() {
        // The e-mail must be non-empty and not the literal text "null", which org.json's optString
        // yields for a JSON null.
        return isUserLoggedIn() && AppConfig.userEmail != null && !AppConfig.userEmail.equalsIgnoreCase("null")
                && AppConfig.userEmail.length() > 0;
    }

    public void saveAuthToken(String token) {
        AppConfig.localeName = token;
        // The token is kept in three places: AppConfig.localeName, the "Auth" preference and the
        // auth column of every unlokar_user row; a database error leaves the first two updated.
        saveString("Auth", token);
        try {
            AppDatabase.getInstance().ensureWritable(null).execSQL("UPDATE unlokar_user SET auth = ?", new Object[]{token});
        } catch (Exception e) {
        }
    }

    /** Fetches a fresh auth token through the "at" call. */
    public void requestAuthentication() {
        new AuthTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "auth");
    }

    /**
     * The e-mail login: GET path on the REST base; on success stores the returned user with the
     * password and the token. Returns the body, whose responseCode the caller reads.
     */
    public String requestAccessToken(String path, String password, String imei, String ws) {
        // The result comes back directly, so the call waits for the response on the calling
        // thread.
        ApiResult result = ApiClient.getInstance().get(path, ws);
        String body = result.getBody();
        // A non-200 status or a null body skips all storing and returns the body as received,
        // which may be null.
        if (result.getStatusCode() == 200 && body != null) {
            try {
                JSONObject json = new JSONObject(body);
                JSONObject user = json.optJSONObject("user");
                if (user != null) {
                    saveUserProfile(null, user, password, imei);
                }
                // With a null fallback, optString gives null only when "at" is absent; an empty
                // token is skipped as well.
                String token = json.optString("at", null);
                if (token != null && token.length() > 0) {
                    saveAuthToken(token);
                }
                // Callers read responseCode, so a successful body without one gets "200" added
                // before it is returned; a JSON parse error returns the original body unchanged.
                if (!json.has("responseCode")) {
                    json.put("responseCode", "200");
                    body = json.toString();
                }
            } catch (Exception e) {
            }
        }
        return body;
    }

    /** Replaces the local account with the user the backend returned, then reloads the session. */
    public void saveUserProfile(Object unused, JSONObject user, Object password, String imei) {
        // An explicit password wins over the one in the user object, which falls back to null when
        // absent.
        String pw = password != null ? password.toString() : user.optString("password", null);
        // The row stamp is the current time in DATE_FORMAT; optInt gives 0 for missing balances.
        AppDatabase.getInstance().seedInitialData(user.optString("userName", null), user.optString("phoneNumber", null),
                user.optString("emailId", null), pw, user.optString("dateOfBirth", null), user.optString("gender", null),
                user.optString("pinCode", null), user.optString("maritalStatus", null), user.optString("education", null),
                user.optString("occupation", null), user.optString("hobbies", null), user.optInt("virtualPointsBalance"),
                user.optInt("tottalUCoinEarnings"), formatDate(System.currentTimeMillis(), DATE_FORMAT), imei,
                user.optString("referralCode", null));
        // optString without a fallback gives "" for a missing key, which parseBoolean turns into
        // false.
        saveVerificationFlags(user.optString("verified"), user.optString("smsVerified"));
        // Re-applies the stored token so the fresh account data carries it too; with no stored
        // token nothing is written.
        String token = getString("Auth", null);
        if (token != null) {
            saveAuthToken(token);
        }
        // Reloaded last, after the token is back in place.
        AppDatabase.getInstance().loadUserSession();
        AppConfig.isLoggedIn = true;
    }

    /** The server's "true"/"false" flags, saved as the booleans the badges and the profile form read. */
    public void saveVerificationFlags(String emailVerified, String smsVerified) {
        saveBoolean("Email", Boolean.parseBoolean(emailVerified));
        saveBoolean("Mobile", Boolean.parseBoolean(smsVerified));
    }

    public void saveReferralInfo(JSONObject json) {
        AppDatabase.getInstance().saveReferralData(json.optString("referralCode", null), json.optJSONArray("referrals"),
                json.optString("inviteesCount", null), json.optString("installCount", null), json.optString("amountReferals", null));
    }

    public void uploadImei() {
        // getImei runs first so AppConfig.deviceId is set before UuidUpdateTask starts.
        getImei();
        new UuidUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refreshGeoLocation() {
        new LocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True while the backend has reported this version outdated (AccountVerifier records the
     * version it saw); showDialog opens the update dialog then.
     */
    public boolean isUpdateRequired(boolean showDialog) {
        // With no stored outdatedVersion the default -1 is below any version code, so the answer
        // is false; stored 57 with version code 57 gives true, with 58 false.
        boolean required = getInt("outdatedVersion", -1) >= getVersionCode();
        if (required && showDialog) {
            AccountVerifier.getInstance(AppConfig.appContext).show(1);
        }
        return required;
    }

    /** Age in whole years from the date of birth on record (AppConfig.userId), 0 when unknown. */
    public int getAge() {
        // Tried in order; non-lenient parsing stops one layout from misreading another, so
        // "1990-05-12" fails dd-MM-yyyy (day 1990) and matches yyyy-MM-dd.
        String[] formats = {"dd-MM-yyyy", "yyyy-MM-dd", "dd-MMMM-yyyy"};
        for (String format : formats) {
            try {
                Calendar dob = Calendar.getInstance();
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
                parser.setLenient(false);
                // A null or unparsable AppConfig.userId throws and moves on to the next layout;
                // after all three fail the age is 0.
                dob.setTime(parser.parse(AppConfig.userId));
                Calendar now = Calendar.getInstance();
                int age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                // A birthday not yet reached this year takes a year off: a birth day-of-year of
                // 200 and today's 150 give the year difference minus one.
                if (now.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) age--;
                return age;
            } catch (Exception e) {
            }
        }
        return 0;
    }

    public void incrementUnlockCount() {
        saveInt("unlockCount", getInt("unlockCount", 0) + 1);
    }

    // ---------------------------------------------------------------- validation and text

    public boolean isValidText(String text) {
        // Rejects null, blank and the literal text "null" in any case, ignoring surrounding
        // whitespace.
        return text != null && text.trim().length() > 0 && !text.trim().equalsIgnoreCase("null");
    }

    public boolean areBothNonEmpty(String first, String second) {
        return isValidText(first) && isValidText(second);
    }

    public boolean isValidEmail(String email) {
        // Trimmed before matching, so surrounding spaces still pass the platform's
        // Patterns.EMAIL_ADDRESS.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public boolean isValidEmail(EditText field) {
        return field != null && isValidEmail(field.getText().toString());
    }

    public boolean isValidPhone(EditText field) {
        // After trimming, accepts 10 to 13 digits with an optional leading plus: "+1234567890"
        // passes, while spaces or dashes inside, as in "12345 67890", fail.
        return field != null && field.getText().toString().trim().matches("\\+?[0-9]{10,13}");
    }

    public String formatDate(long millis, String pattern) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // Locale.ENGLISH keeps month names and digits the same whatever the device language.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    /** A date of birth as the profile shows it ("dd-MMMM-yyyy") in ISO form ("yyyy-MM-dd"). */
    public String toIsoDate(String date) {
        try {
            // A value in any other layout, or null, makes the parse throw and is returned
            // unchanged.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    .format(new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    /** The video id ("v" parameter, or the last path segment of a youtu.be link) of a YouTube URL. */
    public String getYouTubeVideoId(String url) {
        if (url == null) return null;
        try {
            Uri uri = Uri.parse(url);
            // A watch URL with v=abc gives "abc"; a short link whose path is /abc has no v
            // parameter and gives its last path segment "abc".
            String v = uri.getQueryParameter("v");
            return v != null ? v : uri.getLastPathSegment();
        } catch (Exception e) {
            // Only a parse failure returns the input itself.
            return url;
        }
    }

    public String extractVersionParam(String url) {
        return getYouTubeVideoId(url);
    }

    // ---------------------------------------------------------------- fonts and views

    private Typeface typeface(String asset) {
        // Asset fonts are created once per name and reused, instead of loading the file again for
        // every view.
        Typeface face = typefaces.get(asset);
        if (face == null) {
            try {
                face = Typeface.createFromAsset(AppConfig.appContext.getAssets(), asset);
            } catch (Exception e) {
                face = Typeface.DEFAULT;
            }
            typefaces.put(asset, face);
        }
        return face;
    }

    private void setTypeface(View view, Typeface face) {
        // Views that are not TextViews are ignored, so callers can pass any view.
        if (view instanceof TextView && face != null) {
            ((TextView) view).setTypeface(face);
        }
    }

    public void applyFont(View view, String asset) {
        setTypeface(view, typeface(asset));
    }

    public void applySemiboldFont(View view) {
        applyFont(view, "MyriadPro-Bold.otf");
    }

    public void applyBoldFont(View view) {
        applyFont(view, "MyriadPro-Bold.otf");
    }

    public void applyRobotoFont(View view) {
        // A system family rather than an asset, so it bypasses the typeface cache.
        setTypeface(view, Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public void applyRobotoBoldFont(View view) {
        setTypeface(view, Typeface.create("sans-serif", Typeface.BOLD));
    }

    public void styleHeading(TextView view) {
        applyRobotoBoldFont(view);
    }

    public void styleText(TextView view) {
        applyRobotoFont(view);
    }

    /** Drops the drawables and listeners of a view tree that is going away, so its bitmaps can be freed. */
    public void releaseViews(View view) {
        if (view == null) return;
        try {
            // Background and image drawables are dropped first so the views stop referencing their
            // bitmaps; any error ends the walk with the views cleared so far left cleared.
            view.setBackground(null);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    releaseViews(group.getChildAt(i));
                }
                // Children are visited before removal; AdapterView is left unemptied because its
                // removeAllViews throws UnsupportedOperationException.
                if (!(view instanceof AdapterView)) {
                    group.removeAllViews();
                }
            }
        } catch (Exception e) {
        }
    }

    public void setNotificationEnabled(View view) {
        releaseViews(view);
    }

    public void collectMemory() {
        // System.gc is only a hint that the runtime may ignore.
        System.gc();
    }

    public Drawable getLoadingDrawable() {
        ProgressBarDrawable drawable = new ProgressBarDrawable();
        // Bar width in pixels: 6 here for full-size placeholders, 3 in getSmallLoadingDrawable.
        drawable.setBarWidth(6);
        return drawable;
    }

    public Drawable getSmallLoadingDrawable() {
        ProgressBarDrawable drawable = new ProgressBarDrawable();
        drawable.setBarWidth(3);
        return drawable;
    }

    /** The applied theme's image, or null when none is applied. */
    public Drawable getThemeBackground() {
        // AppConfig.backgroundDrawable caches the decoded theme; saveAppliedTheme resets it to
        // null so the next call decodes the new file.
        if (AppConfig.backgroundDrawable != null) {
            return AppConfig.backgroundDrawable;
        }
        String path = getString("appliedThemePath", null);
        if (path != null && new File(path).exists()) {
            // decodeFile returns null for a missing or unreadable image, which leaves the cache
            // empty and returns null.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                AppConfig.backgroundDrawable = new BitmapDrawable(AppConfig.appContext.getResources(), bitmap);
            }
        }
        return AppConfig.backgroundDrawable;
    }

    // ---------------------------------------------------------------- lock screen

    /** Lets the activity show over the keyguard, full screen. */
    public void configureWindow(LockScreenActivity activity) {
        if (activity == null) return;
        // FLAG_SHOW_WHEN_LOCKED lets the window appear above the keyguard; FLAG_FULLSCREEN hides
        // the status bar.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void openLockScreen(boolean newTask) {
        Intent intent = new Intent(AppConfig.appContext, LockScreenActivity.class);
        // NEW_TASK is needed because the start comes from the application context; CLEAR_TOP, when
        // asked, finishes activities above an existing LockScreenActivity instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (newTask ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
        AppConfig.appContext.startActivity(intent);
    }

    /** A swipe on a lock-screen item: reported as a click for the slot. */
    public void runSyncTasks(String direction, int slot) {
        new ClickReportTask(direction, slot).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Remembers that an item was opened from the lock screen, so the screen returns to it unlocked. */
    public void markCampaignLocked() {
        // Records whether the keyguard was locked at the moment the item opened.
        saveBoolean("campaignOpenedOnLock", isKeyguardLocked());
    }

    public void updateLockscreenState(int position, int lastPosition, boolean reset) {
        saveScrollState("lockscreen", position, lastPosition, reset);
    }

    private void saveScrollState(String key, int position, int lastPosition, boolean reset) {
        // reset stores -1 and clears the end flag; otherwise AtEnd is true once position reaches
        // lastPosition, so position 9 of 9 gives true and 8 gives false.
        saveInt(key + "Position", reset ? -1 : position);
        saveBoolean(key + "AtEnd", !reset && position >= 0 && position >= lastPosition);
    }

    public void showLoadError(Context context, boolean noNetwork, boolean silent) {
        if (silent || context == null) return;
        // noNetwork forces the no-internet text; otherwise a live connectivity check decides, and
        // the server-error text shows only while a network is up.
        Toast.makeText(context, context.getString(noNetwork || !isNetworkAvailable() ? R.string.internetrequired
                : R.string.server_error_messg), Toast.LENGTH_SHORT).show();
    }

    public void onItemsShown(LockScreenActivity activity, int kind) {
        // One key per kind, such as lastShown_2, holding the time in DATE_FORMAT.
        saveString("lastShown_" + kind, formatDate(System.currentTimeMillis(), DATE_FORMAT));
    }

    public void showNewContentToast(LockScreenActivity activity, int kind) {
        if (activity != null) {
            Toast.makeText(activity, activity.getString(R.string.toast_galleryupdated), Toast.LENGTH_SHORT).show();
        }
        onItemsShown(activity, kind);
    }

    public MessageDialog createErrorDialog(Context context, String type) {
        // Every type gets the same no-internet message.
        MessageDialog dialog = new MessageDialog();
        dialog.showMessage(context, R.string.interneterrortitle, R.string.internetrequired, context.getString(R.string.ok));
        return dialog;
    }

    // ---------------------------------------------------------------- links

    public void openCustomTab(Context context, int toolbarColor, String url, String imageUrl) {
        // A null URL is ignored.
        if (url == null) return;
        try {
            // The menu's share goes to ActionBroadcastReceiver, which shares the page's current URL.
            Intent share = new Intent(context, ActionBroadcastReceiver.class).putExtra("app.org.chromium.customtab.ACTION_SOURCE", 1);
            // Request code 1 with an equal intent means every custom tab reuses one PendingIntent
            // for its share item.
            CustomTabsIntent intent = new CustomTabsIntent.Builder().setToolbarColor(toolbarColor).setShowTitle(true)
                    .addMenuItem("Share", PendingIntent.getBroadcast(context, 1, share, PendingIntent.FLAG_MUTABLE)).build();
            // A context that is not an activity cannot start an activity without NEW_TASK, so the
            // tab is launched directly with that flag.
            if (!(context instanceof Activity)) {
                intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.launchUrl(context, Uri.parse(url));
            } else {
                // In the browser warmed up by CustomTabManager, else in WebActivity.
                CustomTabManager.openCustomTab((Activity) context, intent, Uri.parse(url), new WebFallbackOpener());
            }
        } catch (Exception e) {
            // Any error building or launching the tab falls back to a plain VIEW intent for the
            // same URL.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);
        }
    }

    /**
     * Starts app indexing of a bound card's link (the adapters call it once per item, and
     * LockScreenActivity.endAppIndexing ends it). No indexing service is served in this build, so
     * nothing is recorded and nothing is opened.
     */
    public void launchThemeDeepLink(LockScreenActivity activity, String title, String link, Object source, int kind) {
    }

    /** Starts app indexing of a shown theme (ended by LockScreenActivity.endAppIndexing); no indexing service is served, so it is logged. */
    public void openThemeShareLink(LockScreenActivity activity, String name, String category) {
        log("AppIndexing", name + " / " + category);
    }

    /** Makes a link of a dialog's text open in a custom tab instead of the browser. */
    public void replaceUrlSpan(final Context context, SpannableStringBuilder builder, final URLSpan span) {
        // Start, end and flags are read before the old span is removed, so the clickable span
        // covers exactly the same text.
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opened with the accent_music1 toolbar colour and no image.
                openCustomTab(context, context.getResources().getColor(R.color.accent_music1), span.getURL(), null);
            }
        }, start, end, flags);
        builder.removeSpan(span);
    }

    /** Open, app info or uninstall for an app of the apps drawer. */
    public void showAppOptionsDialog(final Activity activity, final AppItem item) {
        final String packageName = item.getPackageName();
        // Dialog positions map to the options: 0 launches the app, 1 opens its system info page, 2
        // asks the system to uninstall it.
        String[] options = {"Open", "App info", "Uninstall"};
        new AlertDialog.Builder(activity).setTitle(item.getTitle()).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                if (which == 0) {
                    // getLaunchIntentForPackage returns null for a package without a launcher
                    // activity; the null check below then does nothing.
                    intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                } else if (which == 1) {
                    // The package: URI names the app whose settings page or uninstall prompt
                    // opens.
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
                } else {
                    intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
                }
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        }).show();
    }

    // ---------------------------------------------------------------- database helpers

    private SQLiteDatabase readDb(SQLiteDatabase db) {
        // All reads go through AppDatabase.ensureReadable with the caller's database or null.
        return AppDatabase.getInstance().ensureReadable(db);
    }

    private SQLiteDatabase writeDb() {
        return AppDatabase.getInstance().ensureWritable(null);
    }

    public boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            // sqlite_master lists the schema, so a matching row means the table exists; errors
            // read as absent.
            cursor = readDb(db).rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
            return cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** True when the table holds at least one row with the column set. */
    public boolean hasNonNullValue(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        try {
            // Table and column are joined into the SQL as identifiers, since bind parameters only
            // carry values; the callers here pass fixed names.
            cursor = readDb(db).rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " IS NOT NULL", null);
            // COUNT(*) always yields one row, so the test is on the count; a missing table throws
            // and reads as false.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** Adds a column an older table lacks: INTEGER when numeric, else TEXT. */
    public void addColumnIfMissing(SQLiteDatabase db, String table, String column, boolean numeric) {
        Cursor cursor = null;
        try {
            db = AppDatabase.getInstance().ensureWritable(db);
            // LIMIT 0 returns no rows but still reports the column names, which is all the check
            // needs.
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            boolean missing = cursor.getColumnIndex(column) == -1;
            // Closed and nulled before the ALTER so the finally block does not close it a second
            // time.
            cursor.close();
            cursor = null;
            if (missing) {
                // Existing rows get NULL in the new column.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + (numeric ? " INTEGER" : " TEXT"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private Cursor query(String sql, Object... args) {
        // Every argument is bound as text through String.valueOf, so channel id 12 binds "12";
        // SQLite applies the column's numeric affinity when comparing.
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        // The caller owns the returned cursor and must close it; every caller here does so in
        // finally.
        return readDb(null).rawQuery(sql, params);
    }

    private String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the result gives null rather than an exception, so older tables
        // without newer columns still load.
        return index < 0 ? null : cursor.getString(index);
    }

    private int number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column and an SQL NULL both read as 0.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    private void update(String table, ContentValues values, String where, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        try {
            // Write errors are swallowed, so a failed update looks the same to callers as one that
            // matched no rows.
            writeDb().update(table, values, where, params);
        } catch (Exception e) {
        }
    }

    private void delete(String table, String where, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        try {
            // A null where, as in clearCampaignData, deletes every row of the table.
            writeDb().delete(table, where, params);
        } catch (Exception e) {
        }
    }

    /** Creates the account tables a fresh install lacks, keeping their rows. */
    public void syncDatabases() {
        AppDatabase db = AppDatabase.getInstance();
        db.createUserTable(false);
        db.createMasterTable(false);
        db.createImpressionTable(false);
        db.createUserEarningTable(false);
        db.createChannelTable(false);
        db.createReferralTable(false);
        db.createCampaignTable();
    }

    // ---------------------------------------------------------------- channels

    private String channelColumn(String kind) {
        // Columns are named per language: kind "Name" gives channelName_hi when
        // AppConfig.languageCode is "hi" and channelName_en for any other code.
        return "channel" + kind + "_" + ("hi".equals(AppConfig.languageCode) ? "hi" : "en");
    }

    /**
     * Fills AppConfig.channelsCache from funlocker_channels in the chosen language, and
     * ContentCache.subCategoriesByCategory with the displayed channels of each category (parentId).
     */
    public void loadChannels() {
        Cursor cursor = null;
        try {
            cursor = query("SELECT * FROM funlocker_channels");
            SparseArray<ChannelItem> channels = new SparseArray<>();
            SparseArray<ArrayList<Integer>> byCategory = new SparseArray<>();
            while (cursor.moveToNext()) {
                int id = number(cursor, "channelId");
                // Every channel, shown or not, goes into the id lookup; only displayflag 1
                // channels are listed under their parent category.
                channels.put(id, new ChannelItem(id, number(cursor, "parentId"), text(cursor, channelColumn("Name"))));
                if (number(cursor, "displayflag") != 1) continue;
                // A parent's list is created when its first displayed channel is seen, then
                // channels append in table order.
                if (byCategory.get(number(cursor, "parentId")) == null) byCategory.put(number(cursor, "parentId"), new ArrayList<Integer>());
                byCategory.get(number(cursor, "parentId")).add(id);
            }
            // Both caches are swapped only after the whole cursor is read, so an error midway
            // keeps the previous caches.
            AppConfig.channelsCache = channels;
            ContentCache.subCategoriesByCategory = byCategory;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private String channelField(int channelId, String column) {
        Cursor cursor = null;
        try {
            cursor = query("SELECT " + column + " FROM funlocker_channels WHERE channelId = ?", channelId);
            // No row gives null, which callers turn into their fallback.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public String getChannelName(int channelId, String fallback) {
        String name = channelField(channelId, channelColumn("Name"));
        // The fallback covers both a missing channel and a null name in the language column.
        return name != null ? name : fallback;
    }

    public String getChannelTitle(int channelId) {
        return getChannelName(channelId, null);
    }

    /** The lock-screen category's title (0 themes, 1 photos, 2 music, 3 videos, 4 news). */
    public String getCategoryName(int categoryId) {
        int[] titles = {R.string.themes, R.string.photos, R.string.music, R.string.vid, R.string.news};
        // Ids outside 0 to 4 give null.
        return categoryId >= 0 && categoryId < titles.length ? AppConfig.appContext.getString(titles[categoryId]) : null;
    }

    /** The channel's type number (0 for content channels fed by the content reader, or unknown). */
    public int getChannelType(int channelId) {
        try {
            // parseInt of a null or non-numeric value throws and reads as 0.
            return Integer.parseInt(channelField(channelId, "channelType"));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The subscribed channel ids, from the comma-separated channel_master row. */
    public ArrayList<String> getSubscribedChannels(boolean includeEmpty) {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query("SELECT subscribed_channel FROM channel_master");
            // Only the first channel_master row is read.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                // Brackets are stripped so "1,2" and "[1, 2]" split alike; "[3, ,5]" gives 3, ""
                // and 5 with includeEmpty, else 3 and 5.
                for (String id : cursor.getString(0).replace("[", "").replace("]", "").split(",")) {
                    if (includeEmpty || id.trim().length() > 0) ids.add(id.trim());
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    public ArrayList<Integer> getChannelIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String id : getSubscribedChannels(false)) {
            try {
                // Entries that are not whole numbers are skipped instead of failing the list.
                ids.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
            }
        }
        return ids;
    }

    public void onChannelsUpdated() {
        // The channel cache is reloaded before the section cache is cleared, so the next gallery
        // view rebuilds from the new channels.
        loadChannels();
        GalleryState.sectionCache.clear();
    }

    public void onSignUpSuccess() {
        AppDatabase.getInstance().loadUserSession();
        AppConfig.isLoggedIn = true;
        saveInt("LaunchCount", getInt("LaunchCount", 0) + 1);
    }

    // ---------------------------------------------------------------- campaigns and content

    /** Reads unlokar_campaign into AppConfig.channelItems, by channel. */
    public void loadCampaigns(boolean force) {
        // Without force the cached map is reused, so a table change needs a forced reload, as
        // refreshCampaignsIfNeeded does.
        if (!force && AppConfig.channelItems != null) return;
        Cursor cursor = null;
        try {
            // ORDER BY id keeps each channel's list in insertion order.
            cursor = query("SELECT * FROM unlokar_campaign ORDER BY id");
            SparseArray<ArrayList<CampaignData>> items = new SparseArray<>();
            while (cursor.moveToNext()) {
                CampaignData data = new CampaignData();
                data.setAdId(number(cursor, "adId"));
                data.setCampaignId(number(cursor, "campain_id"));
                data.setCampaignType(number(cursor, "campaignType"));
                data.setChannelId(number(cursor, "channelId"));
                data.setImagePath(text(cursor, "imageUrl"));
                data.setAdClickUrl(text(cursor, "advClickUrl"));
                data.setSponsoredName(text(cursor, "sourceName"));
                // Rows are grouped by channelId, and SparseArray keeps groups in ascending channel
                // id, not row order.
                ArrayList<CampaignData> list = items.get(number(cursor, "channelId"));
                if (list == null) {
                    list = new ArrayList<>();
                    items.put(number(cursor, "channelId"), list);
                }
                list.add(data);
            }
            // Assigned only after every row is read, so a read error keeps the earlier map, or
            // null.
            AppConfig.channelItems = items;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The campaign shown in the given lock-screen slot (campaigns in stored order). */
    public CampaignData getCachedItem(int slot, int channelId) {
        loadCampaigns(false);
        if (AppConfig.channelItems == null) return null;
        int index = 0;
        // Slots count across channels in ascending channel id, then stored order: channel 3 with
        // two items and channel 5 with one give slot 2 to channel 5's item; the channelId argument
        // plays no part.
        for (int i = 0; i < AppConfig.channelItems.size(); i++) {
            for (CampaignData data : AppConfig.channelItems.valueAt(i)) {
                if (index++ == slot) return data;
            }
        }
        // A slot past the total count gives null.
        return null;
    }

    public void clearCampaignData() {
        // Both campaign tables are emptied and the cache set to null, so the next loadCampaigns
        // reads the database again.
        delete("unlokar_campaign", null);
        delete("Campaign_Info", null);
        AppConfig.channelItems = null;
    }

    public void setCampaignBatchRefreshed(boolean refreshed) {
        saveBoolean("isCampaignBatchRefreshed", refreshed);
    }

    /**
     * Called as each campaign image is saved: once more than half of the batch's images are in,
     * the batch counts as refreshed (the rule of CampaignLoader's threshold check) and is reloaded.
     */
    public void refreshCampaignsIfNeeded() {
        // With 10 images queued, the sixth saved image passes 6 > 10 / 2 = 5 and triggers the
        // reload; the flag then blocks further reloads until it is set false again.
        if (!getBoolean("isCampaignBatchRefreshed", false) && AppConfig.campaignImagesQueued > 0
                && AppConfig.campaignImagesSaved > AppConfig.campaignImagesQueued / 2) {
            setCampaignBatchRefreshed(true);
            loadCampaigns(true);
        }
    }

    /** Content preloading on fast networks; on unless the user turned it off. */
    public boolean isPreloadEnabled() {
        return getBoolean("preloadContent", true);
    }

    /**
     * Campaign_Info rows of a channel (of every channel of the category kind when channelId is 0 or
     * less); mode 1 keeps only pinned rows. Pinned rows come first, newest next.
     */
    private Cursor queryContent(int kind, int channelId, int mode) {
        // With channelId <= 0 the kind is bound instead and matched against parentId, spanning
        // every channel of that category; campaign_offline DESC puts pinned (1) rows first, then
        // higher campaign_id.
        return query("SELECT * FROM Campaign_Info WHERE campaign_channelId"
                + (channelId > 0 ? " = ?" : " IN (SELECT channelId FROM funlocker_channels WHERE parentId = ?)")
                + (mode == 1 ? " AND campaign_offline = 1" : "")
                + " ORDER BY campaign_offline DESC, campaign_id DESC", channelId > 0 ? channelId : kind);
    }

    private ContentItem contentItem(Cursor c) {
        ContentItem item = new ContentItem(number(c, "campaign_id"), number(c, "category_id"), number(c, "subCategory_id"),
                text(c, "campaign_name"), number(c, "campaign_adId"), text(c, "campaign_imageUrl"), text(c, "gallery_urls"),
                text(c, "campaign_clickUrl"), text(c, "campaign_pageUrl"), text(c, "campaign_filePath"),
                text(c, "campaign_source"), text(c, "campaign_startTime"), text(c, "campaign_endTime"),
                number(c, "campaign_channelId"), text(c, "campaign_desc"), number(c, "campaign_resId"),
                text(c, "updated_on"), text(c, "deep_link"));
        // Any positive view count becomes 1.
        item.setViewed(number(c, "campaign_viewCount") > 0 ? 1 : 0);
        item.setPinned(number(c, "campaign_offline"));
        // The stored text "1" maps to flag 1; anything else, null included, maps to 0.
        item.setDownloadFlag("1".equals(text(c, "campaign_exResponse")) ? 1 : 0);
        // The download state is checked against the file on storage at read time, not read from
        // the table.
        item.setDownloadState(hasLocalFile(item.getFilePath()) ? 1 : 0);
        return item;
    }

    public ArrayList<ContentItem> getCampaigns(int kind, int channelId, int mode) {
        ArrayList<ContentItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryContent(kind, channelId, mode);
            while (cursor.moveToNext()) {
                // An error on a row ends the loop; rows read before it are still returned.
                items.add(contentItem(cursor));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return items;
    }

    /** True when a list whose first item was saved at that time ("dd-MM-yyyy HH:mm") is due for a reload. */
    public boolean isExpired(int kind, String savedAt) {
        try {
            // A stamp 7 hours old is past the 6-hour limit and returns true; a null or unparsable
            // stamp returns false, so the list is kept.
            Date date = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(savedAt);
            // A stamp in the future gives a negative age and never expires.
            return System.currentTimeMillis() - date.getTime() > CONTENT_EXPIRY_MS;
        } catch (Exception e) {
            return false;
        }
    }

    /** Loads a channel's content from the content reader; the channel's category URL is its campaign click URL. */
    public void loadContent(int kind, int channelId, Object url, Object fragment, boolean refresh) {
        // An explicit URL wins; otherwise the first campaign row of that channel whose click URL
        // contains /category/ supplies it.
        String dataUrl = url != null ? url.toString() : null;
        if (dataUrl == null) {
            Cursor cursor = null;
            try {
                // With channelId <= 0, kind is bound in its place, the same id the task receives.
                cursor = query("SELECT advClickUrl FROM unlokar_campaign WHERE channelId = ? AND advClickUrl LIKE '%/category/%'", channelId > 0 ? channelId : kind);
                if (cursor.moveToFirst()) dataUrl = cursor.getString(0);
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // A null URL goes to the task when no matching campaign exists; the fragment argument must
        // be a support Fragment or the cast throws.
        new FragmentListTask(0, channelId > 0 ? channelId : kind, dataUrl, (Fragment) fragment)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Pinned items are kept offline: the flag is campaign_offline. */
    public void updateCampaignOfflineFlag(int campaignId, int flag) {
        ContentValues values = new ContentValues();
        values.put("campaign_offline", flag);
        update("Campaign_Info", values, "campaign_id = ?", campaignId);
    }

    public void updatePinStatus(int campaignId, int pinned) {
        updateCampaignOfflineFlag(campaignId, pinned);
    }

    /** Where an item's image is cached, under AppConfig.rssPath; null without an image. */
    public String getImagePath(int channelId, String link, String imageUrl, int id) {
        // Null image URLs and ones under five characters get no cache file.
        if (imageUrl == null || imageUrl.length() < 5) return null;
        String name = Uri.parse(imageUrl).getLastPathSegment();
        // The extension comes from the URL's last segment; a name without a dot, or starting with
        // it, gets .jpg.
        String ext = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
        // Channel 7, id 42 and a URL ending pic.png give rssPath + "7_42.png"; an extension over
        // five characters with the dot, such as .image, falls back to .jpg.
        return AppConfig.rssPath + channelId + "_" + id + (ext.length() <= 5 ? ext : ".jpg");
    }

    // ---------------------------------------------------------------- cricket

    public void loadCricketScores() {
        Cursor cursor = null;
        try {
            // Only displayed scores, newest lastupdatedTime first.
            cursor = query("SELECT * FROM cricket_score WHERE displayflag = 1 ORDER BY lastupdatedTime DESC");
            ArrayList<CricketScore> scores = new ArrayList<>();
            while (cursor.moveToNext()) {
                scores.add(new CricketScore(text(cursor, "scoreText"), text(cursor, "clickUrl")));
            }
            // ScoreCache.panels is replaced by a new list only after all rows are read.
            ScoreCache.panels = scores;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void clearCricketScores() {
        delete("cricket_score", null);
        ScoreCache.panels.clear();
    }

    /** Deletes the matches the feed no longer lists; ids come as "[1, 2, 3]". */
    public void removeStaleScores(String matchIds) {
        // "[1, 2, 3]" becomes "1, 2, 3", then three placeholders "?,?,?" bound to "1", "2" and
        // "3".
        String ids = matchIds.replace("[", "").replace("]", "").trim();
        if (ids.length() == 0) {
            // An empty list means no match is listed any more, so every row and the cache go.
            clearCricketScores();
            return;
        }
        String[] parts = ids.split(",");
        StringBuilder marks = new StringBuilder();
        Object[] args = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
            args[i] = parts[i].trim();
        }
        // Rows whose matchId is not in the list are deleted; the ids are bound, not pasted into
        // the SQL.
        delete("cricket_score", "matchId NOT IN (" + marks + ")", args);
    }

    // ---------------------------------------------------------------- themes

    /** Reads bgtheme_posters into GalleryState (the theme list, by category). */
    public void loadThemes(boolean onlyDownloaded) {
        Cursor cursor = null;
        try {
            // onlyDownloaded adds the isdownloaded = 1 filter; rows come in themeId order.
            cursor = query("SELECT * FROM bgtheme_posters WHERE displayflag = 1" + (onlyDownloaded ? " AND isdownloaded = 1" : "") + " ORDER BY themeId");
            // The applied theme id from preferences marks the applied entry; -1 when none is
            // stored.
            int applied = getInt("appliedTheme", -1);
            ArrayList<ThemeItem> list = new ArrayList<>();
            // Both caches are emptied up front and rebuilt row by row.
            GalleryState.themeCache.clear();
            GalleryState.categoryNames.clear();
            // Group 0 is the offline themes: the built-in theme (id 0, customised from its images) and every downloaded theme.
            String offlineKey = AppConfig.appContext.getString(R.string.offlinethemes);
            ArrayList<ThemeItem> offline = new ArrayList<>();
            // In the slot where other themes carry whether they are applied, the built-in entry
            // carries the isdefaultenabled preference (default 1).
            offline.add(new ThemeItem(0, AppConfig.appContext.getString(R.string.makeowntheme), offlineKey, null,
                    R.drawable.theme_poster2gdefault, null, 1, 1, getInt("isdefaultenabled", 1) == 1 ? 1 : 0, 1));
            // Added first, so categoryNames always starts with the offline key.
            GalleryState.themeCache.put(offlineKey, offline);
            GalleryState.categoryNames.add(offlineKey);
            while (cursor.moveToNext()) {
                int id = number(cursor, "themeId");
                String category = text(cursor, "themeCategory");
                // An enabled theme (one sent to be applied) is applied from local data, fetched first if missing.
                ThemeItem item = new ThemeItem(id, text(cursor, "themeName"), category, text(cursor, "themeUrl"),
                        number(cursor, "themeResId"), text(cursor, "filePath"), number(cursor, "onlineTheme") == 1 && number(cursor, "isenabled") <= 0 ? 0 : 1,
                        number(cursor, "isdownloaded"), id == applied ? 1 : 0, number(cursor, "isenabled") == 2 ? 1 : 0);
                list.add(item);
                // A theme with status 1 is listed twice: in the offline group and in its own
                // category group.
                if (item.getStatus() == 1) offline.add(item);
                // Category groups are created on first sight, so categoryNames follows the themeId
                // order of each category's first theme.
                ArrayList<ThemeItem> group = GalleryState.themeCache.get(category);
                if (group == null) {
                    group = new ArrayList<>();
                    GalleryState.themeCache.put(category, group);
                    GalleryState.categoryNames.add(category);
                }
                group.add(item);
            }
            GalleryState.themeList = list;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** Reads the downloaded theme images into GalleryState.themeGroups (themeGroupList and downloadedIds: the active ones, appliedIds: all). */
    public void loadThemeImages() {
        Cursor cursor = null;
        try {
            // Only displayed images already downloaded, in themeId then imageId order.
            cursor = query("SELECT * FROM bgtheme_images WHERE displayflag = 1 AND isdownloaded = 1 ORDER BY themeId, imageId");
            ArrayList<ThemeGroup> groups = new ArrayList<>(), active = new ArrayList<>();
            GalleryState.downloadedIds.clear();
            GalleryState.appliedIds.clear();
            while (cursor.moveToNext()) {
                ThemeGroup group = new ThemeGroup(number(cursor, "id"), number(cursor, "themeId"), number(cursor, "imageId"),
                        number(cursor, "imageResId"), text(cursor, "filePath"), number(cursor, "activeStatus"));
                groups.add(group);
                // appliedIds collects every loaded image id; downloadedIds and the active list
                // only those whose group reports getSelected() == 1.
                GalleryState.appliedIds.add(group.getId());
                if (group.getSelected() == 1) {
                    active.add(group);
                    GalleryState.downloadedIds.add(group.getId());
                }
            }
            GalleryState.themeGroups = groups;
            GalleryState.themeGroupList = active;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** A theme sent by push: stored as a poster like the theme list's entries. */
    public void saveThemesFromJson(JSONObject json, boolean defaultTheme) {
        int id = json.optInt("entryId");
        String name = json.optString("themeName");
        // optInt gives 0 and optString "" for missing keys, so a push without entryId is saved
        // under id 0; displayFlag counts as shown when absent.
        AppDatabase.getInstance().saveBgThemePoster(id, name, json.optString("themeCategory"),
                json.optString("themeCoverPhotoUrl"), -1, AppConfig.themePostersPath + id + ".jpg",
                json.optString("updatedTimestamp"), 1, 1, json.optBoolean("displayFlag", true) ? 1 : 0, 1, 1,
                json.optString("themeStartDate"), json.optString("themeEndDate"), defaultTheme);
    }

    /** >0 when the theme (or theme image) is new or its update time differs from the stored one. */
    public int compareUpdateTime(int id, String updatedTime, boolean poster) {
        Cursor cursor = null;
        try {
            cursor = query(poster ? "SELECT lastupdatedTime FROM bgtheme_posters WHERE themeId = ?"
                    : "SELECT lastupdatedTime FROM bgtheme_images WHERE imageId = ?", id);
            // No stored row means the entry is new (1); a stored null or different stamp also
            // gives 1, and a query error gives 1 too, so the item is fetched.
            if (!cursor.moveToFirst()) return 1;
            String stored = cursor.getString(0);
            return stored == null || !stored.equals(updatedTime) ? 1 : 0;
        } catch (Exception e) {
            return 1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** kind 1 marks a theme poster, kind 0 a theme image, as downloaded (or not). */
    public void updateDownloadStatus(int kind, int id, boolean downloaded) {
        ContentValues values = new ContentValues();
        values.put("isdownloaded", downloaded ? 1 : 0);
        // Any kind other than 1 updates bgtheme_images.
        if (kind == 1) {
            update("bgtheme_posters", values, "themeId = ?", id);
        } else {
            update("bgtheme_images", values, "imageId = ?", id);
        }
    }

    /** A saved custom image: the gallery section of its type is rebuilt on next view. */
    public void scheduleCategoryRefresh(int imageId, int type) {
        // Removes the cached section of that type and the whole theme cache; imageId plays no
        // part.
        GalleryState.sectionCache.remove(type);
        GalleryState.themeCache.clear();
    }

    public void saveAppliedTheme(int themeId, int imageId) {
        // The ids go to preferences and AppConfig.themeId, and the cached drawable is dropped so
        // getThemeBackground decodes the new file.
        saveInt("appliedTheme", themeId);
        saveInt("appliedImage", imageId);
        AppConfig.themeId = themeId;
        AppConfig.backgroundDrawable = null;
        Cursor cursor = null;
        try {
            cursor = query("SELECT filePath FROM bgtheme_posters WHERE themeId = ?", themeId);
            // A theme with no poster row stores null, and getThemeBackground then returns null.
            saveString("appliedThemePath", cursor.moveToFirst() ? cursor.getString(0) : null);
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void resetBackground(int themeId, int imageId) {
        saveAppliedTheme(themeId, imageId);
    }

    public void resetApplyState() {
        GalleryState.themeApplying = false;
        GalleryState.appliedIds.clear();
    }

    /** Asks before deleting a downloaded theme; on yes removes its files and marks it not downloaded. */
    public void showDeleteThemeDialog(final LockScreenActivity activity, final int themeId, String name,
                                      final Object listener, final String category) {
        new AlertDialog.Builder(activity).setTitle(name).setMessage(R.string.deletetheme_confirm)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Files and flags are updated before loadThemes rebuilds GalleryState, so
                        // the adapter's refresh reads the new state.
                        deleteTheme(themeId);
                        loadThemes(false);
                        // Only a GalleryAdapter2 listener is refreshed; other listeners are
                        // ignored.
                        if (listener instanceof GalleryAdapter2) {
                            ((GalleryAdapter2) listener).refreshItems();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void deleteTheme(int themeId) {
        Cursor cursor = null;
        try {
            // Files are deleted row by row; a null path is skipped by deleteFile.
            cursor = query("SELECT filePath FROM bgtheme_images WHERE themeId = ?", themeId);
            while (cursor.moveToNext()) {
                deleteFile(cursor.getString(0));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // Both the poster and all its images are marked not downloaded, whether or not every file
        // delete succeeded.
        updateDownloadStatus(1, themeId, false);
        ContentValues values = new ContentValues();
        values.put("isdownloaded", 0);
        update("bgtheme_images", values, "themeId = ?", themeId);
    }

    // ---------------------------------------------------------------- apps

    /** Reads installed_apps into AppCache by category (sorted by name when asked). */
    public void loadInstalledApps(boolean sortByName) {
        Cursor cursor = null;
        try {
            // sortByName orders case-insensitively by name; otherwise rows come by id.
            cursor = query("SELECT * FROM installed_apps ORDER BY " + (sortByName ? "appName COLLATE NOCASE" : "id"));
            // The three caches are cleared before reading, and ready is set only after a full
            // read.
            AppCache.appsByCategory.clear();
            AppCache.categories.clear();
            AppCache.packageNames.clear();
            while (cursor.moveToNext()) {
                String category = text(cursor, "appCategory");
                // iconUri is null for these rows.
                AppItem item = new AppItem(text(cursor, "appId"), text(cursor, "appName"), category, text(cursor, "appUrl"), null);
                ArrayList<AppItem> list = AppCache.appsByCategory.get(category);
                if (list == null) {
                    list = new ArrayList<>();
                    AppCache.appsByCategory.put(category, list);
                    AppCache.categories.add(category);
                }
                list.add(item);
                // packageNames lists every loaded package in load order, across categories.
                AppCache.packageNames.add(item.getPackageName());
            }
            AppCache.ready = true;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void notifyAppsChanged(boolean sortByName) {
        loadInstalledApps(sortByName);
    }

    // ---------------------------------------------------------------- rewards

    public void insertPartnerOption(int partnerId, int categoryId, int amount, int uPrice, int firstTime, int coupons) {
        ContentValues values = new ContentValues();
        values.put("partnerType", categoryId);
        values.put("partnerId", partnerId);
        values.put("rupeeValue", amount);
        values.put("uCoinValue", uPrice);
        values.put("isFirstCashout", firstTime);
        values.put("couponAvailability", coupons);
        try {
            // Each call adds a row; an insert error is dropped.
            writeDb().insert("unlokar_poptions", null, values);
        } catch (Exception e) {
        }
    }

    /** The stored cash-out options by partner. */
    public SparseArray<ArrayList<PartnerOption>> getPartnerOptions() {
        SparseArray<ArrayList<PartnerOption>> options = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = query("SELECT * FROM unlokar_poptions");
            while (cursor.moveToNext()) {
                PartnerOption option = new PartnerOption();
                option.setId(number(cursor, "id"));
                option.setPartnerId(number(cursor, "partnerId"));
                option.setCategoryId(number(cursor, "partnerType"));
                option.setAmount(number(cursor, "rupeeValue"));
                option.setUPrice(number(cursor, "uCoinValue"));
                option.setFirstTime(number(cursor, "isFirstCashout"));
                option.setCoupons(number(cursor, "couponAvailability"));
                // Grouped by partnerId, with SparseArray keeping partners in ascending id order.
                ArrayList<PartnerOption> list = options.get(number(cursor, "partnerId"));
                if (list == null) {
                    list = new ArrayList<>();
                    options.put(number(cursor, "partnerId"), list);
                }
                list.add(option);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return options;
    }

    /** The cash-out partners (unlokar_cashoutpartners) with their logo files, keyed by position. */
    public SparseArray<Voucher> loadCashoutPartners(RedeemCoinsActivity activity) {
        SparseArray<Voucher> partners = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = query("SELECT * FROM unlokar_cashoutpartners ORDER BY partnerid");
            while (cursor.moveToNext()) {
                // Keys are 0, 1, 2 and so on in partnerid order, not the partner ids, so callers
                // index by position.
                partners.put(partners.size(), new Voucher(number(cursor, "partnerid"), text(cursor, "partnername"),
                        text(cursor, "imageUrl"), text(cursor, "filePath")));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // Also kept in AppConfig.cashoutPartners, even when the read failed and the map is empty.
        AppConfig.cashoutPartners = partners;
        return partners;
    }

    public void insertVoucher(int transactionId, int partnerId, int denomination, String couponCode, String validity,
                              String voucherId, String voucherPin) {
        ContentValues values = new ContentValues();
        values.put("orderId", transactionId);
        values.put("partnerId", partnerId);
        values.put("denomination", denomination);
        values.put("voucherDetails", couponCode);
        values.put("voucherValidity", validity);
        values.put("voucherId", voucherId);
        values.put("voucherPin", voucherPin);
        try {
            writeDb().insert("seltera_vouchers", null, values);
        } catch (Exception e) {
        }
    }

    /** The redeemed vouchers by partner. */
    public SparseArray<ArrayList<Voucher2>> getVouchers() {
        SparseArray<ArrayList<Voucher2>> vouchers = new SparseArray<>();
        Cursor cursor = null;
        try {
            // Newest orderId first within each partner's list.
            cursor = query("SELECT * FROM seltera_vouchers ORDER BY orderId DESC");
            while (cursor.moveToNext()) {
                int partnerId = number(cursor, "partnerId");
                ArrayList<Voucher2> list = vouchers.get(partnerId);
                if (list == null) {
                    list = new ArrayList<>();
                    vouchers.put(partnerId, list);
                }
                list.add(new Voucher2(number(cursor, "orderId"), partnerId, number(cursor, "denomination"),
                        text(cursor, "voucherDetails"), text(cursor, "voucherValidity"), text(cursor, "voucherId"),
                        text(cursor, "voucherPin")));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return vouchers;
    }

    /** The balances last stored in unlokar_user_erning, into RedeemCoinsActivity's counters. */
    public void loadUserEarnings() {
        Cursor cursor = null;
        try {
            cursor = query("SELECT * FROM unlokar_user_erning");
            // Only the first row is read; with no rows the counters keep their old values.
            if (cursor.moveToFirst()) {
                RedeemCoinsActivity.availableUcoinCount = number(cursor, "points_balance");
                RedeemCoinsActivity.totalUCoinEarnings = number(cursor, "tottalUCoinEarnings");
                RedeemCoinsActivity.totalMonthlyEarning = getInt("monthlyEarning", 0);
                // Redeemed is total earnings minus the current balance, so 500 earned with 120
                // left gives 380; the monthly figure comes from preferences, not the table.
                RedeemCoinsActivity.redeemedUCoins = RedeemCoinsActivity.totalUCoinEarnings - RedeemCoinsActivity.availableUcoinCount;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The invite picture shared with referrals, when it is on storage. */
    public Uri getReferralImageUri() {
        File file = new File(AppConfig.appRootPath, "referral.jpg");
        // Null when the picture has not been written under AppConfig.appRootPath.
        return file.exists() ? Uri.fromFile(file) : null;
    }

    // ---------------------------------------------------------------- astrology

    public void loadUsers(int userId) {
        ZodiacFeedTask.loadUsers(userId);
    }

    public void loadAstrology(int userId) {
        ZodiacFeedTask.loadAstrology(userId);
    }

    public void loadPersonality(String sunSign) {
        ZodiacFeedTask.loadPersonality(sunSign);
    }

    public void checkAstrologyUpdate(boolean reload) {
        ZodiacFeedTask.checkAstrologyUpdate(reload);
    }

    public void onImageSaveFinished() {
        collectMemory();
    }

    // ---------------------------------------------------------------- files

    public boolean isStorageReady() {
        // Mounted means external storage is readable and writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isStorageAvailable() {
        // Needs more than 5 MB (5 * 1024 * 1024 bytes) free at AppConfig.externalStoragePath.
        return isStorageReady() && new File(AppConfig.externalStoragePath).getFreeSpace() > 5 * 1024 * 1024;
    }

    public boolean hasLocalFile(String path) {
        // Null or empty paths count as absent.
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public boolean isDirectoryPopulated(String path) {
        // list() returns null for a missing path or a non-directory, which reads as not populated.
        String[] names = new File(path).list();
        return names != null && names.length > 0;
    }

    public Uri getFileUri(String path) {
        return path == null ? null : Uri.fromFile(new File(path));
    }

    public void deleteFile(String path) {
        // The delete result is ignored.
        if (path != null) new File(path).delete();
    }

    /** Removes a file left half written by a failed download. */
    public void deleteThemeImage(int retryCount, String path) {
        deleteFile(path);
    }

    /** Deletes the partner images whose id (file name before the dot) is no longer listed. */
    public void deleteStaleImages(List<Integer> ids) {
        // listFiles is null when the folder is missing.
        File[] files = new File(AppConfig.partnersPath).listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            try {
                // With ids [3, 8], 3.png and 8.png stay and 5.png is deleted; a name without a dot
                // or with a non-numeric id throws inside the try and is kept.
                if (!ids.contains(Integer.parseInt(name.substring(0, name.lastIndexOf('.'))))) file.delete();
            } catch (Exception e) {
            }
        }
    }

    public void clearAppCache() {
        // self=false empties the cache directory but keeps the directory itself.
        deleteTree(AppConfig.appContext.getCacheDir(), false);
    }

    private void deleteTree(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first, since File.delete only removes an empty directory.
            for (File child : children) deleteTree(child, true);
        }
        if (self) file.delete();
    }

    /** Where a partner image named "<id>.png" is stored. */
    public String buildThemeImagePath(String fileName, int partnerId) {
        // partnerId is not part of the path; the file keeps the name given.
        return AppConfig.partnersPath + fileName;
    }

    /** Writes url to path, creating the folder; throws when the download fails. */
    private void saveUrl(String url, String path) throws IOException {
        File file = new File(path);
        // getParentFile is null for a bare file name, so path must include a folder.
        file.getParentFile().mkdirs();
        // The connection goes to AppConfig.rewriteUrl(url), while the error text quotes url as
        // given.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.rewriteUrl(url)).openConnection();
        // 20-second connect and read timeouts, so a stalled download fails with an IOException.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        try {
            // Any status other than 200, including an unfollowed redirect, throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            try {
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                // The output is closed before the input, and both close even when the copy throws.
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // A partial file is removed before the error is rethrown, so hasLocalFile never sees a
            // half-written download.
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /** A campaign image (campaignsPath/<id>_DownloadedImage.jpg, then counted toward the batch by ImageSaveTask) or a cash-out partner logo, in the background. */
    public void downloadImage(final String url, final int id, final String type) {
        // Cash-out logos keep the URL's file name under partnersPath; every other type goes to
        // campaignsPath as <id>_DownloadedImage.jpg.
        final String path = "Cashout".equals(type) ? buildThemeImagePath(Uri.parse(url).getLastPathSegment(), id)
                : AppConfig.campaignsPath + id + "_DownloadedImage.jpg";
        // Any type other than "Cashout" is saved as a content image.
        final int imageType = "Cashout".equals(type) ? ImageType.TYPE_CASHOUT_IMAGE.getValue() : ImageType.TYPE_CONTENT_IMAGE.getValue();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // ImageSaveTask writes the image and counts a campaign image towards its batch.
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.rewriteUrl(url)).openConnection();
                    Bitmap bitmap;
                    try {
                        // decodeStream returns null for a body that is not an image, and that null
                        // is passed on to ImageSaveTask.
                        bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    } finally {
                        connection.disconnect();
                    }
                    File file = new File(path);
                    file.getParentFile().mkdirs();
                    new ImageSaveTask(1, file, "jpg", 100, imageType, id, 0).execute(bitmap);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Saves url into folder (a full path, or a folder for a file named after the URL). For a theme image (imageId, themeId)
     * of the running ThemeDownloader, the image is marked downloaded and counted; the theme is downloaded once all are.
     */
    public void downloadImage(String url, String folder, int mode, int retryCount, boolean overwrite) throws IOException {
        // A folder ending in "/" gets the URL's last segment as file name; anything else is taken
        // as the full file path.
        String path = folder.endsWith("/") ? folder + Uri.parse(url).getLastPathSegment() : folder;
        // Without overwrite an existing file is kept and no request is made, but the theme
        // counting below still runs.
        if (overwrite || !hasLocalFile(path)) {
            saveUrl(url, path);
        }
        ThemeDownloader task = ThemeDownloader.instance;
        // Counting happens only while a ThemeDownloader is running and the file lies under
        // themeImagesPath; other downloads just save the file.
        if (task != null && path.startsWith(AppConfig.themeImagesPath)) {
            // Here mode carries the image id and retryCount the theme id, handed to
            // updateDownloadStatus as they stand.
            updateDownloadStatus(0, mode, true);
            // With totalCount 4, the fourth image brings processedCount to 4 and marks the theme
            // poster downloaded; progress then reports 4 * 100 / 4 = 100.
            if (++ThemeDownloader.processedCount >= ThemeDownloader.totalCount) updateDownloadStatus(1, retryCount, true);
            // Math.max keeps a zero total from dividing by zero.
            task.reportProgress(ThemeDownloader.processedCount * 100 / Math.max(ThemeDownloader.totalCount, 1));
        }
    }

    /** Caches an item image at name (a full path, or a name inside folder) in the background unless it is already there. */
    public void cacheImage(final String url, final String name, final String folder, final boolean skipExisting, int retry) {
        // A name starting with "/" is taken as the full path; otherwise it is appended to folder,
        // which must end with a separator.
        final String path = name.startsWith("/") ? name : folder + name;
        // A null URL, or an existing file when skipExisting is set, returns before any thread is
        // used.
        if (url == null || (skipExisting && hasLocalFile(path))) return;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Errors are dropped; saveUrl has already removed any partial file.
                    saveUrl(url, path);
                } catch (Exception e) {
                }
            }
        });
    }
}
