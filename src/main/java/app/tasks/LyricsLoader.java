/*
 * Fetches the lyrics for one content id from a web service, saves them to the local database and
 * shows them in an optional text view. The outer task checks connectivity off the UI thread. For a
 * positive id it queues a GET request on the application's Volley queue. The response callback
 * stores the status code and body in fields, then starts an inner task on the thread pool. That
 * task parses the JSON and updates the Campaign_Info row in the background. On the UI thread it
 * then sets the view text and clears the shared fields and view reference.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class LyricsLoader extends AsyncTask {
    /**
     * Shared by the request callback and the inner task; both are cleared once the inner task
     * finishes.
     */
    private String lyrics = null, responseBody = null;
    private int statusCode = -1, contentId=-1;
    /**
     * Held weakly so a pending request does not keep the view alive; it stays null when no view
     * was passed.
     */
    private WeakReference<TextView> viewRef = null;

    public LyricsLoader(int campaignId, TextView textView) {
        contentId = campaignId;
        if (textView != null) {
            viewRef = new WeakReference<TextView>(textView);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The copy throws ArrayStoreException if any parameter is not a String, and loadLyrics
        // ignores the strings anyway.
        return loadLyrics(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    protected String loadLyrics(String... strings) {
        // Always returns null, because the result arrives later through the Volley callback.
        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) return null;

        if(contentId>0){
            requestLyrics();
        }
        return null;
    }

    private void requestLyrics() {
        // Resets the values so a later request cannot reuse the status or body from an earlier
        // one.
        statusCode = -1;
        responseBody = null;
        String url = "https://www.lockscreen.example/music/getLyrics.php?contentId=" + contentId;
        try {
            RawResponseRequest jReq = new RawResponseRequest(0 /* GET */, url,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            handleResponse(response);
                        }
                    }, new Response.ErrorListener() {
                        // Errors are dropped, so no update task runs and the view keeps its
                        // current text.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new WeakHashMap<String, String>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    return headers;
                }

            };
            // Disabling the cache makes each call reach the server.
            jReq.setShouldCache(false);
            jReq.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jReq, "GET: JSON OBJ");

        } catch (Exception e) {

        }
    }

    private void handleResponse(NetworkResponse response) {

        try {
            if (response != null) {
                statusCode = response.statusCode;
                responseBody = RawResponseRequest.decodeBody(response);
            } else {
                responseBody = null;
                // A null response counts as 204, which parseLyrics rejects because it is not 200.
                statusCode = HttpURLConnection.HTTP_NO_CONTENT;
            }

            LyricsUpdateTask updateTask = new LyricsUpdateTask();
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        } catch (Exception ex) {

        }
    }

    private class LyricsUpdateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return parseInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always null; the data travels through the outer fields instead.
            showLyrics((Void) result);
        }

        ;

        protected Void parseInBackground(Void... voids) {
            parseLyrics();
            return null;
        }

        protected void showLyrics(Void resut) {
            super.onPostExecute(resut);

            // Only text longer than 15 characters is shown. A 16–20 character description is shown
            // but never stored, because storing needs more than 20.
            if (viewRef != null && lyrics != null && lyrics.length() > 15) {
                TextView tv = viewRef.get();
                if (tv != null) {
                    tv.setText(Html.fromHtml(lyrics));
                }
            }

            // Clearing the reference makes the loader single-use: a later response finds no view
            // to update.
            lyrics = null;
            if (viewRef != null) {
                viewRef.clear();
            }
            viewRef = null;
            responseBody = null;
        }

        private void parseLyrics() {

            try {
                // Needs HTTP 200 and a body longer than 20 characters before any JSON parsing.
                if (statusCode != HttpURLConnection.HTTP_OK || responseBody == null || responseBody.length() <= 20) {
                    return;
                }

                JSONObject jobj = new JSONObject(responseBody);

                if (jobj != null) {
                    // The id returned by the server replaces contentId, and the current value is
                    // kept when the key is absent.
                    contentId = jobj.optInt("id",contentId);
                    lyrics = jobj.optString("description", null);
                    if (contentId > 0 && lyrics != null && lyrics.length() > 20) {
                        AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gsl));
                        SQLiteDatabase db = AppDatabase.getInstance().ensureWritable(null);
                        ContentValues cv = new ContentValues();
                        cv.put("campaign_desc", lyrics);
                        // This only updates an existing row; nothing is inserted when no row
                        // matches the id.
                        db.update("Campaign_Info", cv, "campaign_id='" + contentId + "'", null);
                    }
                }

            } catch (Exception jse) {
            } finally {
                // The body is cleared whether parsing succeeded, returned early or threw.
                responseBody = null;
            }
        }
    }
}
