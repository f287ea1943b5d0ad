/*
 * Keeps the app's local SQLite data, such as themes, campaigns, weather, astrology profiles,
 * channels, referrals and countries, behind one lazily created shared object. Most save methods
 * create their table if it is absent, fill a ContentValues, then look up a key column and either
 * update the matching rows or insert a new one. Every method shares the db field. It goes through
 * ensureWritable or ensureReadable, so a handle opened by one call is reused by the next. Two
 * other fields carry values between methods: userId links saveUserData and findUserId, and
 * downloadFlag links saveBgThemePoster and getEnabledFlag. Most methods catch every exception and
 * return quietly, so a failed write gives its caller no signal.
 */
package app.seltera.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;

import app.tasks.ThemeDownloader;
import app.seltera.com.R;
import app.seltera.horoscope.AstroMainFragment;
import app.seltera.redeemucoins.VoucherDetails;
import app.utils.AppConfig;
import app.utils.AnalyticsLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDatabase {

    /**
     * Resource ids of the five bundled default images, held in index order from default1 to
     * default5.
     */
    public static final Integer[] defaultImageIds = {
            R.drawable.default1, R.drawable.default2,
            R.drawable.default3, R.drawable.default4,
            R.drawable.default5};

    /**
     * Shared database handle for every method. It is replaced whenever ensureWritable or
     * ensureReadable finds it null, closed or, for writes, read-only, and the result is stored
     * back here.
     */
    private SQLiteDatabase db;
    /**
     * Id of the user row last matched or chosen by findUserId or saveUserData. A value of -1 means
     * no row matched.
     */
    private int userId = -1;
    private static AppDatabase instance;
    /**
     * Value handed between saveBgThemePoster and getEnabledFlag. saveBgThemePoster resets it to 0,
     * getEnabledFlag overwrites it with a stored isdownloaded value when it finds a row, and
     * saveBgThemePoster then reads it to choose isdownloaded and isupdated.
     */
    private int downloadFlag = 0;

    /**
     * Private, so getInstance is the only way to obtain the object and all callers share its
     * fields.
     */
    private AppDatabase() {

    }

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static AppDatabase getInstance() {
        if (instance == null) {
            instance = new AppDatabase();
        }
        return instance;
    }

    /**
     * Returns the given handle when it is open and not read-only. Otherwise it opens a writable
     * database through DatabaseHelper.getSecondaryInstance with the application context. Callers
     * assign the result back to db, so later calls reuse it.
     */
    public SQLiteDatabase ensureWritable(SQLiteDatabase instance)
    {
        if (instance == null || instance.isReadOnly() || !instance.isOpen()) {
            instance = DatabaseHelper.getSecondaryInstance(AppConfig.appContext).getWritableDatabase();
        }
        return instance;
    }

    /**
     * Accepts any open handle, including a writable one, and replaces only a null or closed
     * handle, with a readable database from DatabaseHelper.getInstance. After a write, the lookups
     * that follow therefore run on the same handle.
     */
    public SQLiteDatabase ensureReadable(SQLiteDatabase instance)
    {
        if (instance == null || !instance.isOpen()) {
            instance = DatabaseHelper.getInstance(AppConfig.appContext).getReadableDatabase();
        }
        return instance;
    }

    /**
     * Upserts one theme row keyed by themeId. For a theme already stored, its enabled and
     * downloaded state is kept from the table rather than taken from the arguments, and a download
     * may be started in the background. The defaultTheme flag marks the theme as downloaded
     * without a lookup.
     */
    public void saveBgThemePoster(int id, String name, String category, String url,
                                  int resId, String filePath, String lastupdatedTime,
                                  int activeStatus, int isEnabled, int displayFlag, int onlineTheme,
                                  int isUpdated, String startDate, String endDate, boolean defaultTheme) {

        StringBuilder sUserTable = new StringBuilder();

        try {
            db = ensureWritable(db);

            // CREATE TABLE IF NOT EXISTS runs on every call, so callers need no separate setup
            // step. An existing table keeps the columns it already has.
            sUserTable.append("CREATE TABLE IF NOT EXISTS bgtheme_posters");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", themeId INTEGER");
            sUserTable.append(", themeName TEXT");
            sUserTable.append(", themeCategory TEXT");
            sUserTable.append(", themeUrl TEXT");
            sUserTable.append(", themeResId INTEGER DEFAULT -1");
            sUserTable.append(", filePath TEXT");
            sUserTable.append(", lastupdatedTime TEXT");
            sUserTable.append(", activeStatus INTEGER DEFAULT 0");
            sUserTable.append(", isenabled INTEGER DEFAULT 0");
            sUserTable.append(", displayflag INTEGER DEFAULT 0");
            sUserTable.append(", onlineTheme INTEGER DEFAULT 0");
            sUserTable.append(", isdownloaded INTEGER DEFAULT 0");
            sUserTable.append(", isupdated INTEGER DEFAULT 1");
            sUserTable.append(", startDate TEXT");
            sUserTable.append(", endDate TEXT");
            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();
            values.put("themeId", id);
            values.put("themeName", name);
            values.put("themeCategory", category);
            values.put("themeUrl", url);

            // Only a positive resource id is written. Otherwise an inserted row keeps the column
            // default -1 and an updated row keeps its earlier id.
            if(resId > 0) {
                values.put("themeResId", resId);
            }

            values.put("filePath", filePath);
            values.put("lastupdatedTime", lastupdatedTime);
            values.put("activeStatus", activeStatus);

            // -1 means there is no stored flag to honour. downloadFlag is reset here because
            // getEnabledFlag writes it only when it finds a row.
            int iEnabledFlag = -1;
            downloadFlag = 0;
            try {
                if(defaultTheme) {
                    // A default theme skips the lookup and counts as already downloaded, which
                    // also lets its isUpdated argument be stored further down.
                    downloadFlag = 1;
                } else {
                    // getEnabledFlag returns the stored isenabled value of this themeId. As a side
                    // effect, it also sets downloadFlag to the stored isdownloaded value.
                    iEnabledFlag = getEnabledFlag("bgtheme_posters", "themeId", id);
                }
            } catch (Exception e) {
            }

            // A stored flag above zero wins over the isEnabled argument. Example: a stored row
            // with isenabled 2 keeps 2, is marked downloaded, and starts no download, because the
            // download below needs the flag to be exactly 1.
            if(iEnabledFlag > 0) {
                values.put("isenabled", iEnabledFlag);
                values.put("isdownloaded", 1);
                // The background download starts only when the stored flag is exactly 1 and both
                // AnalyticsLogger.isFastNetwork() and isStorageReady() return true. Otherwise the
                // row is only marked downloaded.
                if(iEnabledFlag == 1 && AnalyticsLogger.getInstance().isFastNetwork() && AnalyticsLogger.getInstance().isStorageReady()) {
                    ThemeDownloader themeDownloader = new ThemeDownloader(id, null, null, true, url, filePath);
                    // Runs on the shared thread-pool executor, so this method writes the row below
                    // without waiting for the download.
                    themeDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else
            {
                // Covers new themes, default themes and stored rows whose flag is 0 or less. The
                // caller's isEnabled is written, with isdownloaded 1 for a default theme and
                // otherwise the value getEnabledFlag loaded, or 0.
                values.put("isenabled", isEnabled);
                values.put("isdownloaded", downloadFlag);
            }

            // The caller's isUpdated is kept only when the theme counts as downloaded, that is, a
            // default theme or a stored isdownloaded of 1. Every other row is forced to 1.
            // Example: a new non-default theme gets isdownloaded 0 and isupdated 1, whatever
            // isUpdated was passed.
            if(downloadFlag == 1) {
                values.put("isupdated", isUpdated);
            } else {
                values.put("isupdated", 1);
            }

            values.put("displayflag", displayFlag);
            values.put("onlineTheme", onlineTheme);
            values.put("startDate", startDate);
            values.put("endDate", endDate);

            // The key lookup runs after the values are built. An update rewrites every row sharing
            // this themeId; otherwise one new row is added.
            if (recordExists("bgtheme_posters", "themeId", id)) {
                db.update("bgtheme_posters", values, "themeId='" + id + "'", null);
            } else {
                db.insert("bgtheme_posters", null, values);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Upserts one theme image row keyed by its imageUrl rather than by theme or image id, so one
     * theme can own many rows.
     */
    public void saveBgThemeImage(int id, int tId, String imgUrl, int tImgResId, String imgPath,
                                 String lastupdatedTime, int activeStatus, int displayFlag, int onlineTheme,
                                 String startDate, String endDate) {
        StringBuilder sUserTable = new StringBuilder();
        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS bgtheme_images");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", themeId INTEGER");
            sUserTable.append(", imageId INTEGER");
            sUserTable.append(", imageUrl TEXT");
            sUserTable.append(", imageResId INTEGER DEFAULT -1");
            sUserTable.append(", filePath TEXT");
            sUserTable.append(", lastupdatedTime TEXT");
            sUserTable.append(", activeStatus INTEGER  DEFAULT 0");
            sUserTable.append(", displayflag INTEGER DEFAULT 0");
            sUserTable.append(", onlineImage INTEGER  DEFAULT 0");
            sUserTable.append(", isdownloaded INTEGER  DEFAULT 0");
            sUserTable.append(", startDate TEXT");
            sUserTable.append(", endDate TEXT");
            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();
            values.put("themeId", id);
            values.put("imageId", tId);
            values.put("imageUrl", imgUrl);

            // A positive bundled resource id marks the image as downloaded. Without one, an
            // inserted row gets isdownloaded 0 from the column default and an updated row keeps
            // its stored value.
            if(tImgResId > 0) {
                values.put("imageResId", tImgResId);
                values.put("isdownloaded", 1);
            }

            values.put("filePath", imgPath);
            values.put("lastupdatedTime", lastupdatedTime);
            values.put("activeStatus", activeStatus);
            values.put("displayflag", displayFlag);
            values.put("onlineImage", onlineTheme);
            values.put("startDate", startDate);
            values.put("endDate", endDate);

            // A null URL skips the lookup and always inserts. A URL already present updates every
            // row with that URL, including its themeId and imageId.
            if (imgUrl != null && valueExists("bgtheme_images", "imageUrl", imgUrl)) {
                db.update("bgtheme_images", values, "imageUrl =?", new String[]{imgUrl});
            } else {
                db.insert("bgtheme_images", null, values);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the isenabled value of the rows whose idName column equals id. When several rows
     * match, the loop leaves the values of the last one. With no match the result is -1 and
     * downloadFlag keeps whatever the caller set. Any exception resets the result to -1 and
     * downloadFlag to 0.
     */
    private int getEnabledFlag(final String tableName, String idName, final int id) {

        int iEnabledFlag = -1;
        Cursor cursor = null;
        try {
            db = ensureReadable(db);

            String query =  "Select * FROM " + tableName + " where "+idName+" = '"+id+"'";
            cursor = db.rawQuery(query, null);

            // Each matching row overwrites both values, so only the last row read counts.
            while(cursor.moveToNext()){
                iEnabledFlag = cursor.getInt(cursor.getColumnIndex("isenabled"));
                downloadFlag = cursor.getInt(cursor.getColumnIndex("isdownloaded"));
            }

        } catch (SQLiteException se) {
            iEnabledFlag = -1;
            downloadFlag = 0;
        } catch(Exception e) {
            iEnabledFlag = -1;
            downloadFlag = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return iEnabledFlag;
    }

    /**
     * Stores one campaign. A row with the same channel id and page URL is updated in place,
     * keeping its view count. Otherwise a new row is inserted and the new-content counter of the
     * campaign's parent channel goes up by one.
     */
    public void saveCampaignInfo(int campId, int catId, int subCategoryId, String name, int adId, String imgUrl,
                                 String galleryUrl, String clickUrl,
                                 String pageUrl, String filePath, String from, String source, int type,
                                 String startTime, String endTime, int channelId, String desc, int exResponse,
                                 int campResId, String dLink, int parentId, String updatedDate, String sharedDate) {
        StringBuilder sUserTable = new StringBuilder();
        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS Campaign_Info");
            sUserTable.append("(id INTEGER PRIMARY KEY");
            sUserTable.append(", category_id INTEGER");
            sUserTable.append(", subCategory_id INTEGER");
            // campaign_id is UNIQUE. If an insert repeats an existing campaign_id under another
            // channel or page URL, SQLiteDatabase.insert returns -1 instead of throwing, and no
            // row is added.
            sUserTable.append(", campaign_id INTEGER UNIQUE");
            sUserTable.append(", campaign_name TEXT");
            sUserTable.append(", campaign_adId INTEGER");
            sUserTable.append(", campaign_imageUrl TEXT");
            sUserTable.append(", gallery_urls TEXT");
            sUserTable.append(", campaign_clickUrl TEXT");
            sUserTable.append(", campaign_pageUrl TEXT");
            sUserTable.append(", campaign_filePath TEXT");
            sUserTable.append(", campaign_from TEXT");
            sUserTable.append(", campaign_source TEXT");
            sUserTable.append(", campaign_type INTEGER DEFAULT 0");
            sUserTable.append(", campaign_viewCount INTEGER DEFAULT 0");
            sUserTable.append(", campaign_startTime TEXT");
            sUserTable.append(", campaign_endTime TEXT");
            sUserTable.append(", campaign_channelId INTEGER");
            sUserTable.append(", campaign_desc TEXT");
            sUserTable.append(", campaign_exResponse TEXT");
            sUserTable.append(", campaign_offline INTEGER DEFAULT 0");
            sUserTable.append(", isonlock INTEGER  DEFAULT 0");
            sUserTable.append(", campaign_resId INTEGER DEFAULT -1");
            sUserTable.append(", updatedDate TEXT");
            sUserTable.append(", updated_on TEXT");
            sUserTable.append(", deep_link TEXT");

            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so these four columns
            // are checked separately through AnalyticsLogger.addColumnIfMissing after the create.
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "Campaign_Info", "category_id", false);
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "Campaign_Info", "subCategory_id", false);
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "Campaign_Info", "gallery_urls", false);
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "Campaign_Info", "updatedDate", false);

            ContentValues initialValues = new ContentValues();
            initialValues.put("campaign_id", campId);
            initialValues.put("category_id", catId);
            initialValues.put("subCategory_id", subCategoryId);
            // Html.fromHtml drops markup and decodes entities before storage. For example, "A
            // &amp; B" is stored as "A & B".
            initialValues.put("campaign_name", Html.fromHtml(name).toString());
            initialValues.put("campaign_adId", adId);
            initialValues.put("campaign_imageUrl", imgUrl);
            initialValues.put("gallery_urls", galleryUrl);
            initialValues.put("campaign_clickUrl", clickUrl);
            initialValues.put("campaign_pageUrl", pageUrl);
            initialValues.put("campaign_filePath", filePath);
            initialValues.put("campaign_from", from);
            initialValues.put("campaign_source", source);
            initialValues.put("campaign_type", type);

            // When no shared date is given, the current local time is formatted as dd-MM-yyyy
            // HH:mm and stored in updated_on.
            if(sharedDate == null) {
                try {
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    sharedDate = df.format(Calendar.getInstance().getTime());
                } catch (Exception e) {
                }
            }

            // Channel 6 always stores campaign type 1, replacing the type written above. Other
            // channels keep the caller's type.
            if(channelId == 6) {
                initialValues.put("campaign_type", 1);
            } else {
                initialValues.put("campaign_type", type);
            }
            try {
                // A start or end time shorter than 12 characters with no colon is taken as a bare
                // date and gets " 00:00" appended. A 10-character dd-MM-yyyy value becomes 16
                // characters with midnight as its time, and a value that already holds a colon is
                // left as it is.
                if (startTime != null && startTime.length() < 12 && !startTime.contains(":")) {
                    startTime += " 00:00";
                }
                if (endTime != null && endTime.length() < 12 && !endTime.contains(":")) {
                    endTime += " 00:00";
                }
            } catch (Exception e) {
            }
            initialValues.put("campaign_startTime", startTime);
            initialValues.put("campaign_endTime", endTime);

            initialValues.put("campaign_channelId", channelId);
            initialValues.put("campaign_desc", desc);

            initialValues.put("campaign_resId", campResId);
            initialValues.put("updatedDate", updatedDate);
            initialValues.put("updated_on", sharedDate);
            // A deep link is written only when it is longer than 4 characters. A shorter or null
            // one leaves the stored deep_link of an updated row untouched.
            if(dLink != null && dLink.length() > 4) {
                initialValues.put("deep_link", dLink);
            }

            // updateCampaignRow does the update itself and returns true only when a row for this
            // channel id and page URL was found. The insert branch runs only when it returns
            // false.
            if(!updateCampaignRow("Campaign_Info", "campaign_channelId", channelId, "campaign_pageUrl", pageUrl, filePath, initialValues))
            {
                // exResponse, stored as text, and a zero view count are added only for new rows.
                // An update keeps the stored exResponse, and updateCampaignRow carries the stored
                // view count over.
                initialValues.put("campaign_exResponse", ""+exResponse);
                initialValues.put("campaign_viewCount", 0);
                db.insert("Campaign_Info", null, initialValues);

                // A parentId below 1 is resolved through getParentChannel. Example: parentId 0 and
                // channelId 6 with no channel row give parent 3, so the counter under newcontent_3
                // goes up by one.
                incrementNewContentCount(parentId < 1 ? getParentChannel(channelId) : parentId, campId);
            }
        }  catch (Exception e) {
        }
    }

    /**
     * Upserts an installed-app row keyed by appId.
     */
    public void saveInstalledApp(String appId, String appName, String appCategory, String appUrl) {

        StringBuilder sUserTable = new StringBuilder();

        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS installed_apps");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", appId TEXT");
            sUserTable.append(", appName TEXT");
            sUserTable.append(", appCategory TEXT");
            sUserTable.append(", appUrl TEXT");
            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();

            values.put("appId", appId);
            values.put("appName", appName);
            // A category is written only when it is longer than 2 characters. Otherwise an
            // inserted row has none and an updated row keeps its old category.
            if(appCategory != null && appCategory.length() > 2) {
                values.put("appCategory", appCategory);
            }
            values.put("appUrl", appUrl);

            // valueExists binds appId as String.valueOf(appId), so a null appId is looked up as
            // the text "null".
            if (valueExists("installed_apps", "appId", appId)) {
                db.update("installed_apps", values, "appId=?", new String[]{String.valueOf(appId)});
            } else {
                db.insert("installed_apps", null, values);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Upserts the weather snapshot of one location, keyed by location_key. The row holds current
     * conditions, three hourly forecasts, three daily forecasts and an alert, plus two computed
     * time stamps.
     */
    public void saveWeatherData(int locationKey, String name, String engName, String adminName, String adminEngName,
                                String country, String countryEngName, String weatherText, int iconid,
                                String iconPath, String currTempC, String currTempF, String rfTempC,
                                String rfTempF, String currTempMinC, String currTempMinF,
                                String currTempMaxC, String currTempMaxF, String wDetails, int humidity,
                                String uvIdex, String winSpeed, String sunRise, String sunSet, String visibility,
                                String currUrl, String fcastTime1, int iconId1, String iconPath1, String cond1,
                                String tCelsius1, String tFahrenheit1,String url1, String fcastTime2, int iconId2,
                                String iconPath2, String cond2, String tCelsius2,String tFahrenheit2,
                                String url2, String fcastTime3, int iconId3, String iconPath3, String cond3,
                                String tCelsius3,String tFahrenheit3,String url3, String fcastDate1, String mintC1,
                                String mintF1, String maxtC1, String maxtF1,int iconId4,String iconPath4,
                                String cDay1,String cUrl1, String fcastDate2, String mintC2,
                                String mintF2, String maxtC2, String maxtF2,int iconId5,String iconPath5,
                                String cDay2,String cUrl2, String fcastDate3, String mintC3,
                                String mintF3, String maxtC3, String maxtF3, int iconId6,String iconPath6,
                                String cDay3,String cUrl3,String alertDes,String alertDesLan,
                                String alertArea,String alertSource,String alertStart,String alertEnd,
                                String alertSumery, String alertText,String alDetUrl,String timeZoneCode,
                                String gmtOffset,String lastUpdated) {

        StringBuilder sUserTable = new StringBuilder();

        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS weather_data");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", location_key INTEGER");
            sUserTable.append(", locationlocal_name TEXT");
            sUserTable.append(", locationeng_name TEXT");
            sUserTable.append(", adminarealocal_name TEXT");
            sUserTable.append(", adminareaeng_name TEXT");
            sUserTable.append(", countrylocal_name TEXT");
            sUserTable.append(", countryeng_name TEXT");
            sUserTable.append(", weather_text TEXT");
            sUserTable.append(", icon_id INTEGER");
            sUserTable.append(", icon_path INTEGER");
            sUserTable.append(", current_temp_c TEXT");
            sUserTable.append(", current_temp_f TEXT");
            sUserTable.append(", realfeel_temp_c TEXT");
            sUserTable.append(", realfeel_temp_f TEXT");
            sUserTable.append(", current_temp_min_c TEXT");
            sUserTable.append(", current_temp_min_f TEXT");
            sUserTable.append(", current_temp_max_c TEXT");
            sUserTable.append(", current_temp_max_f TEXT");
            sUserTable.append(", weather_details TEXT");
            sUserTable.append(", humidity INTEGER");
            sUserTable.append(", uv_index TEXT");
            sUserTable.append(", wind_speed TEXT");
            sUserTable.append(", sun_rise TEXT");
            sUserTable.append(", sun_set TEXT");
            sUserTable.append(", visibility TEXT");
            sUserTable.append(", current_clickurl TEXT");

            sUserTable.append(", forecast_hour1 TEXT");
            sUserTable.append(", forecasticon_hour1 INTEGER");
            sUserTable.append(", forecasticonpath_hour1 TEXT");
            sUserTable.append(", forecastcondition_hour1 TEXT");
            sUserTable.append(", temperatureincelsius_hour1 TEXT");
            sUserTable.append(", temperatureinfahrenheit_hour1 TEXT");
            sUserTable.append(", clickurl_hour1 TEXT");

            sUserTable.append(", forecast_hour2 TEXT");
            sUserTable.append(", forecasticon_hour2 INTEGER");
            sUserTable.append(", forecasticonpath_hour2 TEXT");
            sUserTable.append(", forecastcondition_hour2 TEXT");
            sUserTable.append(", temperatureincelsius_hour2 TEXT");
            sUserTable.append(", temperatureinfahrenheit_hour2 TEXT");
            sUserTable.append(", clickurl_hour2 TEXT");

            sUserTable.append(", forecast_hour3 TEXT");
            sUserTable.append(", forecasticon_hour3 INTEGER");
            sUserTable.append(", forecasticonpath_hour3 TEXT");
            sUserTable.append(", forecastcondition_hour3 TEXT");
            sUserTable.append(", temperatureincelsius_hour3 TEXT");
            sUserTable.append(", temperatureinfahrenheit_hour3 TEXT");
            sUserTable.append(", clickurl_hour3 TEXT");

            sUserTable.append(", fcast_date1 TEXT");
            sUserTable.append(", fcast_mintemp1_c TEXT");
            sUserTable.append(", fcast_mintemp1_f TEXT");
            sUserTable.append(", fcast_maxtemp1_c TEXT");
            sUserTable.append(", fcast_maxtemp1_f TEXT");
            sUserTable.append(", fcast_iconid1 INTEGER");
            sUserTable.append(", fcast_iconpath1 TEXT");
            sUserTable.append(", fcast_conditionday1 TEXT");
            sUserTable.append(", clickurl_day1 TEXT");
            sUserTable.append(", fcast_date2 TEXT");
            sUserTable.append(", fcast_mintemp2_c TEXT");
            sUserTable.append(", fcast_mintemp2_f TEXT");
            sUserTable.append(", fcast_maxtemp2_c TEXT");
            sUserTable.append(", fcast_maxtemp2_f TEXT");
            sUserTable.append(", fcast_iconid2 INTEGER");
            sUserTable.append(", fcast_iconpath2 TEXT");
            sUserTable.append(", fcast_conditionday2 TEXT");
            sUserTable.append(", clickurl_day2 TEXT");
            sUserTable.append(", fcast_date3 TEXT");
            sUserTable.append(", fcast_mintemp3_c TEXT");
            sUserTable.append(", fcast_mintemp3_f TEXT");
            sUserTable.append(", fcast_maxtemp3_c TEXT");
            sUserTable.append(", fcast_maxtemp3_f TEXT");
            sUserTable.append(", fcast_iconid3 INTEGER");
            sUserTable.append(", fcast_iconpath3 TEXT");
            sUserTable.append(", fcast_conditionday3 TEXT");
            sUserTable.append(", clickurl_day3 TEXT");
            sUserTable.append(", alert_desc TEXT");
            sUserTable.append(", alert_desc_locale TEXT");
            sUserTable.append(", alert_area TEXT");
            sUserTable.append(", alert_source TEXT");
            sUserTable.append(", alert_start TEXT");
            sUserTable.append(", alert_end TEXT");
            sUserTable.append(", alert_summery INTEGER");
            sUserTable.append(", alert_text TEXT");
            sUserTable.append(", alert_clickurl TEXT");
            sUserTable.append(", timezone_code TEXT");
            sUserTable.append(", gmt_offset TEXT");
            sUserTable.append(", lastupdatedtime TEXT");
            sUserTable.append(", fetchresponseat TEXT");

            sUserTable.append(")");
            // The table holds at most one row per location_key through this method, because later
            // saves for the same key update that row.
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();
            values.put("location_key", locationKey);
            values.put("locationlocal_name", name);
            values.put("locationeng_name", engName);
            values.put("adminarealocal_name", adminName);
            values.put("adminareaeng_name", adminEngName);
            values.put("countrylocal_name", country);
            values.put("countryeng_name", countryEngName);
            values.put("weather_text", weatherText);
            values.put("icon_id", iconid);
            values.put("icon_path", iconPath);
            values.put("current_temp_c", currTempC);
            values.put("current_temp_f", currTempF);
            values.put("realfeel_temp_c", rfTempC);
            values.put("realfeel_temp_f", rfTempF);
            values.put("current_temp_min_c", currTempMinC);
            values.put("current_temp_min_f", currTempMinF);
            values.put("current_temp_max_c", currTempMaxC);
            values.put("current_temp_max_f", currTempMaxF);
            values.put("weather_details", wDetails);
            values.put("humidity", humidity);
            values.put("uv_index", uvIdex);
            values.put("wind_speed", winSpeed);
            values.put("sun_rise", sunRise);
            values.put("sun_set", sunSet);
            values.put("visibility", visibility);
            values.put("current_clickurl", currUrl);

            values.put("forecast_hour1", fcastTime1);
            values.put("forecasticon_hour1", iconId1);
            values.put("forecasticonpath_hour1", iconPath1);
            values.put("forecastcondition_hour1", cond1);
            values.put("temperatureincelsius_hour1", tCelsius1);
            values.put("temperatureinfahrenheit_hour1", tFahrenheit1);
            values.put("clickurl_hour1", url1);

            values.put("forecast_hour2", fcastTime2);
            values.put("forecasticon_hour2", iconId2);
            values.put("forecasticonpath_hour2", iconPath2);
            values.put("forecastcondition_hour2", cond2);
            values.put("temperatureincelsius_hour2", tCelsius2);
            values.put("temperatureinfahrenheit_hour2", tFahrenheit2);
            values.put("clickurl_hour2", url2);

            values.put("forecast_hour3", fcastTime3);
            values.put("forecasticon_hour3", iconId3);
            values.put("forecasticonpath_hour3", iconPath3);
            values.put("forecastcondition_hour3", cond3);
            values.put("temperatureincelsius_hour3", tCelsius3);
            values.put("temperatureinfahrenheit_hour3", tFahrenheit3);
            values.put("clickurl_hour3", url3);

            values.put("fcast_date1", fcastDate1);
            values.put("fcast_mintemp1_c", mintC1);
            values.put("fcast_mintemp1_f", mintF1);
            values.put("fcast_maxtemp1_c", maxtC1);
            values.put("fcast_maxtemp1_f", maxtF1);
            values.put("fcast_iconid1", iconId4);
            values.put("fcast_iconpath1", iconPath4);
            values.put("fcast_conditionday1", cDay1);
            values.put("clickurl_day1", cUrl1);

            values.put("fcast_date2", fcastDate2);
            values.put("fcast_mintemp2_c", mintC2);
            values.put("fcast_mintemp2_f", mintF2);
            values.put("fcast_maxtemp2_c", maxtC2);
            values.put("fcast_maxtemp2_f", maxtF2);
            values.put("fcast_iconid2", iconId5);
            values.put("fcast_iconpath2", iconPath5);
            values.put("fcast_conditionday2", cDay2);
            values.put("clickurl_day2", cUrl2);

            values.put("fcast_date3", fcastDate3);
            values.put("fcast_mintemp3_c", mintC3);
            values.put("fcast_mintemp3_f", mintF3);
            values.put("fcast_maxtemp3_c", maxtC3);
            values.put("fcast_maxtemp3_f", maxtF3);
            values.put("fcast_iconid3", iconId6);
            values.put("fcast_iconpath3", iconPath6);
            values.put("fcast_conditionday3", cDay3);
            values.put("clickurl_day3", cUrl3);
            values.put("alert_desc", alertDes);
            values.put("alert_desc_locale", alertDesLan);
            values.put("alert_area", alertArea);
            values.put("alert_source", alertSource);
            values.put("alert_start", alertStart);
            values.put("alert_end", alertEnd);
            values.put("alert_summery", alertSumery);
            values.put("alert_text", alertText);
            values.put("alert_clickurl", alDetUrl);
            try {
                // stamped 30 minutes ahead of now
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");
                // Both time stamps use the pattern dd/MMMM/yyyy, hh:mm:ss a, so month names follow
                // the default locale.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 30);
                values.put("fetchresponseat", dateFormat.format(cal.getTime()));
            } catch (Exception e) {
            }
            try {
                // An empty, null or under-4-character lastUpdated is replaced by the current time.
                // It is formatted in the zone named by gmtOffset, not the device zone.
                if (lastUpdated == null || lastUpdated.length() < 4) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise. An
                    // unparseable offset therefore gives a GMT clock time rather than an error,
                    // while an offset such as GMT+05:30 shifts the formatted time by five and a
                    // half hours from GMT.
                    dateFormat.setTimeZone(TimeZone.getTimeZone(gmtOffset));
                    lastUpdated = dateFormat.format(Calendar.getInstance().getTime());
                }
            } catch(Exception e) {

            }
            values.put("timezone_code", timeZoneCode);
            values.put("gmt_offset", gmtOffset);
            values.put("lastupdatedtime", lastUpdated);

            // The key is concatenated as a bare integer. An existing location is rewritten in
            // place; otherwise one new row is added.
            if (recordExists("weather_data", "location_key", locationKey)) {
                db.update("weather_data", values, "location_key = " + locationKey, null);
            } else {
                db.insert("weather_data", null, values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves a birth profile. In edit mode it updates the row chosen by
     * AstroMainFragment.currentIndex. Otherwise it updates a row whose name, gender, birth date,
     * birth time and coordinates all match, or inserts a new one. The userId field records the row
     * that was targeted.
     */
    public void saveUserData(String name, String gender, String dob, String tob, int day,
                             int month, int year, int hour, int minute, String latt, String lngt,
                             String timeZone, String location, String profilePath, boolean isForEdit) {

        StringBuilder sUserTable = new StringBuilder();

        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS user_data");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", sunSign TEXT");
            sUserTable.append(", name TEXT");
            sUserTable.append(", gender TEXT");
            sUserTable.append(", dob TEXT");
            sUserTable.append(", tob TEXT");
            sUserTable.append(", day INTEGER");
            sUserTable.append(", month INTEGER");
            sUserTable.append(", year INTEGER");
            sUserTable.append(", hour INTEGER");
            sUserTable.append(", minute INTEGER");
            sUserTable.append(", latitude TEXT");
            sUserTable.append(", longitude TEXT");
            sUserTable.append(", timeZone TEXT");
            sUserTable.append(", location TEXT");
            sUserTable.append(", profilePath TEXT");
            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();

            values.put("name", name);
            values.put("gender", gender);
            values.put("dob", dob);
            values.put("tob", tob);
            values.put("day", day);
            values.put("month", month);
            values.put("year", year);
            values.put("hour", hour);
            values.put("minute", minute);
            values.put("latitude", latt);
            values.put("longitude", lngt);
            values.put("timeZone", timeZone);
            values.put("location", location);
            // A profile path is written only when it is longer than 5 characters, so a blank value
            // keeps the stored path.
            if(profilePath != null && profilePath.length() > 5) {
                values.put("profilePath", profilePath);
            }

            // Editing needs a positive current index. With index 0 or below, even an edit falls
            // through to the matching lookup below.
            if (isForEdit && AstroMainFragment.currentIndex > 0) {
                userId = AstroMainFragment.currentIndex;
                db.update("user_data", values, "id='" + userId + "'", null);
            } else {
                // findUserId returns -1 when no row matches all six fields, which leads to an
                // insert. userId then stays -1 even though a row was added.
                userId = findUserId(name, gender, dob, tob, latt, lngt);
                if(userId >= 0) {
                    db.update("user_data", values, "id='" + userId + "'", null);
                } else {
                    db.insert("user_data", null, values);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sets the profile path of an existing user row. It does nothing when the path is 5 characters
     * or shorter, or when no row has that id.
     */
    public void updateProfilePath(int uId, String filePath)
    {
        try {
            if(filePath != null && filePath.length() > 5 && recordExists("user_data", "id", uId))
            {
                // recordExists above may have left a merely readable handle, so a writable one is
                // made sure of before the update.
                db = ensureWritable(db);
                ContentValues values = new ContentValues();
                values.put("profilePath", filePath);
                db.update("user_data", values, "id='" + uId + "'", null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the id of the first user row matching all six fields, or -1. It also stores the
     * result in the userId field.
     */
    public int findUserId(String name, String gender, String dob, String tob,
                          String latitude, String longitude)
    {
        userId = -1;

        Cursor cursor = null;
        try {
            db = ensureReadable(db);

            String query =  "Select * FROM user_data where name = ? and gender = ? and dob = ? and tob = ? and latitude = ? and longitude = ?";
            // String.valueOf on a null String gives the text "null". A null argument therefore
            // matches only that stored text, never a SQL NULL.
            cursor = db.rawQuery(query, new String[]{String.valueOf(name), String.valueOf(gender), String.valueOf(dob),
                    String.valueOf(tob), String.valueOf(latitude), String.valueOf(longitude)});
            int count = cursor.getCount();
            // When several rows match, the first row the query returns is used.
            if(cursor.moveToFirst() && count > 0) {
                userId = cursor.getInt(cursor.getColumnIndex("id"));
            }

        } catch (SQLiteException se) {
        } catch(Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userId;
    }

    /**
     * Called at the start of every astrology save, so the table exists and db is writable before
     * the lookups that follow.
     */
    public void createAstrologyTable() {
        StringBuilder sUserTable = new StringBuilder();
        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS astrology_data");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", uId INTEGER");
            sUserTable.append(", sunSign TEXT");
            sUserTable.append(", imageUrl TEXT");
            sUserTable.append(", imagePath TEXT");
            sUserTable.append(", health TEXT");
            sUserTable.append(", emotional TEXT");
            sUserTable.append(", personal TEXT");
            sUserTable.append(", professional TEXT");
            sUserTable.append(", travel TEXT");
            sUserTable.append(", luck TEXT");
            sUserTable.append(", nameAlphabet TEXT");
            sUserTable.append(", radicalNumber TEXT");
            sUserTable.append(", favColor TEXT");
            sUserTable.append(", favDay TEXT");
            sUserTable.append(", favGod TEXT");
            sUserTable.append(", favMantra TEXT");
            sUserTable.append(", favMetal TEXT");
            sUserTable.append(", friendlyNumber TEXT");

            sUserTable.append(", personality TEXT");
            sUserTable.append(", likes TEXT");
            sUserTable.append(", disLikes TEXT");
            sUserTable.append(", loverProfile TEXT");
            sUserTable.append(", careerProfile TEXT");

            sUserTable.append(", loveCompatibilityAries TEXT");
            sUserTable.append(", loveCompatibilityTaurus TEXT");
            sUserTable.append(", loveCompatibilityGemini TEXT");
            sUserTable.append(", loveCompatibilityCancer TEXT");
            sUserTable.append(", loveCompatibilityLeo TEXT");
            sUserTable.append(", loveCompatibilityVirgo TEXT");
            sUserTable.append(", loveCompatibilityLibra TEXT");
            sUserTable.append(", loveCompatibilityScorpio TEXT");
            sUserTable.append(", loveCompatibilitySagittarius TEXT");
            sUserTable.append(", loveCompatibilityCapricorn TEXT");
            sUserTable.append(", loveCompatibilityAquarius TEXT");
            sUserTable.append(", loveCompatibilityPisces TEXT");

            sUserTable.append(", updatedOn TEXT");

            sUserTable.append(")");
            db.execSQL(sUserTable.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Upserts one user's personality and love-compatibility texts, keyed by uId. Other astrology
     * columns of an existing row are left as they are.
     */
    public void saveAstrologyDetails(int uidnum, String personality, String likes, String disLikes,
    String loverProfile, String careerProfile, String compatAries, String compatTaurus,
    String compatGemini, String compatCancer, String compatLeo,String compatVirgo,
    String compatibilityLibra, String compatScorpio, String compatibilitySagittarius, String compatCapricorn, String compatAquarius, String compatPisces) {
        try {
            createAstrologyTable();

            ContentValues values = new ContentValues();

            values.put("uId", uidnum);
            values.put("personality", personality);
            values.put("likes", likes);
            values.put("disLikes", disLikes);
            values.put("loverProfile", loverProfile);
            values.put("careerProfile", careerProfile);
            values.put("loveCompatibilityAries", compatAries);
            values.put("loveCompatibilityTaurus", compatTaurus);
            values.put("loveCompatibilityGemini", compatGemini);
            values.put("loveCompatibilityCancer", compatCancer);
            values.put("loveCompatibilityLeo", compatLeo);
            values.put("loveCompatibilityVirgo", compatVirgo);
            values.put("loveCompatibilityLibra", compatibilityLibra);
            values.put("loveCompatibilityScorpio", compatScorpio);
            values.put("loveCompatibilitySagittarius", compatibilitySagittarius);
            values.put("loveCompatibilityCapricorn", compatCapricorn);
            values.put("loveCompatibilityAquarius", compatAquarius);
            values.put("loveCompatibilityPisces", compatPisces);

            // Any earlier sun-sign or name data written for this uId by the other astrology saves
            // stays in place on update.
            if (recordExists("astrology_data", "uId", uidnum)) {
                db.update("astrology_data", values, "uId='" + uidnum + "'", null);
            } else {
                db.insert("astrology_data", null, values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the daily sun-sign reading. It updates every astrology row whose sunSign matches,
     * across all users, and never inserts, so a sign not yet stored is ignored.
     */
    public void updateAstrologySunSign(String sunSign,String imageUrl,String imagePath,String health,
                                       String emotional,String personal,String professional, String travel,String luck, String updatedOn)
    {
        try {
            createAstrologyTable();

            ContentValues values = new ContentValues();
            values.put("sunSign", sunSign);
            values.put("imageUrl", imageUrl);
            values.put("imagePath", imagePath);
            values.put("health", health);
            values.put("emotional", emotional);
            values.put("personal", personal);
            values.put("professional", professional);
            values.put("travel", travel);
            values.put("luck", luck);
            try {
                // A missing or under-4-character date is replaced by today in d-M-yyyy, where a
                // single-digit day or month has no leading zero.
                if(updatedOn == null || updatedOn.length() < 4) {
                    SimpleDateFormat df = new SimpleDateFormat("d-M-yyyy");
                    updatedOn = df.format(Calendar.getInstance().getTime());
                }
                values.put("updatedOn", updatedOn);
            } catch (Exception e) {
            }

            // The date fallback is inside its own try, so a formatting failure only leaves
            // updatedOn out and the update still runs.
            if (valueExists("astrology_data", "sunSign", sunSign)) {
                db.update("astrology_data", values, "sunSign=?", new String[]{String.valueOf(sunSign)});
            }
        } catch(Exception e) {
        }
    }

    /**
     * Upserts the sun-sign reading for one user keyed by uId. It then copies the sign into the
     * user_data row that has the same id.
     */
    public void saveAstrologyWithUser(int uidnum, String sunSign, String imgUrl, String imagePath,
                                      String health,String emotional,String personal,String professional,
                                      String travel,String luck, String updatedOn) {
        try {
            createAstrologyTable();

            ContentValues values = new ContentValues();

            values.put("uId", uidnum);
            values.put("sunSign", sunSign);
            values.put("imageUrl", imgUrl);
            values.put("imagePath", imagePath);
            values.put("health", health);
            values.put("emotional", emotional);
            values.put("personal", personal);
            values.put("professional", professional);
            values.put("travel", travel);
            values.put("luck", luck);
            try {
                if(updatedOn == null || updatedOn.length() < 4) {
                    SimpleDateFormat df = new SimpleDateFormat("d-M-yyyy");
                    updatedOn = df.format(Calendar.getInstance().getTime());
                }
                values.put("updatedOn", updatedOn);
            } catch (Exception e) {
            }

            if (recordExists("astrology_data", "uId", uidnum)) {
                db.update("astrology_data", values, "uId='" + uidnum + "'", null);
            } else {
                db.insert("astrology_data", null, values);
            }

            // The sign is copied only when a user row with this id exists, so astrology rows for
            // unknown ids stay unlinked.
            if(recordExists("user_data", "id", uidnum))
            {
                ContentValues userValues = new ContentValues();
                userValues.put("sunSign", sunSign);
                db.update("user_data", userValues, "id='" + uidnum + "'", null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Upserts the name-based astrology values for one user. It also sets that user's profile path
     * when a usable path is given.
     */
    public void saveAstrologyName(int uidnum, String nameAlphabet, String radicalNumber,
                                  String friendlyNumber, String favColor,
                                  String favDay, String favGod, String favMantra, String favMetal, String profilePath) {
        try {
            createAstrologyTable();

            ContentValues values = new ContentValues();

            values.put("uId", uidnum);
            values.put("nameAlphabet", nameAlphabet);
            values.put("radicalNumber", radicalNumber);
            values.put("favColor", favColor);
            values.put("favDay", favDay);
            values.put("favGod", favGod);
            values.put("favMantra", favMantra);
            values.put("favMetal", favMetal);
            values.put("friendlyNumber", friendlyNumber);

            if (recordExists("astrology_data", "uId", uidnum)) {
                db.update("astrology_data", values, "uId='" + uidnum + "'", null);
            } else {
                db.insert("astrology_data", null, values);
            }

            // The path must be longer than 5 characters and the user row must exist, the same rule
            // updateProfilePath applies.
            if(profilePath != null && profilePath.length() > 5 && recordExists("user_data", "id", uidnum))
            {
                ContentValues userValues = new ContentValues();
                userValues.put("profilePath", profilePath);

                db.update("user_data", userValues, "id='" + uidnum + "'", null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Upserts a personality entry keyed by its click URL, so two entries with the same URL share
     * one row.
     */
    public void savePersonality(String sunSign, String name, String dob, String imgUrl, String imgPath, String clickLink) {

        StringBuilder sUserTable = new StringBuilder();

        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS personality_data");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", sunSign TEXT");
            sUserTable.append(", name TEXT");
            sUserTable.append(", dob TEXT");
            sUserTable.append(", imageUrl TEXT");
            sUserTable.append(", imagePath TEXT");
            sUserTable.append(", clickUrl TEXT");
            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();
            values.put("sunSign", sunSign);
            values.put("name", name);
            values.put("dob", dob);
            values.put("imageUrl", imgUrl);
            values.put("imagePath", imgPath);
            values.put("clickUrl", clickLink);

            // A null clickLink is bound as the text "null", so repeated null links update the same
            // row only if that text was stored.
            if (valueExists("personality_data", "clickUrl", clickLink)) {
                db.update("personality_data", values, "clickUrl=?", new String[]{String.valueOf(clickLink)});
            } else {
                db.insert("personality_data", null, values);
            }
        }  catch (Exception e) {
        }
    }

    /**
     * Upserts a cricket score keyed by matchId.
     */
    public void saveCricketScore(int matchId, String t1FullName, String t1Name, String t1Score, String t2FullName,
                                String t2Name, String t2Score, String scoreText, String clickUrl, String updatedTime) {

        StringBuilder sUserTable = new StringBuilder();

        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS cricket_score");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", matchId INTEGER");
            sUserTable.append(", team1Name TEXT");
            sUserTable.append(", team1sName TEXT");
            sUserTable.append(", team1Score TEXT");
            sUserTable.append(", team2Name TEXT");
            sUserTable.append(", team2sName TEXT");
            sUserTable.append(", team2Score TEXT");
            sUserTable.append(", scoreText TEXT");
            sUserTable.append(", clickUrl TEXT");
            sUserTable.append(", sourceUrl TEXT");
            // Inserted rows get displayflag 1 from the default. sourceUrl, startDate and endDate
            // are not written by this method, so they stay null on insert and keep their values on
            // update.
            sUserTable.append(", displayflag INTEGER DEFAULT 1");
            sUserTable.append(", lastupdatedTime TEXT");
            sUserTable.append(", startDate TEXT");
            sUserTable.append(", endDate TEXT");
            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();

            values.put("matchId", matchId);
            values.put("team1Name", t1FullName);
            values.put("team1sName", t1Name);
            values.put("team1Score", t1Score);
            values.put("team2Name", t2FullName);
            values.put("team2sName", t2Name);
            values.put("team2Score", t2Score);
            values.put("scoreText", scoreText);
            values.put("clickUrl", clickUrl);
            values.put("lastupdatedTime", updatedTime);

            // matchId is concatenated as text in quotes. SQLite's integer affinity on the column
            // still matches it against the stored number.
            if (recordExists("cricket_score", "matchId", matchId)) {
                db.update("cricket_score", values, "matchId='" + matchId + "'", null);
            } else {
                db.insert("cricket_score", null, values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets the account tables and seeds them in order: one user row, one earnings row and one
     * subscribed-channel row. The referral and master tables are left empty. An exception at any
     * step skips the remaining steps without reporting it.
     */
    public void seedInitialData(String name, String number, String email, String password,
                                String dateOfBirth, String gender, String pinCode, String maritalStatus,
                                String education, String profession, String interestCategories,
                                int pointblnc,int tottalErnings, String dateStr, String imeiCode, String referalCode)
    {
        try {
            db = ensureWritable(db);
            // Sets the database version to 1 and the collation locale to the device default before
            // any table work.
            db.setVersion(1);
            Locale locale = Locale.getDefault();
            db.setLocale(locale);

            // Each create is called with true, which empties the table, so after a full run each
            // seeded table holds exactly the one row inserted next.
            createUserTable(true);
            ContentValues values = buildUserValues(name, number, email, password, dateOfBirth, gender, pinCode,
                    maritalStatus, education, profession, interestCategories, imeiCode, referalCode);
            db.insert("unlokar_user", null, values);

            createUserEarningTable(true);

            values = buildEarningValues(pointblnc, tottalErnings, dateStr);
            db.insert("unlokar_user_erning", null, values);

            createChannelTable(true);
            // The whole interestCategories string is stored as a single subscribed_channel value.
            values = buildChannelValues(interestCategories);
            db.insert("channel_master", null, values);

            // Both tables are created if needed and emptied, with no rows added.
            createReferralTable(true);
            createMasterTable(true);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Creates the user table when absent and, when clearTable is true, deletes all its rows.
     */
    public void createUserTable(boolean clearTable)
    {
        try {
            db = ensureWritable(db);

            // The auth column is in the schema but buildUserValues never fills it. loadUserSession
            // reads it only when the column exists.
            db.execSQL("CREATE TABLE IF NOT EXISTS 'unlokar_user' (id INTEGER PRIMARY KEY, name TEXT, number TEXT, email TEXT, password TEXT, dateOfBirth TEXT, gender TEXT, pinCode TEXT, maritalStatus TEXT, education TEXT, profession TEXT, interestCategories TEXT, imei TEXT, referralCode TEXT, auth TEXT)");
            if(clearTable) {
                db.execSQL("DELETE FROM unlokar_user");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the master table and optionally empties it. seedInitialData passes true.
     */
    public void createMasterTable(boolean clearTable)
    {
        try {
            db = ensureWritable(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS 'unlokar_master' (id INTEGER PRIMARY KEY, campain_id TEXT, click_type TEXT)");

            if(clearTable) {
                db.execSQL("DELETE FROM unlokar_master");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same two-column layout as the master table, in its own table, with the same optional
     * clearing.
     */
    public void createImpressionTable(boolean clearTable)
    {
        try {
            db = ensureWritable(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS 'unlokar_impression' (id INTEGER PRIMARY KEY, campain_id TEXT, click_type TEXT)");
            if(clearTable) {
                db.execSQL("DELETE FROM unlokar_impression");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the earnings table, keyed by temp_id, and optionally empties it.
     */
    public void createUserEarningTable(boolean clearTable)
    {
        try {
            db = ensureWritable(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS 'unlokar_user_erning' (temp_id INTEGER PRIMARY KEY, points_balance INTEGER,tottalUCoinEarnings INTEGER, lastUpdatedTime TEXT)");
            if(clearTable) {
                db.execSQL("DELETE FROM unlokar_user_erning");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the subscribed-channel table and optionally empties it.
     */
    public void createChannelTable(boolean clearTable)
    {
        try {
            db = ensureWritable(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS 'channel_master' (id INTEGER PRIMARY KEY, subscribed_channel TEXT)");
            if(clearTable) {
                db.execSQL("DELETE FROM channel_master");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the referral table and optionally empties it. saveReferralData always calls it with
     * true to rebuild its rows.
     */
    public void createReferralTable(boolean clearTable)
    {
        try {
            db = ensureWritable(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS 'referral_data' (id INTEGER PRIMARY KEY, referralName TEXT, referralStatus TEXT)");
            if(clearTable) {
                db.execSQL("DELETE FROM referral_data");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the earnings row that seedInitialData inserts. It is public, so callers outside this
     * class can build the same row.
     */
    public ContentValues buildEarningValues(int pointblnc, int tottalErnings,String dateStr) {

        ContentValues values = new ContentValues();
        values.put("points_balance", pointblnc);
        values.put("tottalUCoinEarnings", tottalErnings);
        values.put("lastUpdatedTime", dateStr);

        return values;
    }

    /**
     * Builds the user row for seedInitialData, one column per argument. auth is not among them.
     */
    private ContentValues buildUserValues(String name, String number, String email, String password,
                                          String dateOfBirth, String gender, String pinCode, String maritalStatus,
                                          String education, String profession, String interestCategories,
                                          String imeiCode, String referalCode) {
        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("number", number);
        values.put("email", email);
        values.put("password", password);
        values.put("dateOfBirth", dateOfBirth);
        values.put("gender", gender);
        values.put("pinCode", pinCode);
        values.put("maritalStatus", maritalStatus);
        values.put("education", education);
        values.put("profession", profession);
        values.put("interestCategories", interestCategories);
        values.put("imei", imeiCode);
        values.put("referralCode", referalCode);

        return values;
    }

    /**
     * Wraps a single subscribed-channel string for the channel_master insert.
     */
    private ContentValues buildChannelValues(String subscribedChannel) {

        ContentValues values = new ContentValues();
        values.put("subscribed_channel", subscribedChannel);

        return values;
    }

    /**
     * Rebuilds the referral table. It first reads the old rows, then empties the table and writes
     * four summary rows followed by one row per referred user. Each argument that is non-null and
     * not the text "null" replaces the matching old summary value.
     */
    public void saveReferralData(String referral, JSONArray jsonArray, String inviteesCount, String installCount, String amountReferals)
    {
        ArrayList<String> status = new ArrayList<>();
        ArrayList<String> name = new ArrayList<>();

        try {
            db = ensureWritable(db);
            Cursor cursor = null;
            try {
                // Old rows are read in table order. If the table does not exist yet, the exception
                // is caught and both lists stay empty.
                cursor = db.rawQuery("SELECT * FROM 'referral_data'", null);
                if(cursor != null && cursor.getCount() > 0) {
                    while(cursor.moveToNext()) {
                        String referalName = cursor.getString(cursor.getColumnIndex("referralName"));
                        String referalStatus = cursor.getString(cursor.getColumnIndex("referralStatus"));
                        name.add(referalName);
                        status.add(referalStatus);
                    }
                }

            } catch (Exception e) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The table is emptied only after the old values have been copied into the lists.
            createReferralTable(true);

            String firstUser = null;
            // With no earlier rows, the bonus summary starts at "0" and the other summaries at
            // null until the arguments fill them.
            String secondUser ="0";
            String thirdUser = null;
            String currentTimeStamp = null;
            // Old summaries are taken from the first four old rows, in the same order they are
            // written below.
            if(status.size() > 0) {
                firstUser = status.get(0) != null ? status.get(0) : null;
                secondUser = status.get(1) != null ? status.get(1) : null;
                thirdUser = status.get(2) != null ? status.get(2) : null;
                currentTimeStamp = status.get(3) != null ? status.get(3) : null;
            }

            // The literal text "null", in any letter case, counts as absent, just like a null
            // reference.
            if(referral != null && !referral.equalsIgnoreCase("null"))
            {
                firstUser =referral;
            }
            if(inviteesCount != null && !inviteesCount.equalsIgnoreCase("null"))
            {
                secondUser =inviteesCount;
            }
            if(amountReferals != null && !amountReferals.equalsIgnoreCase("null"))
            {
                thirdUser = amountReferals;
            }

            // The lastUpdated row always gets the current time in dd/MMM, hh:mm a, whatever was
            // stored before.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM, hh:mm a");
            Calendar cal = Calendar.getInstance();
            currentTimeStamp = dateFormat.format(cal.getTime());

            // Row count: 4 summaries plus one per array entry when the array has entries,
            // otherwise the old row count, or 4. Example: a 2-entry array gives 6 rows, with rows
            // 4 and 5 taken from entries 0 and 1.
            int size = 4;
            if (jsonArray != null && jsonArray.length() > 0) {
                size += jsonArray.length();
            } else if (status.size() != 0) {
                size = status.size();
            }

            String userName = null;
            String remarks = null;

            // the first four rows hold summary values, the rest one row per referred user
            for(int i =0;i<size;i++)
            {
                if(i == 0)
                {
                    userName = "isTransfered";
                    remarks = firstUser;
                    // The preferences are loaded into AppConfig before the verified flag is saved
                    // through AnalyticsLogger.
                    AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(AppConfig.appContext);
                    if(firstUser != null && !firstUser.equalsIgnoreCase("null"))
                    {
                        // A first summary of "0" saves referralVerified as false. Any other
                        // non-null value saves true. A null or "null" value saves nothing.
                        if(firstUser.equalsIgnoreCase("0"))
                            AnalyticsLogger.getInstance().saveBoolean("referralVerified",false);
                        else
                            AnalyticsLogger.getInstance().saveBoolean("referralVerified",true);
                    }

                }  else if(i==1) {
                    userName = "myReferalBonus";
                    remarks = secondUser;
                }
                else  if(i==2)
                {
                    userName = "myReferre";
                    remarks = thirdUser;
                }
                else  if(i==3)
                {
                    userName = "lastUpdated";
                    remarks = currentTimeStamp;
                } else if (jsonArray != null && jsonArray.length() > 0) {
                    // Array entries start at row 4, hence the index i - 4. A missing key makes
                    // getString throw, and the outer catch then ends the loop, keeping the rows
                    // already inserted.
                    JSONObject childnode = jsonArray.getJSONObject(i - 4);
                    userName = childnode.getString("userName");
                    remarks = childnode.getString("referalVerified");
                } else if(i>3)
                {
                    // Without a new array, rows past the summaries are copied back from the old
                    // rows at the same index.
                    userName = name.get(i);
                    remarks = status.get(i);
                }
                if(userName != null) {
                    ContentValues values = buildReferralValues(userName, remarks);

                    // Each insert first makes sure the handle is still writable.
                    db = ensureWritable(db);
                    db.insert("referral_data", null, values);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pairs a referral name with its status for one referral_data row.
     */
    private ContentValues buildReferralValues(String referalName, String referalStatus) {

        ContentValues values = new ContentValues();
        values.put("referralName", referalName);
        values.put("referralStatus", referalStatus);

        return values;
    }

    /**
     * Replaces the whole channel table with the entries of a JSON array response. Each row has
     * names and descriptions in Hindi and English. The method also records, through a preference,
     * whether the sponsor channel 10 is currently shown.
     */
    public void saveChannels(String response, boolean setSponsor) {

        ArrayList<String> selectedItemList = new ArrayList<String>();

        try {
            JSONObject childnode;
            JSONArray jsonArr = new JSONArray(response);
            int size = jsonArr.length();
            // An empty array returns before the table is cleared, so the earlier channel list is
            // kept.
            if (size == 0) return;

            // Refreshes AppConfig.languageCode from the LangaugeKey preference, falling back to
            // "en".
            AppConfig.languageCode = AnalyticsLogger.getInstance().getString("LangaugeKey", "en");
            selectedItemList = AnalyticsLogger.getInstance().getSubscribedChannels(false);

            db = ensureWritable(db);
            // Builds the column names channelName_hi, channelDesc_hi, channelName_en and
            // channelDesc_en, the same names buildChannelDataValues writes.
            String hindiName = String.format("channelName_%s","hi");
            String hindiDesc = String.format("channelDesc_%s","hi");
            String engName = String.format("channelName_%s","en");
            String engDesc = String.format("channelDesc_%s","en");

            db = ensureWritable(db);
            // The four language columns are declared without a type, which SQLite accepts.
            db.execSQL("CREATE TABLE IF NOT EXISTS 'funlocker_channels' (id INTEGER PRIMARY KEY, channelId INTEGER, parentId INTEGER, channelType TEXT, channelCost TEXT, displayflag INTEGER, "+hindiName+", "+hindiDesc+", "+engName+", "+engDesc+")");
            // Adds parentId to a channel table that lacks it, because CREATE TABLE IF NOT EXISTS
            // does not change an existing table.
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "funlocker_channels", "parentId", true);
            db.execSQL("DELETE FROM funlocker_channels");

            // Declared outside the loop, so an entry without a display key reuses the value of the
            // entry before it, or 1 for the first.
            int display = 1;
            boolean sponsor = false;
            for(int i = 0;i < size;i++)
            {
                childnode = jsonArr.getJSONObject(i);
                // optInt returns 0 and optString returns an empty string when a key is missing, so
                // an incomplete entry still inserts a row.
                int channelId = childnode.optInt("hobbiesId");
                int parentId = childnode.optInt("parentId");
                String channelType = childnode.optString("hobbiesType");
                String channelCost = childnode.optString("hobbiesCost");
                try {

                    if(childnode.has("display")) {
                        display = childnode.optInt("display");
                    }
                    // The sponsor is active when channel 10 appears with display 1. Example:
                    // display 0 for channel 10 leaves sponsor false.
                    if(channelId == 10 && display == 1) {
                        sponsor = true;
                    }
                } catch(Exception e) {
                }

                ContentValues values = buildChannelDataValues(channelId, parentId, channelType, channelCost, display, childnode.optString("hobbiesHindiName"),
                        childnode.optString("hobbiesHindiDesc"), childnode.optString("hobbiesName"), childnode.optString("hobbiesDesc"));
                db.insert("funlocker_channels", null, values);
            }

            // Only an inactive sponsor is written, as false. When it is active, the stored
            // sponsor_active preference is left unchanged.
            if(!sponsor) {
                AnalyticsLogger.getInstance().saveBoolean("sponsor_active", sponsor);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Maps one channel entry to a row. The Hindi name and description fall back to the English
     * pair when AnalyticsLogger.areBothNonEmpty(hindiTitle, hindiDesc) is false.
     */
    private ContentValues buildChannelDataValues(int categoryId, int parentId, String categoryType, String categoryCost, int displayFlag,
                                                 String hindiTitle, String hindiDesc, String engTitle, String engDesc) {

        ContentValues values = new ContentValues();
        values.put("channelId", categoryId);
        values.put("parentId", parentId);
        values.put("channelType", categoryType);
        values.put("channelCost", categoryCost);
        values.put("displayflag", displayFlag);

        // Both Hindi columns come from the same source, either both Hindi or both English, never a
        // mix.
        if(AnalyticsLogger.getInstance().areBothNonEmpty(hindiTitle, hindiDesc)) {
            values.put(String.format("channelName_%s", "hi"), hindiTitle);
            values.put(String.format("channelDesc_%s", "hi"), hindiDesc);
        } else {
            values.put(String.format("channelName_%s", "hi"), engTitle);
            values.put(String.format("channelDesc_%s", "hi"), engDesc);
        }
        values.put(String.format("channelName_%s", "en"), engTitle);
        values.put(String.format("channelDesc_%s", "en"), engDesc);

        return values;
    }

    /**
     * Works on the handle passed in, not on the shared db field. Every call empties the table
     * after creating it.
     */
    public void createPopTable(SQLiteDatabase ldb)
    {
        try {
            ldb = ensureWritable(ldb);

            ldb.execSQL("CREATE TABLE IF NOT EXISTS 'unlokar_poptions' (id INTEGER PRIMARY KEY, partnerType INTEGER, partnerId INTEGER,rupeeValue INTEGER, uCoinValue INTEGER, isFirstCashout INTEGER,  couponAvailability INTEGER)");
            ldb.execSQL("DELETE FROM unlokar_poptions");
        } catch (Exception e) {

        }
    }

    /**
     * Creates the voucher table and deletes all its rows on every call.
     */
    public void createVouchersTable()
    {
        try {
            db = ensureWritable(db);

            db.execSQL("CREATE TABLE IF NOT EXISTS 'seltera_vouchers' (id INTEGER PRIMARY KEY, partnerId INTEGER, orderId INTEGER, denomination INTEGER, voucherDetails TEXT, voucherValidity TEXT, voucherId String, voucherPin String)");
            db.execSQL("DELETE FROM seltera_vouchers");
        } catch (Exception e) {

        }
    }

    /**
     * Replaces all ad-network rows with those in the response. An empty array returns before the
     * delete and keeps the old rows. A bad entry is skipped without stopping the loop. One
     * replacement at a time: the rewards screen can start two fetches at once on a first visit.
     */
    public synchronized void saveAdNetworks(String response) {

        ArrayList<VoucherDetails> voucherDetails = null;

        try {
            JSONObject childnode;
            JSONArray jsonArr = new JSONArray(response);
            int size = jsonArr.length();
            if(size == 0) return;

            // The table is created and emptied only after the array has parsed and proved
            // non-empty.
            db = ensureWritable(db);

            StringBuilder sUserTable = new StringBuilder();

            sUserTable.append("CREATE TABLE IF NOT EXISTS 'seltera_adnetworks' (id INTEGER PRIMARY KEY, displayId INTEGER");
            sUserTable.append(", networkName TEXT");
            sUserTable.append(", networkImage TEXT");
            sUserTable.append(")");

            db = ensureWritable(db);
            db.execSQL(sUserTable.toString());

            voucherDetails = new ArrayList<>();
            // All old rows go before the loop, so the table ends up holding only the entries of
            // this response.
            db.execSQL("DELETE FROM seltera_adnetworks");

            for(int i = 0;i < size;i++)
            {
                try {
                    childnode = jsonArr.getJSONObject(i);
                    // The key is read exactly as dispalyPosition. A missing key gives 0.
                    int displayPosition = childnode.optInt("dispalyPosition");
                    String adNetworkName = childnode.optString("adNetworkName");
                    String adNetworkImage = childnode.optString("adNetworkImage");

                    // Each entry also becomes a VoucherDetails kept in the local list alongside
                    // the inserted row.
                    VoucherDetails details = new VoucherDetails(displayPosition,adNetworkName, adNetworkImage);
                    if(voucherDetails != null) {
                        voucherDetails.add(details);
                        ContentValues values = new ContentValues();
                        values.put("displayId", displayPosition);
                        values.put("networkName", adNetworkName);
                        values.put("networkImage", adNetworkImage);
                        db.insert("seltera_adnetworks", null, values);
                    }
                    else
                    {
                        voucherDetails =new ArrayList<>();
                    }
                }
                catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Upserts the daily time window of one channel, keyed by channelId.
     */
    public boolean saveScheduleChannel(int channelId, String channelName, int fromHour, int fromMin, int toHour, int toMin, String startTime, String endtime) {

        StringBuilder sUserTable = new StringBuilder();
        try {
            db = ensureWritable(db);

            sUserTable.append("CREATE TABLE IF NOT EXISTS schedule_channelTime");
            sUserTable.append(" (id INTEGER PRIMARY KEY");
            sUserTable.append(", channelId INTEGER");
            sUserTable.append(", channelName TEXT");
            sUserTable.append(", fromHour INTEGER");
            sUserTable.append(", fromMinute INTEGER");
            sUserTable.append(", toHour INTEGER");
            sUserTable.append(", toMinute INTEGER");
            sUserTable.append(", startTime TEXT");
            sUserTable.append(", endTime TEXT");
            sUserTable.append(")");
            db.execSQL(sUserTable.toString());

            ContentValues values = new ContentValues();
            values.put("channelId", channelId);
            values.put("channelName", channelName);
            values.put("fromHour", fromHour);
            values.put("fromMinute", fromMin);
            values.put("toHour", toHour);
            values.put("toMinute", toMin);
            values.put("startTime", startTime);
            values.put("endTime", endtime);

            // An existing channel id updates its window in place, so each channel keeps a single
            // schedule row through this method.
            if (scheduleExists(channelId)) {
                db.update("schedule_channelTime", values, "channelId = " + channelId, null);
            } else {
                db.insert("schedule_channelTime", null, values);
            }
        } catch (Exception e) {
        }
        // The result is false on every path, whether or not the row was written.
        return false;
    }

    /**
     * Returns true when at least one schedule row has this channelId. A missing table or any other
     * exception gives false.
     */
    private boolean scheduleExists(int channelId) {
        try {
            db = ensureReadable(db);

            String query = "Select * FROM schedule_channelTime where channelId = "+channelId;
            Cursor cursor = db.rawQuery(query, null);

            int count = cursor.getCount();
            if(cursor.moveToFirst()) {
                if(count != 0 ) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Creates the cash-out partner table when absent, checks for the imageUrl column, and returns
     * true only when both steps finish without an exception.
     */
    public boolean createCashoutTable()
    {
        try {
            db = ensureWritable(db);

            db.execSQL("CREATE TABLE IF NOT EXISTS 'unlokar_cashoutpartners' (id INTEGER PRIMARY KEY, partnerid INTEGER, partnername TEXT, filePath TEXT, imageUrl TEXT)");
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "unlokar_cashoutpartners", "imageUrl", false);
            return true;
        }
        catch (Exception e) {

        }
        return false;
    }

    /**
     * Creates the campaign table when absent and checks that the expirydate column is present.
     */
    public void createCampaignTable()
    {
        try {
            db = ensureWritable(db);

            db.execSQL("CREATE TABLE IF NOT EXISTS 'unlokar_campaign' (id INTEGER PRIMARY KEY, campain_id INTEGER, adId INTEGER, imageUrl TEXT, advClickUrl TEXT, downloadUrl TEXT, campaignType INTEGER, registerClickUrl TEXT, channelId INTEGER, sourceName TEXT, expirydate TEXT)");
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "unlokar_campaign", "expirydate", false);
        }
        catch (Exception e) {

        }
    }

    /**
     * Creates the country table, first setting the database version to 1 and the locale to the
     * device default, as seedInitialData does.
     */
    public void createCountriesTable()
    {
        try {
            db = ensureWritable(db);
            db.setVersion(1);
            db.setLocale(Locale.getDefault());

            db.execSQL("CREATE TABLE IF NOT EXISTS 'seltera_countries' (id INTEGER PRIMARY KEY, country_code TEXT, country TEXT, region TEXT)");
        }
        catch (Exception e) {

        }
    }

    /**
     * Adds a country row unless an identical code, name and region triple is already stored.
     * Existing rows are never updated.
     */
    public void saveCountry(String countryCode, String countryName, String region)
    {
        try {
            db = ensureWritable(db);
            // The table check uses the writable handle, and createCountriesTable runs only when
            // the table is missing.
            if(!AnalyticsLogger.getInstance().tableExists(db, "seltera_countries")) {
                createCountriesTable();
            }
            ContentValues values = new ContentValues();
            values.put("country_code", countryCode);
            values.put("country", countryName);
            values.put("region", region);

            // A country whose region changes is added as a second row, because the lookup needs
            // all three values to match.
            if(!countryExists(countryCode, countryName, region)) {
                db.insert("seltera_countries", null, values);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Returns true when a row matches all three values. Null arguments are looked up as the text
     * "null", and any exception gives false.
     */
    private boolean countryExists(String countryCode, String countryName, String region)
    {
        Cursor cursor = null;
        try {
            db = ensureReadable(db);

            String query =  "Select * FROM seltera_countries where country_code = ? AND country = ? AND region = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(countryCode), String.valueOf(countryName), String.valueOf(region)});

            int count = cursor.getCount();
            if(cursor.moveToFirst()) {
                if(count != 0 ) {
                    return true;
                }
            }
        } catch (SQLiteException se) {
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Upserts channel categories from a JSON array, keyed by channel name. Categories missing from
     * the response stay in the table.
     */
    public void saveCategories(String response) {

        try {
            db = ensureWritable(db);

            // The table is created before the response is parsed, so even an empty or unparseable
            // response leaves it in place.
            db.execSQL("CREATE TABLE IF NOT EXISTS 'seltera_cCategory' (id INTEGER PRIMARY KEY, channelId INTEGER, channelName TEXT, displayPosition INTEGER)");

            JSONObject childnode;
            JSONArray jsonArr = new JSONArray(response);
            int size = jsonArr.length();
            if(size == 0) return;

            for(int i = 0;i < size;i++)
            {
                childnode = jsonArr.getJSONObject(i);
                // Empty objects are skipped rather than stored as rows of zeros.
                if(childnode == null || childnode.length() <= 0) continue;

                int channelId = childnode.optInt("channelId");
                String channelName = childnode.optString("channelName");
                int displayPosition = childnode.optInt("displayPosition");

                ContentValues values = new ContentValues();
                values.put("channelId", channelId);
                values.put("channelName", channelName);
                values.put("displayPosition", displayPosition);

                // optString does not return null, so the check passes for any entry. An entry with
                // no channelName is matched under the empty string.
                if (channelName != null && valueExists("seltera_cCategory", "channelName", channelName)) {
                    db.update("seltera_cCategory", values, "channelName =?", new String[]{channelName});
                } else {
                    db.insert("seltera_cCategory", null, values);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Loads the first user row into the global AppConfig session fields. Columns map as written:
     * name to appVersion, email to userEmail, password to userToken, number to deviceToken,
     * dateOfBirth to userId and gender to apiVersion, with referralCode and auth going to
     * countryName and localeName.
     */
    public void loadUserSession(){
        Cursor cursor = null;
        try {
            db = ensureReadable(db);

            try {
                // The device id is read first and apart, so a failure there does not stop the
                // table read.
                AppConfig.deviceId = AnalyticsLogger.getInstance().getImei();
            } catch(Exception e) {}

            // Only the first row is read. seedInitialData keeps the table at one row.
            cursor = db.rawQuery("Select * FROM 'unlokar_user'", null);
            if(cursor.moveToNext()){
                String id = cursor.getString(cursor.getColumnIndex("id"));
                AppConfig.appVersion = cursor.getString(cursor.getColumnIndex("name"));
                AppConfig.userEmail = cursor.getString(cursor.getColumnIndex("email"));
                AppConfig.userToken = cursor.getString(cursor.getColumnIndex("password"));
                AppConfig.deviceToken = cursor.getString(cursor.getColumnIndex("number"));
                AppConfig.userId = cursor.getString(cursor.getColumnIndex("dateOfBirth"));
                AppConfig.apiVersion = cursor.getString(cursor.getColumnIndex("gender"));

                // getColumnIndex returns -1 for a column the table lacks, so these two fields are
                // set only when their columns exist.
                if (cursor.getColumnIndex("referralCode") != -1) {
                    AppConfig.countryName = cursor.getString(cursor.getColumnIndex("referralCode"));
                }
                if (cursor.getColumnIndex("auth") != -1) {
                    AppConfig.localeName = cursor.getString(cursor.getColumnIndex("auth"));
                }
            }
        } catch (SQLiteException se) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            // fall back to the stored auth value when the table has none
            if(AppConfig.localeName == null || AppConfig.localeName.length() < 5) {
                AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(AppConfig.appContext);
                AppConfig.localeName = AnalyticsLogger.getInstance().getString("Auth", null);
            }
        }
    }

    /**
     * Returns true when any row has fieldName equal to the integer key. The key is quoted as text,
     * and integer column affinity makes it match the stored number. A missing table or other
     * failure returns false, so callers take the insert path.
     */
    private boolean recordExists(String tablename, String fieldName, int fragId) {
        Cursor cursor = null;
        try {
            db = ensureReadable(db);

            String query =  "Select * FROM " + tablename + " where "+fieldName+" = '"+fragId+"'";
            cursor = db.rawQuery(query, null);

            int count = cursor.getCount();
            if(cursor.moveToFirst()) {
                if(count != 0 ) {
                    return true;
                }
            }
        } catch (SQLiteException se) {
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Same check as recordExists for a text key, which is bound as a parameter. A null key is
     * looked up as the text "null".
     */
    private boolean valueExists(String tablename, String fieldName, String url) {
        Cursor cursor = null;
        try {
            db = ensureReadable(db);

            String query =  "Select * FROM " + tablename + " where "+fieldName+" = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(url)});

            int count = cursor.getCount();
            if(cursor.moveToFirst()) {
                if(count != 0 ) {
                    return true;
                }
            }
        } catch (SQLiteException se) {
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the parentId stored for a channel, or a fixed parent when the table is missing, has
     * no row, or stores a value below 1.
     */
    public int getParentChannel(int channelId) {
        Cursor cursor = null;
        int parentId = -1;
        try {
            db = ensureReadable(db);
            // The lookup is skipped when the channel table does not exist yet, for example before
            // the first saveChannels call.
            if(AnalyticsLogger.getInstance().tableExists(db, "funlocker_channels")) {
                String query = "select parentId from 'funlocker_channels' where channelId = " + channelId;
                cursor = db.rawQuery(query, null);

                if (cursor != null) {
                    int column = cursor.getColumnIndex("parentId");
                    if (column != -1 && cursor.moveToFirst()) {
                        parentId = cursor.getInt(column);
                    }
                }
            }
        } catch (Exception se) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // fixed parents when the channel table gives none
        if(parentId < 1) {
            // Example: channel 3 gives parent 1 and channel 6 gives parent 3, while an unlisted
            // channel such as 7 gives 4.
            if(channelId == 2) {
                parentId = 2;
            } else if(channelId == 3) {
                parentId = 1;
            } else if(channelId == 6) {
                parentId = 3;
            } else if(channelId == 10) {
                parentId = 10;
            } else {
                parentId = 4;
            }
        }
        return parentId;
    }

    /**
     * Looks for a row with the given channel id and page URL. If one exists, it updates that row
     * with initialValues, keeping the stored view count, deletes the old image file when the path
     * changed, and returns true. Otherwise it returns false and writes nothing.
     */
    private boolean updateCampaignRow(String tableName, String tag, int channelId, String fName, String fUrl, String filePath, ContentValues initialValues)
    {
        Cursor cursor = null;
        boolean recordFound = false;
        try {
            // The writable handle is taken first, because the update below uses the same db as the
            // lookup.
            db = ensureWritable(db);

            String query =  "Select * FROM " + tableName + " where "+tag+" = "+channelId+" and "+fName+" = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(fUrl)});
            int count = cursor.getCount();
            if(cursor.moveToFirst() && count > 0)
            {
                recordFound = true;
                try {
                    int viewCount = cursor.getInt(cursor.getColumnIndex("campaign_viewCount"));
                    String oldFilePath = cursor.getString(cursor.getColumnIndex("campaign_filePath"));
                    // The stored view count replaces anything in initialValues, so updates never
                    // reset it.
                    initialValues.put("campaign_viewCount", viewCount);
                    db.update("Campaign_Info", initialValues, tag + " = ? and " + fName + " = ?", new String[]{"" + channelId, "" + fUrl});

                    // remove the previous file when the campaign now uses another one
                    try {
                        // The old file is removed only when both paths are non-null and differ.
                        // Example: a stored path ending in a.jpg and a new one ending in b.jpg
                        // delete the a.jpg file.
                        if(filePath != null && oldFilePath != null && !filePath.equals(oldFilePath)) {
                            File gpxfile = new File(oldFilePath);
                            if(gpxfile.exists()) {
                                gpxfile.delete();
                            }
                        }
                    } catch (Exception e) {

                    }
                } catch(SQLiteException e) {
                } catch(Exception e) {
                }
            }
        } catch (SQLiteException se) {
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordFound;
    }

    /**
     * Takes the value of AnalyticsLogger.getInt under newcontent_ followed by the channel id, with
     * a default of 0, and saves it plus one under the same key. Example: a stored 4 for channel 3
     * becomes 5.
     */
    private void incrementNewContentCount(int channelId, int campaignId) {
        try {
            int campaignCount = AnalyticsLogger.getInstance().getInt("newcontent_"+channelId, 0);
            AnalyticsLogger.getInstance().saveInt("newcontent_"+channelId, campaignCount+1);
        } catch(Exception e) {
        }
     }
}
