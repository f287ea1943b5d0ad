/*
 * Fetches the list of theme posters, stores new or changed entries in the local database and then
 * refreshes a gallery fragment or reloads the themes. Executing the task runs downloadPosterWS in
 * the background, which only enqueues a GET on the application's request queue. The response or
 * error callback records statusCode and responseBody and starts a PosterUpdateTask on the thread
 * pool. That task parses the JSON in parsePosters and then updates the UI in its onPostExecute. A
 * static running flag turns away a second download while one is in flight.
 */
package app.tasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import app.text.BilingualTextParser;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.gallery.ThemeGalleryFragment2;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosterDownloader extends AsyncTask {
    /**
     * Raw body of the last response or error, read by parsePosters and set to null once parsing
     * ends.
     */
    private String responseBody = null;
    /**
     * HTTP status of the last response; -1 until a callback sets it, and parsePosters proceeds
     * only on 200.
     */
    private int statusCode = -1;
    /**
     * Static, so it is shared by all instances: true from the moment a request is enqueued until
     * the error callback, parsePosters or onResult clears it.
     */
    private static boolean running = false;
    /**
     * Consulted only when no fragment was given: a finished download then still reloads the
     * themes.
     */
    private boolean refresh = false;
    private Fragment fragment;


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadPosterWS(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        // downloadPosterWS returns null in every path and this hook is empty; the completion work
        // happens in PosterUpdateTask.
        onResult((String) result);
    }

    protected void onResult(String result) {
    }

    public PosterDownloader(Fragment frag,boolean refresh1) {
        fragment = frag;
        refresh = refresh1;
    }

    /**
     * Returns without waiting for the server; the result arrives later through the Volley
     * callbacks. It returns early with no network or while another download has set running.
     */
    protected String downloadPosterWS(String... strings) {
        try {
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) return null;

            if (running) return null;

            AnalyticsLogger.getInstance().clearAppCache();

            String url = "https://api.lockscreen.example:8080/app/rest/theme/";

            // Set before enqueueing, so a call that arrives before the response is turned away by
            // the check above.
            running = true;
            requestPosters(url);

        } catch (Exception ex) {
        }
        return null;
    }

    private void requestPosters(String url) {
        // Reset so that values from an earlier run cannot reach parsePosters when the callbacks
        // leave them unset.
        statusCode = -1;
        responseBody = null;

        try {
            RawResponseRequest jReq = new RawResponseRequest(0 /* GET */, url,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            handleResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return new WeakHashMap<String, String>();
                }

            };
            // Caching is off, so each call goes to the server and sees the current
            // updatedTimestamp values.
            jReq.setShouldCache(false);
            jReq.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jReq, "theme_posters");

        } catch (Exception e) {

        }
    }

    /**
     * A null response is recorded as 204, which is not 200, so parsePosters stops at its first
     * check. Either way the parse task is started.
     */
    private void handleResponse(NetworkResponse response) {
        if (response != null) {
            statusCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            statusCode = HttpURLConnection.HTTP_NO_CONTENT;
        }

        PosterUpdateTask updateTask = new PosterUpdateTask();
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Returns base + name, but only after checking that the canonical path of that file lies under
     * the canonical folder of base; otherwise it throws IOException, which parsePosters catches
     * per entry. The folder is the parent of base + "x": with base "/posters/", "12Sunset.jpg"
     * passes, while "../12Sunset.jpg" resolves to "/12Sunset.jpg" and fails.
     */
    private static String localFilePath(String base, String name) throws IOException {
        File folder = new File(base + "x").getCanonicalFile().getParentFile();
        File file = new File(base + name).getCanonicalFile();
        if (folder == null) {
            throw new IOException("Invalid file name: " + name);
        }
        // The trailing separator keeps a sibling such as /postersX from matching the /posters
        // prefix.
        String prefix = folder.getPath().endsWith(File.separator) ? folder.getPath() : folder.getPath() + File.separator;
        if (!file.getPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return base + name;
    }

    /**
     * Here running is cleared at once; on the success path PosterUpdateTask clears it. When the
     * error has no response, the status stays at -1 from requestPosters, so parsing is skipped.
     */
    private void handleError(VolleyError error) {

        try {
            running = false;
            if (error != null) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    statusCode = networkResponse.statusCode;
                    responseBody = new String(networkResponse.data, "utf-8");
                }
            }

            PosterUpdateTask updateTask = new PosterUpdateTask();
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        } catch (Exception ex) {
        }
    }

    private class PosterUpdateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return parseInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        ;

        protected String parseInBackground(String... strings) {
            parsePosters();
            return null;
        }

        /**
         * Runs on the UI thread. Only a ThemeGalleryFragment2, and only with the
         * "ismaingalleyopened" preference set, gets its themes reloaded and its adapter refreshed.
         * With no fragment, themes are reloaded only when refresh was passed in.
         */
        protected void onResult(String result) {

            running = false;

            try {
                if (fragment != null) {
                    try {
                        if (fragment instanceof ThemeGalleryFragment2 && AnalyticsLogger.getInstance().getBoolean("ismaingalleyopened", false)) {
                            AnalyticsLogger.getInstance().loadThemes(false);
                            ThemeGalleryFragment2 tgf = (ThemeGalleryFragment2) fragment;
                            tgf.refreshAdapter();
                        }
                    } catch (Exception e) {
                    } finally {
                        fragment = null;
                    }
                } else if (refresh) {
                    AnalyticsLogger.getInstance().loadThemes(false);
                }
            } catch (Exception e) {
            } finally {
                fragment = null;
                responseBody = null;
            }
        }

        /**
         * Requires status 200 and a body. An empty array returns before "isposterdone" is saved.
         */
        private void parsePosters() {
            try {
                if (statusCode != HttpURLConnection.HTTP_OK || responseBody == null) {
                    return;
                }

                JSONArray jsonArray = new JSONArray(responseBody);

                int size = jsonArray.length();
                if (size == 0) {
                    return;
                }

                try {
                    int i;
                    for (i = 0; i < size; i++) {

                        // Each entry has its own catch, so a malformed entry or a rejected file
                        // name skips only that entry.
                        try {

                            JSONObject result = jsonArray.optJSONObject(i);
                            if (result != null) {
                                int id = result.optInt("entryId");
                                String updatedTimeStamp = result.optString("updatedTimestamp");
                                String posterName = result.optString("themeName");
                                String coverStr = result.optString("themeCoverPhotoUrl");
                                // A positive status leads to saving the row, with status - 1
                                // passed to the database. Zero or less only fetches the cover when
                                // its file is missing.
                                int status = AnalyticsLogger.getInstance().compareUpdateTime(id, updatedTimeStamp,
                                        true);

                                // With app_lang "hi" both parts are extracted; otherwise both
                                // variables hold the English part. The English part names the
                                // file: id 12 with English "Sunset" gives "12Sunset.jpg".
                                String posterNameFinal = posterName, hindi=null, english=null;
                                if(AppConfig.appContext.getString(R.string.app_lang).equals("hi")){
                                    hindi = BilingualTextParser.getInstance().extractHindi(posterName);
                                    english = BilingualTextParser.getInstance().extractEnglish(posterName);
                                }else{
                                    hindi = BilingualTextParser.getInstance().extractEnglish(posterName);
                                    english = hindi;
                                }
                                String local = localFilePath(AppConfig.themePostersPath, id + english + ".jpg");

                                if (status > 0) {
                                    boolean fav = result.optBoolean("displayFlag");
                                    // The extracted name replaces the raw themeName only when it
                                    // is longer than one character.
                                    if(hindi!=null && hindi.length()>1){
                                        posterNameFinal = hindi;
                                    }
                                    String poscategory = result.optString("themeCategory");
                                    // posterName now holds the raw category, which serves as the
                                    // fallback below.
                                    posterName = poscategory;
                                    if(AppConfig.appContext.getString(R.string.app_lang).equals("hi")){
                                        poscategory = BilingualTextParser.getInstance().extractHindi(poscategory);
                                    }else{
                                        poscategory = BilingualTextParser.getInstance().extractEnglish(poscategory);
                                    }
                                    if(poscategory==null || poscategory.length()<=1){
                                        poscategory = posterName;
                                    }
                                    String startDate = result.optString("themeStartDate");
                                    String endDate = result.optString("themeEndDate");

                                    AppDatabase.getInstance().saveBgThemePoster(id,
                                            posterNameFinal, poscategory, coverStr, -1, local,
                                            updatedTimeStamp, fav ? 1 : 0, 0, fav ? 1 : 0, 1, status - 1, startDate, endDate, false);

                                    // The cover is fetched only on a fast network and when its URL
                                    // is longer than five characters.
                                    if (AnalyticsLogger.getInstance().isFastNetwork() && coverStr != null && local != null && coverStr.length() > 5) {
                                        AnalyticsLogger.getInstance().downloadImage(coverStr, local, id, id, true);
                                    }
                                } else {
                                    if (AnalyticsLogger.getInstance().isFastNetwork() && local != null && local.length() > 5) {

                                        File bgFile = new File(local);
                                        if (bgFile != null && !bgFile.exists()) {
                                            if (coverStr != null && local != null && coverStr.length() > 5) {
                                                AnalyticsLogger.getInstance().downloadImage(coverStr, local, id, id, true);
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (Exception jse) {
                        }
                    }
                } finally {
                    responseBody = null;
                }
                AnalyticsLogger.getInstance().saveBoolean("isposterdone", true);
            } catch (Exception ex) {
            } finally {
                // running is cleared even when parsing throws, so a bad response does not block
                // the next download.
                running = false;
            }
        }
    }
}
