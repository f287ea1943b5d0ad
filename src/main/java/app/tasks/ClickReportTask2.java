/*
 * Reads every stored click row grouped by campaign, turns each group into a JSON summary of left,
 * right and upward swipe counts, and posts the batch as one request through the application-wide
 * Volley queue. doInBackground only runs the query and enqueues the request. The reply arrives
 * later on a Volley listener, which stores the status and body in the task's fields and then calls
 * handleReportResponse. The highest row id seen during the query is kept so that, on a 200 reply,
 * only rows up to that id are deleted from the master table, leaving clicks written after the
 * query for a later report.
 */
package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.JsonObjectRequest;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to report clicks.
 */
public class ClickReportTask2 extends AsyncTask<String, Void, String> {

    /**
     * Status of the last reply: -1 before any reply arrives, 200 or 204 from the success listener,
     * or the HTTP status carried by an error response; only 200 leads to deletion.
     */
    private int responseCode;
    private String responseBody;
    private JSONArray clickArray = new JSONArray();
    private SQLiteDatabase database = null;
    /**
     * Largest rowid among the reported groups, or -1 when the query returns no row. It bounds the
     * delete so rows inserted after the query survive; with groups whose maxrowid values are 7 and
     * 12 it ends at 12, and the delete removes rows with rowid 12 or below.
     */
    private long reportedMaxRowId = -1;

    public ClickReportTask2() {

    }

    @Override
    protected String doInBackground(String... params) {
        // reportClicks returns null on every path, because the server reply is handled later by
        // the Volley listeners rather than here.
        return reportClicks(params);
    }

