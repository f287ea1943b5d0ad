/*
 * Fetches the campaign list from a remote REST service through Volley, stores each campaign in the
 * local SQLite table "unlokar_campaign", and queues image downloads for campaigns that have no
 * image file yet or whose download URL changed. Control runs from doInBackground into
 * requestCampaigns, which builds the query and enqueues the request. The Volley callback
 * onResponse or onRequestError writes responseCode and responseBody into fields and then starts
 * CampaignSyncTask on the thread pool. That task runs processCampaigns, hands any collected
 * category ids to ContentLoader, and finishSync resets the shared state. AppConfig.isFirstLaunch
 * serves as an in-progress guard: it is set before the request and cleared when processing ends or
 * fails.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import app.seltera.category.ContentLoader;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.settings.AppSettings;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The background step only enqueues the network request and always returns null. Results travel
 * through the instance fields to CampaignSyncTask, and those lists are nulled after a sync, so an
 * instance serves one run.
 */
public class CampaignLoader extends AsyncTask<String, Void, String> {
    /**
     * changedIds holds ids whose stored download URL differs from the new one. existingIds holds
     * ids parsed from image file names and stays null when there are no files. newIds holds ids
     * from the response, collected only when tableEmpty is false, and is used to decide which old
     * files to delete.
     */
    private ArrayList<Integer> changedIds = new ArrayList<>(), existingIds, newIds = new ArrayList<>();
    private SQLiteDatabase database = null;
    /**
     * firstRequest is read from the first element of the response; the value "1" triggers the
     * extra loaders and the daily-active log. responseCode and responseBody are written by the
     * Volley callbacks and read later by processCampaigns on a pool thread.
     */
    private String firstRequest = "0", responseBody = null;
    private int responseCode = -1;
    /**
     * hasPaidCampaign becomes true when any campaign in the batch has type 2. tableEmpty stores
     * whatever tableExists returns. sponsorRefresh records that a campaign reset was consumed,
     * which triggers loadCampaigns(true) after processing.
     */
    private boolean hasPaidCampaign = false, tableEmpty = true, sponsorRefresh = false;
    /**
     * categoryIds and subCategoryIds are filled without duplicates by parseCategory from campaign
     * click URLs and passed to ContentLoader.loadByFilters.
     */
    private ArrayList<Integer> categoryIds = new ArrayList<>(5);
    private ArrayList<Integer> subCategoryIds = new ArrayList<>(5);
    /**
     * Maps each category or sub-category id to the channel id of the campaign it came from,
     * because parseCategory receives channelId as its index.
     */
    private SparseArray<Integer> categoryPositions = new SparseArray<>();

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // Always null, because requestCampaigns never returns anything else; the response is
        // processed later in CampaignSyncTask.
        return requestCampaigns(params);
    }

    @Override
    protected void onPostExecute(String result) {
        // onResult is an empty hook for subclasses, and in this class it always receives null.
        onResult(result);
    }

    protected void onResult(String result) {
    }

    /**
     * params[0] must hold an integer string. It is parsed before the try block, so a missing or
     * non-numeric value throws out of doInBackground.
     */
    protected String requestCampaigns(String... params) {
        int sos = Integer.valueOf(params[0]);
        String appversion = "2.0.4";
        int versionCode;
        StringBuilder builder;
        try {
            // If the package lookup throws, versionCode falls back to 104. appversion keeps
            // "2.0.4" only when the first lookup is the one that failed.
            appversion = app.utils.AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionName;
            versionCode = app.utils.AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            versionCode = 104;
        }

        try {
            app.utils.AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(app.utils.AppConfig.appContext);
            // The stored flag defaults to true when the key is absent. processCampaigns recomputes
            // it from the batch.
            hasPaidCampaign = app.utils.AnalyticsLogger.getInstance().getBoolean("isPaidCampaignExist", true);
            if (app.utils.AppConfig.isFirstLaunch) {
                return null;
            }

            String lat = app.utils.AnalyticsLogger.getInstance().getString("userLat", null);
            String lng = app.utils.AnalyticsLogger.getInstance().getString("userLong", null);
            app.utils.AppConfig.countryCode = app.utils.AnalyticsLogger.getInstance().getString("geoCountryCode", "IN");
            app.utils.AppConfig.isFirstLaunch = true;
            // The user session is reloaded when the stored token is missing, shorter than five
            // characters, or holds the literal text "null".
            if (app.utils.AppConfig.localeName == null || app.utils.AppConfig.localeName.length() < 5 || app.utils.AppConfig.localeName.equalsIgnoreCase("null")  || (app.utils.AppConfig.localeName.length() <= 1))
                AppDatabase.getInstance().loadUserSession();

            // Example: sos 3, version "2.0.4", code 104, no stored location and country "IN" give
            // "/ad/requestCampaigns?sos=3&appVersion=2.0.4&versionCode=104&geoCountry=IN". Values
            // are appended without URL encoding.
            builder = new StringBuilder();
            builder.append("/ad/requestCampaigns?sos=");
            builder.append(sos);
            builder.append("&appVersion=");
            builder.append(appversion);
            builder.append("&versionCode=");
            builder.append(versionCode);

            // Latitude and longitude are sent only when both are stored. Otherwise both are left
            // out.
            if (lat != null && lng != null) {
                builder.append("&lat=");
                builder.append(lat);
                builder.append("&lng=");
                builder.append(lng);
            }

            if (app.utils.AppConfig.countryCode != null) {
                builder.append("&geoCountry=");
                builder.append(app.utils.AppConfig.countryCode);
            }
            app.utils.AnalyticsLogger.getInstance().clearAppCache();
            AnalyticsLogger.getInstance().logWebServiceExecute(app.utils.AppConfig.appContext.getString(R.string.ws_gc));
            // The reset flag is consumed once. Stored campaign data is cleared, and sponsorRefresh
            // makes processCampaigns reload campaigns when it finishes.
            if (AppSettings.campaignReset) {
                sponsorRefresh = true;
                AnalyticsLogger.getInstance().clearCampaignData();
                AppSettings.campaignReset = false;
            }

            // Any exception from the steps above is swallowed, and the method still returns null.
            sendRequest("https://campaigns.example:8080/service/rest" + builder.toString());
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * The queued counter is incremented before the download starts. checkThreshold later compares
     * it with campaignImagesSaved.
     */
    private void recordCampaign(int id, String imageUrl, int pageIndex) {
        try {
            app.utils.AppConfig.campaignImagesQueued++;
            app.utils.AnalyticsLogger.getInstance().downloadImage(imageUrl, id, "Campaign");
        } catch (Exception ex) {
        }
    }

    /**
     * Each file name in the campaigns folder is scanned with non-digits as delimiters, and its
     * first number becomes an id; for example "42_DownloadedImage.jpg" gives 42. A name with no
     * digits makes nextInt throw, and the outer catch keeps the ids gathered so far.
     */
    private void loadExistingIds() {
        File oldFolder;
        String[] files;
        Scanner s = null;
        try {
            oldFolder = new File(AppConfig.campaignsPath);
            if (oldFolder.exists()) {
                files = oldFolder.list();
                if (files != null && files.length > 0) {
                    existingIds = new ArrayList<>(files.length);
                    try {
                        for (String fileName : files) {
                            s = new Scanner(fileName).useDelimiter("[^0-9]+");
                            existingIds.add(s.nextInt());
                        }
                    } finally {
                        s.reset();
                        s.close();
                    }
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * With queued 6 and saved 4, 4 > 3 marks the batch refreshed. With saved 3, nothing is written
     * in that branch. isPremium is always set to true and the method always returns true.
     */
    private boolean checkThreshold(int total, int downloaded) {
        app.utils.AppConfig.isPremium = true;
        try {
            if (downloaded > (total / 2)) {
                int half = (app.utils.AppConfig.campaignImagesQueued / 2);
                if (app.utils.AppConfig.campaignImagesSaved > half) {
                    app.utils.AnalyticsLogger.getInstance().setCampaignBatchRefreshed(true);
                }
            } else
                app.utils.AnalyticsLogger.getInstance().setCampaignBatchRefreshed(false);
        } catch (Exception ex) {
        }

        return true;
    }

    private void sendRequest(String urlJsonObj) {
        // The token in localeName also becomes the Authorization header, so authentication is
        // requested first when it is missing, shorter than ten characters, or "null".
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null"))
            AnalyticsLogger.getInstance().requestAuthentication();

        // The response fields are reset before enqueueing so that values from an earlier run
        // cannot reach processCampaigns.
        responseCode = -1;
        responseBody = null;
        try {
            RawResponseRequest jsonObjectRequest = new RawResponseRequest(Request.Method.GET, urlJsonObj, new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    CampaignLoader.this.onResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CampaignLoader.this.onRequestError(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // A new header map is built for each call, with the current token read at send
                    // time.
                    Map<String, String> params = new WeakHashMap<String, String>();
                    params.put("content-type", "application/json; charset=UTF-8");
                    params.put("Authorization", AppConfig.localeName);
                    return params;
                }
            };
            // Caching is disabled so each run asks the service for fresh data. The retry policy
            // comes from AnalyticsLogger.
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jsonObjectRequest, "GET: JSON OBJ");
        } catch (Exception ex) {
        }
    }

    /**
     * A null response is treated as 204 with no body. processCampaigns then takes its non-200
     * branch and logs the failure as "Null".
     */
    private void onResponse(NetworkResponse response) {
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            responseCode = 204;
        }

        // Processing is moved onto the thread pool because it parses JSON, writes to the database
        // and starts downloads.
        CampaignSyncTask campaignTask = new CampaignSyncTask();
        campaignTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When the error carries a network response, its status and body are recorded so
     * processCampaigns can log the server's error message. Otherwise responseCode stays at -1 from
     * sendRequest. The sync task still runs in every case, so the in-progress guard is cleared.
     */
    private void onRequestError(VolleyError error) {
        try {
            if (error != null) {
                NetworkResponse netResponse = error.networkResponse;
                if (netResponse != null) {
                    responseCode = netResponse.statusCode;
                    responseBody = new String(netResponse.data, "utf-8");
                } else if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class))
                    app.utils.AnalyticsLogger.getInstance().logWebService(app.utils.AppConfig.appContext.getString(R.string.ws_gc));
            }

            CampaignSyncTask campaignTask = new CampaignSyncTask();
            campaignTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
        }
    }

    /**
     * Only a 200 response with a JSON array body is stored. Any other status logs a failure, and
     * any uncaught exception only clears the in-progress guard.
     */
    private void processCampaigns() {
        int count = 0;
        boolean sponsor_active = false;
        String downloadUrl = null, clickUrl = null;
        String expiryDate = null;
        String sourceName = null;
        String errorCode = null, errorMessage = null;
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        int id = -1;
        int campaignType = 1;
        int adId = -1;
        int channelId = -1;

        try {
            if (responseCode == HttpURLConnection.HTTP_OK && responseBody != null) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(app.utils.AppConfig.appContext.getString(R.string.ws_gc));
                jsonArray = new JSONArray(responseBody);
                count = jsonArray.length();
                // An empty array clears the guard and returns without touching the table or the
                // counters.
                if (count == 0) {
                    app.utils.AppConfig.isFirstLaunch = false;
                    return;
                }

                database = AppDatabase.getInstance().ensureWritable(database);
                // Both counters are reset so that checkThreshold compares only this batch.
                app.utils.AppConfig.campaignImagesSaved = 0;
                app.utils.AppConfig.campaignImagesQueued = 0;

                hasPaidCampaign = false;
                for (int i = 0; i < count; i++) {
                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject != null) {
                            // optString yields "" for missing keys, which maps to -1. A
                            // non-numeric value throws into the per-item catch. The variables are
                            // declared outside the loop, so any field not reached keeps the
                            // previous element's value.
                            adId = jsonObject.optString("adId") != null ? (jsonObject.optString("adId").isEmpty() ? -1 : Integer.parseInt(jsonObject.optString("adId"))) : -1;
                            id = jsonObject.optString("campaignId") != null ? (jsonObject.optString("campaignId").isEmpty() ? -1 : Integer.parseInt(jsonObject.optString("campaignId"))) : -1;
                            campaignType = jsonObject.optString("campaignType") != null ? (jsonObject.optString("campaignType").isEmpty() ? -1 : Integer.parseInt(jsonObject.optString("campaignType"))) : -1;
                            if (campaignType == 2 && hasPaidCampaign == false)
                                hasPaidCampaign = true;

                            channelId = jsonObject.optString("channel") != null ? (jsonObject.optString("channel").isEmpty() ? -1 : Integer.parseInt(jsonObject.optString("channel"))) : -1;
                            downloadUrl = jsonObject.optString("imageUrl");
                            clickUrl = jsonObject.optString("advClickUrl");
                            sourceName = jsonObject.optString("campaignName");
                            // The expiry is stored as the day after endTime, formatted as
                            // yyyy-MM-dd.
                            expiryDate = nextDay(jsonObject.optString("endTime"));
                        }
                    } catch (Exception ex) {
                    }

                    // The setup for the whole batch runs while the first element is processed. An
                    // exception here skips storing that element.
                    if (i == 0) {
                        try {
                            if (jsonObject != null)
                                firstRequest = jsonObject.optString("firstRequest");
                            loadExistingIds();
                        } catch (Exception ex) {
                            continue;
                        }
                        try {
                            // The result of tableExists is kept in tableEmpty, and
                            // createCampaignTable runs on every batch.
                            tableEmpty = AnalyticsLogger.getInstance().tableExists(null, "unlokar_campaign");
                            AppDatabase.getInstance().createCampaignTable();
                        } catch (Exception ex) {
                        }
                    }

                    try {
                        // Campaign type 2 or id 9998 replaces the download URL with the literal
                        // "sponsor" and the click URL with the web_url resource.
                        if (campaignType == 2 || id == 9998) {
                            downloadUrl = "sponsor";
                            clickUrl = app.utils.AppConfig.appContext.getString(R.string.web_url);
                        }

                        // Elements without a usable campaign id are skipped entirely: they are not
                        // stored, downloaded or parsed for categories.
                        if (downloadUrl == null || clickUrl == null || id == -1)
                            continue;

                        String path = app.utils.AppConfig.campaignsPath + id + "_DownloadedImage.jpg";
                        if (path == null)
                            continue;

                        try {
                            if (!tableEmpty) {
                                if (!newIds.contains(id))
                                    newIds.add(id);
                            }

                            if (!tableEmpty) {
                                if (!newIds.contains(id))
                                    newIds.add(id);
                            }

                            ContentValues values = new ContentValues();
                            values.put("adId", adId);
                            values.put("campain_id", id);
                            values.put("campaignType", campaignType);
                            values.put("channelId", channelId);
                            values.put("imageUrl", path);
                            values.put("advClickUrl", clickUrl);
                            values.put("downloadUrl", downloadUrl);
                            values.put("sourceName", sourceName);
                            values.put("expirydate", expiryDate);

                            database = AppDatabase.getInstance().ensureWritable(database);
                            // hasDownloadChanged decides between insert and update. As a side
                            // effect it records the id in changedIds when the URL differs, and
                            // that forces a new download below.
                            if (!hasDownloadChanged(id, downloadUrl)) {
                                try {
                                    database.insert("unlokar_campaign", null, values);
                                } catch (Exception ex) {
                                }
                            } else {
                                try {
                                    database.update("unlokar_campaign", values, new StringBuilder().append("campain_id='").append(id).append("'").toString(), null);
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                        }
                        // Channel 10 sets sponsor_active. In a batch of two or more items, a later
                        // item on another channel clears it again in the finally block. Category
                        // parsing runs only for channels whose type is 0.
                        if (channelId == 10)
                            sponsor_active = true;
                        else if (count >= 2) {
                            try {
                                if (app.utils.AnalyticsLogger.getInstance().getChannelType(channelId) == 0)
                                    parseCategory(clickUrl, channelId);
                            } catch (Exception ex) {
                            } finally {
                                sponsor_active = false;
                            }
                        }

                        // Example: existingIds [5, 7] and changedIds [7]. Id 7 downloads because
                        // its URL changed, id 9 downloads because it has no file, and id 5 is
                        // skipped. When there are no files at all, every id downloads.
                        try {
                            if (changedIds != null && changedIds.contains(id))
                                recordCampaign(id, downloadUrl, i);
                            else if (existingIds != null && !existingIds.contains(id))
                                recordCampaign(id, downloadUrl, i);
                            else if (existingIds == null || existingIds.size() == 0)
                                recordCampaign(id, downloadUrl, i);
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }
                }
                // Only a false value is persisted here; a true value is never written by this
                // method.
                if (!sponsor_active) {
                    try {
                        app.utils.AnalyticsLogger.getInstance().saveBoolean("sponsor_active", sponsor_active);
                    } catch (Exception ex) {
                    }
                }

                try {
                    if (sponsorRefresh)
                        AnalyticsLogger.getInstance().loadCampaigns(true);

                    // When firstRequest is "1", the notified flag is reset. On a fast network the
                    // sub-category, partner option and partner image loaders start, and the
                    // channel icon task also starts when preloading is enabled.
                    if (firstRequest != null && firstRequest.equalsIgnoreCase("1")) {
                        app.utils.AnalyticsLogger.getInstance().saveBoolean("isUserNotified", false);
                        if (app.utils.AnalyticsLogger.getInstance().isFastNetwork()) {
                            if (AnalyticsLogger.getInstance().isPreloadEnabled())
                                (new ChannelIconTask(AppConfig.appContext, true, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            (new SubCategoryTask(AppConfig.appContext, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            (new PartnerOptionLoader(AppConfig.appContext, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            (new PartnerImageLoader(AppConfig.appContext, false, null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Y"});
                        }
                    }

                    // Files are pruned only when both lists hold more than five ids and tableEmpty
                    // is false. Example: existing ids include 130, which is absent from newIds, so
                    // 130_DownloadedImage.jpg is deleted. Ids of 99 or less are always kept.
                    if (newIds != null && newIds.size() > 5 && existingIds != null && existingIds.size() > 5 && !tableEmpty) {
                        for (Integer oldIds : existingIds) {
                            if (oldIds > 99 && !newIds.contains(oldIds))
                                app.utils.AnalyticsLogger.getInstance().deleteFile(app.utils.AppConfig.campaignsPath + oldIds + "_DownloadedImage.jpg");
                        }
                    }
                } catch (Exception ex) {
                    // A failure in these follow-up steps clears the guard and skips
                    // checkThreshold.
                    app.utils.AppConfig.isFirstLaunch = false;
                    return;
                }

                // With a total of 0, any count of 1 or more passes downloaded > total / 2, so the
                // outcome depends only on saved versus queued images.
                checkThreshold(0, count);
            } else {
                // Any non-200 result, including the -1 left by a failed connection, clears the
                // guard and marks the batch as not refreshed.
                app.utils.AppConfig.isFirstLaunch = false;
                app.utils.AppConfig.isPremium = true;
                app.utils.AnalyticsLogger.getInstance().saveBoolean("isCampaignBatchRefreshed", false);
                if (responseBody != null) {
                    try {
                        // The body is tried first with the keys responseCode/responseMsg, then
                        // with errorCode/errorMsg. A body that is not JSON leaves jsonObject null,
                        // both attempts throw, and the log reads "null, null".
                        jsonObject = new JSONObject(responseBody);
                    } catch (Exception ex) {
                    }
                    try {
                        errorCode = jsonObject.getString("responseCode");
                        errorMessage = jsonObject.getString("responseMsg");
                    } catch (Exception ex) {
                        try {
                            errorCode = jsonObject.optString("errorCode");
                            errorMessage = jsonObject.optString("errorMsg");
                        } catch (Exception e) {
                            errorMessage = null;
                        }
                    }

                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gc), errorCode + ", " + errorMessage);
                } else
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gc), "Null");
            }
        } catch (Exception ex) {
            // Invalid JSON or a database failure ends processing here with only the in-progress
            // guard cleared.
            app.utils.AppConfig.isFirstLaunch = false;
        }
    }

    // Returns true when the campaign already has a stored download URL; a differing URL marks the id as changed.
    private boolean hasDownloadChanged(int id, String downloadUrl) {
        Cursor cursor = null;
        String oldDowloadUrl = null;
        try {
            // The row lookup uses the campaign id. A stored URL counts only when it is longer than
            // five characters, so "sponsor" counts. A missing row, a short URL or any exception
            // returns false, which makes the caller insert. The cursor is closed on every path.
            database = AppDatabase.getInstance().ensureWritable(database);
            cursor = database.rawQuery("select downloadUrl from 'unlokar_campaign' where campain_id=" + id, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("downloadUrl");
                if (columnIndex != -1)
                    oldDowloadUrl = cursor.getString(columnIndex);

                if (oldDowloadUrl != null && oldDowloadUrl.length() > 5) {
                    if (downloadUrl != null && !downloadUrl.equals(oldDowloadUrl))
                        changedIds.add(id);

                    return true;
                }

                return false;
            } else
                return false;
        } catch (Exception ex) {
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Adds one day to a yyyy-MM-dd string, rolling over month and year ends. A null or short input
     * uses today as the base and returns tomorrow's date. If parsing fails, setTime throws and the
     * input comes back unchanged.
     */
    private String nextDay(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            Date validityDate;

            if (date != null && date.length() >= 7) {
                validityDate = null;
                try {
                    validityDate = format.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                calendar.setTime(validityDate);
            }

            calendar.add(Calendar.DAY_OF_MONTH, 1);
            date = format.format(calendar.getTime());
        } catch (Exception ex) {
        }

        return date;
    }

    /**
     * Example: ".../category/12/34.xml" becomes ".../category/12/34/0", giving cat 12 and subCat
     * 34, so 34 is added to the sub-category list. ".../category/12.xml" becomes "12/0", so 12 is
     * added to the category list. A URL with no slash after the id is ignored. Non-numeric parts
     * throw to the caller's catch.
     */
    private void parseCategory(String url, int index) {
        if (url != null && url.contains("/category/")) {
            url = url.replace(".xml", "/0").replace(".xml", "/0");
            int startIndex = url.indexOf("/category/") + 10;
            int endIndex = url.length();
            // Requiring startIndex > 10 skips URLs where "/category/" is at the very start, and
            // also the case where indexOf found nothing.
            if (startIndex > 10 && endIndex > startIndex) {
                String subIds = url.substring(startIndex, endIndex);
                if (subIds != null && subIds.contains("/")) {
                    String[] idsArray = subIds.split("/");
                    if (idsArray != null && idsArray.length > 0) {
                        int cat = Integer.parseInt(idsArray[0]);
                        int subCat = 0;
                        if (idsArray.length > 1)
                            subCat = Integer.parseInt(idsArray[1]);

                        if (subCat != 0) {
                            if (!subCategoryIds.contains(subCat)) {
                                subCategoryIds.add(subCat);
                                categoryPositions.put(subCat, index);
                            }
                        } else if (cat != 0) {
                            if (!categoryIds.contains(cat)) {
                                categoryIds.add(cat);
                                categoryPositions.put(cat, index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * processCampaigns and the category load run off the UI thread. finishSync runs in
     * onPostExecute on the UI thread once both have finished.
     */
    private class CampaignSyncTask extends AsyncTask<String, Void, String> {
        private boolean hasCategories = false;

        @Override
        protected String doInBackground(String... params) {
            return syncCampaigns(params);
        }

        @Override
        protected void onPostExecute(String result) {
            finishSync(result);
        }

        protected String syncCampaigns(String... params) {
            processCampaigns();
            // && binds tighter than ||, so the load runs when either list has at least one id.
            if (categoryIds != null && categoryIds.size() > 0 || (subCategoryIds != null && subCategoryIds.size() > 0)) {
                hasCategories = true;
                ContentLoader.getInstance().loadByFilters(categoryIds, subCategoryIds, categoryPositions);
            }
            return null;
        }

        protected void finishSync(String result) {

            // Clearing the guard allows the next requestCampaigns call to send a request.
            app.utils.AppConfig.isFirstLaunch = false;
            try {
                if (hasCategories)
                    (new AdFlagTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                if (firstRequest != null && firstRequest.equalsIgnoreCase("1"))
                    app.utils.AnalyticsLogger.getInstance().logDailyActiveUser();
            } catch (Exception ex) {
            } finally {
                // The shared state is dropped even when the steps above throw. The lists are
                // cleared and set to null, and the database reference is released without being
                // closed.
                firstRequest = null;
                responseBody = null;
                database = null;
                if (changedIds != null) {
                    changedIds.clear();
                }
                if (newIds != null) {
                    newIds.clear();
                }
                if (existingIds != null) {
                    existingIds.clear();
                    changedIds = null;
                    newIds = null;
                    existingIds = null;
                } else {
                    changedIds = null;
                    newIds = null;
                    existingIds = null;
                }
            }
        }
    }
}
