/*
 * Keeps app-wide state in public static fields that any class reads and writes directly: login and
 * device identity, locale, screen size, feature flags, counters, caches keyed by int and shared
 * Android objects. The folder paths under external storage are built once, when the class loads.
 * Its one method, rewriteUrl, routes an absolute URL through serverBase when that base is set.
 * Fields without an initializer start as null, zero or false.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.SparseArray;

import app.seltera.campaign.CampaignData;
import app.seltera.channels.ChannelItem;
import app.seltera.redeemucoins.PartnerOption;
import app.seltera.redeemucoins.Voucher;
import app.seltera.redeemucoins.Voucher2;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {

    public static String apiVersion = "1";
    public static String userId;

    public static boolean isLoggedIn = false;

    public static SharedPreferences preferences;


    /**
     * Country and language fall back to "IN" and "en" until other code assigns them. The name
     * fields after them start as null.
     */
    public static  String countryCode = "IN";
    public static  String languageCode = "en";
    public static  String countryName;
    public static  String selectedCountry;
    public static  String localeName;

    /**
     * Read from Environment once, at class load, so every path below stays fixed for the life of
     * the process. Each folder path except appRootPath and themesPath ends with a slash, so a file
     * name can be appended directly.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    public static final String appRootPath = externalStoragePath + "/.Seltera";
    public static final String campaignsPath = appRootPath + "/.Campaigns/";
    public static final String partnersPath = appRootPath + "/.Partners/";
    public static final String channelsPath = appRootPath + "/.Channels/";
    public static final String rssPath = appRootPath + "/.Rss/";
    public static final String tutorialsPath = appRootPath + "/.Tuts/";
    public static final String themesPath = appRootPath + "/Themes";
    public static final String themePostersPath = themesPath + "/Posters/";
    public static final String themeImagesPath = themesPath + "/Images/";
    public static final String weatherPath = appRootPath + "/Weather/";
    public static final String astrologyPath = appRootPath + "/Astrology/";

    public static  String deviceToken;
    public static  boolean isFirstLaunch;
    public static  boolean isOfflineMode;
    public static  boolean isPremium;
    public static  boolean notificationsEnabled = true;

    public static boolean showAds = true;
    public static boolean autoPlay = true;
    /**
     * Unlike the other collections here, downloadedFiles and channelItems start as null and must
     * be assigned before use.
     */
    public static  List<String> downloadedFiles;
    public static  ArrayList<Integer> downloadedIds = new ArrayList<>();
    /**
     * SparseArray maps int keys to values without boxing them. These caches start empty.
     */
    public static  SparseArray<ChannelItem> channelsCache = new SparseArray<>();
    public static  SparseArray<ArrayList<CampaignData>> channelItems;
    public static  SparseArray<ArrayList<PartnerOption>> redeemGifts = new SparseArray<>();
    public static  SparseArray<ArrayList<Voucher2>> redeemHistory = new SparseArray<>();
    public static  int tutorialIndex;
    public static  int partnerIndex;
    public static  int screenWidth;
    public static  int campaignImagesSaved;
    public static  int imageCount;
    public static  int campaignImagesQueued;
    public static  int screenHeight;

    public static  int defaultSort = 1;
    public static  int defaultFilter = -1;
    public static String appVersion;
    public static String userEmail;
    public static String userToken;
    public static String deviceId;

    public static boolean isDebugBuild;
    public static FirebaseAnalytics analytics;
    public static BitmapDrawable placeholderDrawable;
    public static Context appContext;
    public static int themeId = 0;

    public static ArrayList<Integer> partnerIds;
    public static int firstTime;
    public static SparseArray<Voucher> cashoutPartners;
    public static Drawable backgroundDrawable;

    /**
     * Base URL every request is sent through, e.g. "http://127.0.0.1:8123". Empty by default, so
     * the URLs stand as written.
     */
    public static String serverBase = "";

    /**
     * With serverBase set, "http(s)://host[:port]/path?q" becomes "<serverBase>/host[:port]/path?q",
     * spaces encoded; otherwise the URL is returned as it is.
     */
    public static String rewriteUrl(String url) {
        // A null or empty base turns rewriting off, and a null URL passes through unchanged.
        if (serverBase == null || serverBase.length() == 0 || url == null) {
            return url;
        }
        // The scheme ends at the first "://". A URL without one, or one that already starts with
        // serverBase, is returned unchanged, so calling rewriteUrl twice gives the same result as
        // calling it once.
        int start = url.indexOf("://");
        if (start < 0 || url.startsWith(serverBase)) {
            return url;
        }
        return serverBase + "/" + url.substring(start + 3).replace(" ", "%20");
    }


}