    /**
     * Calculates categorized clickCount for multiple unique campaign ids, generates
     * json array from the query rows and posts it to the web server.
     */
    protected String reportClicks(String... params) {
        String responseString = null;

        try {
            // Skips the whole report when the network is down or the check itself throws; the
            // unsent rows stay in the table for the next run.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }

        Cursor cursor = null;

        try {
            database = AppDatabase.getInstance().ensureWritable(database);

            // Creates the master table when it is absent so that the grouped query below finds it.
            if(!AnalyticsLogger.getInstance().tableExists(database, "unlokar_master")){
                AppDatabase.getInstance().createMasterTable(false);
            }

            // Each result row covers one campaign: per-type counts from the CASE sums, the total
            // number of click rows and their highest rowid. The inner join means clicks whose
            // campaign has no row in unlokar_campaign are not counted.
            String selectQuery = "select t1.`campain_id`,t2.adId,sum(case when t1.`click_type` = 'left' then 1 else 0 end) as leftcount,sum(case when t1.`click_type` = 'right' then 1 else 0 end) as rightcount,sum(case when t1.`click_type` = 'up' then 1 else 0 end) as upcount,count(t1.id) as totalclick,max(t1.rowid) as maxrowid from unlokar_master as t1 " +
                    "inner join unlokar_campaign as t2 " +
                    "on t1.campain_id=t2.campain_id group by t1.`campain_id`";

            cursor = database.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {

                String campId = cursor.getString(cursor.getColumnIndex("campain_id"));
                String adId = cursor.getString(cursor.getColumnIndex("adId"));
                // The counts are read as strings, so the JSON carries values such as "3" rather
                // than numbers.
                String leftCount = cursor.getString(cursor.getColumnIndex("leftcount"));
                String rightCount = cursor.getString(cursor.getColumnIndex("rightcount"));
                String upCount = cursor.getString(cursor.getColumnIndex("upcount"));
                String totalCount = cursor.getString(cursor.getColumnIndex("totalclick"));
                long maxRowId = cursor.getLong(cursor.getColumnIndex("maxrowid"));
                if (maxRowId > reportedMaxRowId) {
                    reportedMaxRowId = maxRowId;
                }

                try {
                    JSONObject jsonObj_app = new JSONObject();
                    jsonObj_app.put("campaignId", campId);
                    jsonObj_app.put("leftSwipeClicks", leftCount);
                    jsonObj_app.put("rightSwipeClicks", rightCount);
                    jsonObj_app.put("upwardSwipeClicks", upCount);
                    jsonObj_app.put("totalClicks", totalCount);
                    // zoneId is sent as the constant string "1" for every campaign.
                    jsonObj_app.put("zoneId", "1");
                    jsonObj_app.put("adId", adId);
                    clickArray.put(jsonObj_app);

                } catch (JSONException ex) {
                }
            }

            // Nothing is posted when the query returned no rows, so responseCode and the table
            // stay untouched.
            if (clickArray != null && clickArray.length() > 0) {
                // Reloads the saved session when the stored token is null, shorter than 5
                // characters or the literal text "null", because the same value is later sent as
                // the Authorization header.
                if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 || AppConfig.localeName.equalsIgnoreCase("null")) {
                    AppDatabase.getInstance().loadUserSession();
                }

                JSONObject jsonObj = new JSONObject();

                // The server receives one object whose lstUserReporting array holds one entry per
                // campaign.
                jsonObj.put("lstUserReporting", clickArray);

                AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_ie));
                // This only enqueues the request; any deletion waits until handleReportResponse
                // sees a 200.
                postClickData(jsonObj, "https://api.example:8080/service/rest/earning");
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
                cursor = null;
            }
            // The array is cleared after each run, and an AsyncTask instance can execute only
            // once.
            clickArray = null;
        }

        return responseString;
    }


    /**
     * Posts unified click data to the web server
     */
    private void postClickData(JSONObject inputObj, String endpointPath) {
        // Uses a length bound of 10, stricter than the 5 in reportClicks. A shorter token triggers
        // requestAuthentication, but the request below is still built and queued.
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null")) {
            AnalyticsLogger.getInstance().requestAuthentication();
        }

        responseCode = -1;
        responseBody = null;

        try {
            // The version code is read once here so that the header block can send it as text.
            final int versionCode = AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, endpointPath, inputObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        responseBody = response.toString();
                        // Any non-null JSON body counts as 200; the actual HTTP status is not read
                        // on this path.
                        responseCode = 200;
                    } else {
                        responseBody = null;
                        responseCode = 204;
                    }

                    handleReportResponse();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    onClickReportError(error);
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    headers.put("Authorization", AppConfig.localeName);
                    headers.put("versionCode", versionCode + "");
                    return headers;
                }
            };


            // Caching is turned off so that each POST is sent to the server instead of being
            // served from a stored response.
            jsonObjRequest.setShouldCache(false);
            jsonObjRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jsonObjRequest, "POST: JSON OBJECT");

        } catch (Exception ex) {

        }
    }

    private void onClickReportError(VolleyError error) {
        try {
            if (error != null) {

                // With an HTTP response, its status and UTF-8 body are kept for
                // handleReportResponse. A timeout is only logged, which leaves responseCode at -1
                // and responseBody null, and ends in the "Null" failure branch. The class checks
                // are exact matches, so subclasses of those errors are not logged here.
                if (error.networkResponse != null) {
                    responseCode = error.networkResponse.statusCode;
                    responseBody = new String(error.networkResponse.data, "utf-8");
                } else if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {

                    AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_ie));
                }
            }

            handleReportResponse();

        } catch (Exception ex) {

        }
    }

    private void handleReportResponse() {
        try {
            if (responseCode == 200) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_ie));

                database = AppDatabase.getInstance().ensureWritable(database);
                // The bound captured during the query keeps rows added after it out of this
                // delete.
                database.delete("unlokar_master", "rowid <= ?", new String[]{String.valueOf(reportedMaxRowId)});
                AppDatabase.getInstance().createImpressionTable(true);

            } else if (responseBody != null) {
                String code = null;
                String message = null;
                JSONObject jsonObj = null;

                try {
                    // Tries responseCode and responseMsg first. If either key is missing, it falls
                    // back to errorCode and errorMsg through optString, which gives empty strings
                    // for absent keys. If the body is not JSON, jsonObj stays null, the fallback
                    // throws, and the failure is logged as "null, null".
                    jsonObj = new JSONObject(responseBody);
                    code = jsonObj.getString("responseCode");
                    message = jsonObj.getString("responseMsg");
                } catch (Exception e) {
                    // fall back to the error fields
                    try {
                        code = jsonObj.optString("errorCode");
                        message = jsonObj.optString("errorMsg");
                    } catch (Exception e2) {
                    }
                }

                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ie), code + ", " + message);
            } else {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ie), "Null");
            }
        } catch (Exception ex) {

        } finally {
            // Shared state is cleared after every reply, so the next call obtains its writable
            // handle again through ensureWritable.
            responseBody = null;
            clickArray = null;
            database = null;
        }
    }
}
