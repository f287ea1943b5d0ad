/*
 * Fetches content items from a remote reader service, saves each usable item to the local database
 * and hands the list to the screen that asked. load() works out category and subcategory ids from
 * a data URL and sends a GET with the newest and oldest stored campaign ids for the channel.
 * loadByFilters() instead POSTs a JSON filter. Either reply is written into the shared
 * responseCode and responseBody fields, and a ContentTask parses them on a pool thread, then calls
 * back the fragment on the UI thread by its concrete type. All of this runs through one singleton,
 * so every load shares these fields and a new load overwrites the last one's ids and fragment.
 */
package app.seltera.category;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;

import app.seltera.lyrics.PlayerFragment;
import app.seltera.news.NewsFragment;
import app.seltera.photo.list.PhotoGridFragment;
import app.seltera.outbrain.VideoFragment;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.JsonArrayRequest;
import com.network.api.RawResponseRequest;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentLoader {
    /**
     * Created lazily by getInstance(); the loader's state lives in this one object for the whole
     * process.
     */
    private static ContentLoader instance;
    private int categoryId;
    private int subCategoryId;
    private int channelId;
    private int latestCampaignId;
    private int oldestCampaignId;
    /**
     * Starts at 5 and is raised to 20 by load() once the channel has stored campaigns; the
     * constructor runs only once, so later loads keep 20.
     */
    private int limit = 5;
    /**
     * Saved with every row by parseContent; when below 1 it is looked up from the channel's stored
     * parent.
     */
    private int lastContentId ;
    /**
     * Reset by fetchContent/postJson, filled by the reply callbacks and read by parseContent;
     * parseContent only acts on 200 with a non-null body.
     */
    private String responseBody = null;
    private int responseCode = -1;
    /**
     * Built by parseContent and handed to the fragment in onPostExecute, which then sets it back
     * to null.
     */
    private ArrayList<ContentItem> items;
    /**
     * Set only by loadByFilters; resolveChannelId uses it to turn a subcategory or category id
     * into a channel id.
     */
    private SparseArray<Integer> channelIdMap;
    private Fragment fragment;

    public static ContentLoader getInstance() {
        if (instance == null) {
            instance = new ContentLoader();
        }
        return instance;
    }

    private ContentLoader() {
        categoryId = 0;
        subCategoryId = 0;
        limit = 5;
        latestCampaignId = 0;
        oldestCampaignId = 0;
        lastContentId = 0;
    }

    /**
     * Example: ".../category/5/12.xml" becomes ".../category/5/12/0", the text after "/category/"
     * is "5/12/0", and the split gives category 5 and subcategory 12. ".../category/5.xml" gives
     * "5/0", so subcategory 0. A URL with no "/" after the category, such as ".../category/5",
     * sends no request. Any exception is swallowed, so the fragment then gets no callback.
     */
    public void load(int lcId, int chId, String dataurl, Fragment ftemp) {
        try {
            channelId = chId;
            fragment = ftemp;
            lastContentId = lcId;

            // Both stored ids must be known before the URL is built, since they are sent as
            // preContent_id1 and preContent_id2.
            loadCampaignId(true);// latest
            loadCampaignId(false);// oldest
            if (latestCampaignId > 0) {
                limit = 20;
            }
            if (dataurl != null && dataurl.contains("/category/")) {

                dataurl = dataurl.replace(".xml", "/0");
                // 10 is the length of "/category/", so the index lands on the first character
                // after it.
                int startIndex = dataurl.indexOf("/category/") + 10;
                int endIndex = dataurl.length();
                // startIndex > 10 also rejects a URL where "/category/" is missing (indexOf -1
                // gives 9) or sits at its very start.
                if (startIndex > 10 && endIndex > startIndex) {

                    String curl = dataurl.substring(startIndex, endIndex);
                    if (curl != null && curl.contains("/")) {
                        String[] sarray = curl.split("/");
                        if (sarray != null && sarray.length > 0) {
                            String categoryStr = sarray[0];
                            String subCategoryStr = "0";
                            if (sarray.length > 1) {
                                subCategoryStr = sarray[1];
                            }
                            if (categoryStr != null && subCategoryStr != null) {
                                categoryId = parseIntOrZero(categoryStr);
                                subCategoryId = parseIntOrZero(subCategoryStr);
                                // The remap happens before the URL is built, and parseContent
                                // later uses categoryId as the default for items without a
                                // category.
                                if (categoryId == 9) {
                                    categoryId = 13;
                                }
                                // Refreshed on each load from the stored "geoCountryCode" value,
                                // with "IN" when none is stored.
                                AppConfig.countryCode = AnalyticsLogger.getInstance().getString("geoCountryCode", "IN");
                                String campaignUrl = "https://www.content-reader.example/embedreader/getContent?"
                                        + "country_code=" + AppConfig.countryCode + "&category_id=" + categoryId
                                        + "&subcategory_id=" + subCategoryId + "&preContent_id1="
                                        + latestCampaignId + "&preContent_id2=" + oldestCampaignId + "&limit=" + limit;

                                AnalyticsLogger.getInstance().logWebServiceExecute(
                                        AppConfig.appContext.getString(
                                                R.string.ws_fc));
                                fetchContent(campaignUrl);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * ArrayList.toString() gives "[3, 7]", which becomes "3, 7" once the brackets are removed; a
     * null or empty list sends "". Unlike load(), this leaves fragment, channelId and the category
     * fields as they are.
     */
    public void loadByFilters(ArrayList<Integer> categoriesArrayList, ArrayList<Integer> subCategoriesrrayList, SparseArray<Integer> subIdLookup) {
        try {
            channelIdMap = subIdLookup;

            String categories = (categoriesArrayList != null && categoriesArrayList.size() > 0) ? categoriesArrayList.toString() : "";
            String subCategories = (subCategoriesrrayList != null && subCategoriesrrayList.size() > 0) ? subCategoriesrrayList.toString() : "";

            categories = removeListBracken(categories);
            subCategories = removeListBracken(subCategories);

            AppConfig.countryCode = AnalyticsLogger.getInstance().getString("geoCountryCode", "IN");
            JSONObject object = new JSONObject();
            object.put("country_code", AppConfig.countryCode);
            object.put("category_id", categories);
            object.put("subcategory_id", subCategories);
            // The POST always asks for 5 items; the limit field is not used here.
            object.put("limit", 5);

            Log.e("Categories", categories);
            Log.e("subCategories", subCategories);
            Log.e("object", object.toString());
            postJson(object, "https://www.content-reader.example/embedreader/getContentData");

        } catch (Exception e) {
        }
    }

    /**
     * flag true reads the highest campaign_id for the current channel, false the lowest. When the
     * table is missing, has no row for the channel or the query fails, the field keeps its value
     * from an earlier load. The cursor is closed in finally; the database handle is left open.
     */
    private void loadCampaignId(boolean flag) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String selectQuery = null;
        AppDatabase mDb = AppDatabase.getInstance();

        db = mDb.ensureReadable(db);
        try {

            if (db != null && db.isOpen()) {

                boolean isExit = AnalyticsLogger.getInstance().tableExists(db, "Campaign_Info");

                if (isExit) {
                    if (flag) {
                        selectQuery = "SELECT campaign_id FROM Campaign_Info"
                                + " WHERE campaign_channelId = " + channelId
                                + " ORDER BY campaign_id desc LIMIT 1";
                    } else {

                        selectQuery = "SELECT campaign_id FROM Campaign_Info"
                                + " WHERE campaign_channelId = " + channelId
                                + " ORDER BY campaign_id asc LIMIT 1";
                    }

                    if (selectQuery != null) {
                        cursor = db.rawQuery(selectQuery, null);
                    }

                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        if (flag) {
                            latestCampaignId = cursor.getInt(cursor.getColumnIndex("campaign_id"));
                        } else {
                            oldestCampaignId = cursor.getInt(cursor.getColumnIndex("campaign_id"));
                        }
                    }
                }
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void fetchContent(String url) {
        // Cleared before queuing so a reply that ends with no status, such as a timeout, cannot
        // reuse the previous load's body.
        responseCode = -1;
        responseBody = null;
        // The fields belong to the latest load: a reply that comes after another screen has
        // asked is dropped, so it is neither parsed with that load's ids nor handed to it.
        final Fragment requester = fragment;
        try {
            RawResponseRequest request =
                    new RawResponseRequest(0, url, new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {

                            if (requester == fragment) onContentResponse(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (requester == fragment) onContentError(error);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Every request is sent with a JSON content-type header.
                            WeakHashMap<String, String> headers = new WeakHashMap<>();
                            headers.put("content-type", "application/json; charset=UTF-8");
                            return headers;
                        }

                    };

            // Every path of the latest load, whether success or error, ends in a ContentTask so
            // its fragment is always called back, possibly with an empty list.
            request.setShouldCache(false);
            request.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(request, "GET: JSON OBJ");
        } catch (Exception e) {
        }
    }

    /**
     * Unlike fetchContent, these callbacks do not compare against the requesting fragment, so any
     * reply is parsed and handed to whatever fragment is current.
     */
    private void postJson(JSONObject arg, String url) {
        responseCode = -1;
        responseBody = null;
        try {
            JsonArrayRequest request = new JsonArrayRequest(1, url, arg, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {

                    // A null array is recorded as 204, which parseContent skips, so the fragment
                    // gets an empty list.
                    if (response != null) {
                        responseBody = response.toString();
                        responseCode = 200;
                    } else {
                        responseBody = null;
                        responseCode = 204;
                    }
                    ContentTask task = new ContentTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onContentError(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    WeakHashMap<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    return headers;
                }
            };
            request.setShouldCache(false);
            request.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(request, "POST: JSON OBJECT");
        } catch (Exception e) {

        }
    }

    /**
     * Decodes the body with the status code; anything but 200 is skipped by parseContent, and the
     * task still runs so the fragment is called back.
     */
    private void onContentResponse(NetworkResponse response) {
        try {

            if (response != null) {
                responseCode = response.statusCode;
                responseBody = RawResponseRequest.decodeBody(response);
            } else {
                responseBody = null;
                responseCode = 204;
            }
            ContentTask task = new ContentTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }
    }

    private void onContentError(VolleyError error) {
        try {
            // An error that carries an HTTP response stores its status and body; otherwise the
            // fields stay at -1 and null, so parsing does nothing and the fragment gets an empty
            // list.
            if (error != null) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    responseCode = response.statusCode;
                    responseBody = new String(response.data, "utf-8");
                } else {

                    // Timeouts are also sent to the analytics log under the same service name as
                    // the request.
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(
                                AppConfig.appContext.getString(R.string.ws_fc));
                    }
                }
            }
            ContentTask task = new ContentTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on a pool thread inside ContentTask. Each item's category and subcategory default to
     * the current fields, and the parsed values are written back into those fields, so an item
     * without them inherits the previous item's ids. A non-numeric category or subcategory throws
     * and that item is skipped by the per-item catch.
     */
    private void parseContent() {
        try {
            if (responseCode == 200 && responseBody != null) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(
                        AppConfig.appContext.getString(R.string.ws_fc));
                JSONArray jsonArray = new JSONArray(responseBody);
                if (jsonArray == null)
                    return;

                int length = jsonArray.length();
                if (length == 0)
                    return;

                AppDatabase db = AppDatabase.getInstance();

                // without a last content id, take the one stored for the channel
                if (lastContentId < 1 && channelId > 0) {
                    lastContentId = db.getParentChannel(channelId);
                }

                if(items == null) {
                    items = new ArrayList<>(5);
                }
                // Day-month-year hour:minute stamp of this parse, stored as the last column of
                // every row saved below; it stays null if formatting fails.
                String dateStr = null;
                try {
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    Calendar calendar = Calendar.getInstance();
                    Date calenderDate = calendar.getTime();
                    dateStr = sdf.format(calenderDate);
                } catch (Exception e) {

                }
                for (int i = 0; i < length; i++) {
                    // a broken item is skipped, the remaining ones are still read
                    try {
                        if (db == null)
                            db = AppDatabase.getInstance();

                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object != null) {
                            // A missing or non-numeric id stays 0.
                            String idStr = object.optString("id");
                            int id = 0;
                            try {
                                if (idStr != null && idStr.length() > 0) {
                                    id = Integer.parseInt(idStr);
                                }
                            } catch (Exception e) {

                            }
                            String source = object.optString("source", null);
                            String title = object.optString("title", null);
                            String desc = object.optString("description", "");
                            String pageLink = object.optString("page_link", null);
                            String link = object.optString("link", null);
                            String deepLink = object.optString("deep_link", null);
                            String imagePath = object.optString("image", null);
                            String galleryUrls = object.optString("gallery_urls", null);
                            String startDate = object.optString("start_date", null);
                            String endDate = object.optString("end_date", null);
                            String updatedDate = object.optString("updated_date", null);
                            String categoryStr = object.optString("category", "" + categoryId);
                            String subCategoryStr = object.optString("sub_category", "" + subCategoryId);
                            if (categoryStr != null && categoryStr.length() > 0) {
                                categoryId = Integer.parseInt(categoryStr);
                            }
                            if (subCategoryStr != null && subCategoryStr.length() > 0) {
                                subCategoryId = Integer.parseInt(subCategoryStr);
                            }


                            // Done per item, since items may belong to different channels when
                            // loaded by filters; channelId then feeds the image path and the saved
                            // row.
                            resolveChannelId(categoryId, subCategoryId);


                            // An updated date shorter than 6 characters is stored as an empty
                            // string.
                            if (updatedDate == null || updatedDate.length() < 6) {
                                updatedDate = "";
                            }

                            // fn is both saved with the row and used as the target name when
                            // caching the image.
                            String fn = AnalyticsLogger.getInstance().getImagePath(channelId, link, imagePath, id);

                            // An item is kept only with a title over 5 characters, an image path
                            // over 5 characters and a non-null fn; the rest are dropped silently.
                            if (title != null && title.length() > 5 && imagePath != null && fn != null && imagePath.length() > 5) {
                                db.saveCampaignInfo(id, categoryId, subCategoryId, title, id, imagePath, galleryUrls, link, pageLink, fn, "rss", source, 1, startDate, endDate, channelId, desc, 1, -1, deepLink, lastContentId, updatedDate, dateStr);
                                // The image is downloaded only while a network is available; the
                                // row is saved either way.
                                if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                                    AnalyticsLogger.getInstance().cacheImage(imagePath, fn, AppConfig.rssPath, true, 0);
                                }
                                // Items are collected only while a fragment is set; with none, the
                                // rows are still saved to the database.
                                if (fragment != null) {
                                    items.add(new ContentItem(id, categoryId, subCategoryId, title, id, imagePath, galleryUrls, link, pageLink, fn, source, startDate, endDate, channelId, desc, -1, updatedDate, deepLink));
                                }

                            }
                        }
                    } catch (Exception e) {

                    }
                }
                // Cleared only on this success path; onPostExecute clears it in every case.
                responseBody = null;

            }
        } catch (Exception e) {

        }
    }

    /**
     * Examples: "12" gives 12, while "", null and "abc" all give 0.
     */
    private int parseIntOrZero(String parseStr) {
        int number = 0;

        try {
            if (parseStr != null && parseStr.length() > 0) {
                number = Integer.parseInt(parseStr);
            }
        } catch (Exception e) {
        }

        return number;
    }

    /**
     * Example: "[3, 7]" becomes "3, 7"; the space after each comma is kept.
     */
    private String removeListBracken(String listStr) {

        if (listStr != null) {

            if (listStr.contains("[")) {
                listStr = listStr.replace("[", "");
            }

            if (listStr.contains("]")) {
                listStr = listStr.replace("]", "");
            }
        }

        return listStr;
    }

    /**
     * With the map {12→40, 5→30}: subcategory 12 gives channel 40; subcategory 0 and category 5
     * gives 30. Subcategory 99 gives 0 and does not fall back to the category, so channelId keeps
     * its earlier value.
     */
    private void resolveChannelId(int categoryId, int subCategoryId) {
        int chId = 0;
        if (channelIdMap != null && channelIdMap.size() > 0) {
            if (subCategoryId > 0) {
                chId = channelIdMap.get(subCategoryId, 0);
            } else if (categoryId > 0) {
                chId = channelIdMap.get(categoryId, 0);
            }
        }

        if (chId > 0) {
            channelId = chId;
        }
    }

    /**
     * Parsing runs off the main thread in doInBackground; onPostExecute runs on the UI thread,
     * where fragment methods may be called.
     */
    private class ContentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg) {
            parseContent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty list is passed when parsing found nothing, so the screen always gets a
            // non-null list.
            if(items == null) {
                items = new ArrayList<>(5);
            }
            try {
                if (fragment != null) {
                    // Only these four fragment types are called back; any other fragment gets
                    // nothing.
                    if (fragment instanceof PhotoGridFragment) {
                        ((PhotoGridFragment) fragment).onItemsLoaded(items,channelId);
                    } else if (fragment instanceof PlayerFragment) {
                        ((PlayerFragment) fragment).updateItems(items);
                    } else if (fragment instanceof VideoFragment) {
                        ((VideoFragment) fragment).onItemsLoaded(items);
                    } else if (fragment instanceof NewsFragment) {
                        ((NewsFragment) fragment).onItemsLoaded(items,channelId);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Resetting here makes each load start with a fresh list, and a later reply from
                // the same load finds no fragment to deliver to.
                items = null;
                fragment = null;
                responseBody = null;
            }
        }
    }

}
