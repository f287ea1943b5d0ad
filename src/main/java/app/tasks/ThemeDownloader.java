/*
 * Downloads the image list for one theme, saves new or changed images in the local database,
 * starts their image downloads and reports progress to a button. downloadThemeWS sets the download
 * preferences when not silent and enqueues a GET for the theme id. The response or error callback
 * stores the status and body and starts a CoverDownloadTask on the thread pool. That task runs
 * parseThemes, which retries the request once on failure, then fetches the theme's own cover if
 * its file is missing; finishDownload then resets the fields on the UI thread. Progress goes
 * through publishProgress to updateProgress, which marks the download complete at 99 or more.
 */
package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.gallery.GalleryState;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.DownloadProgressHandler;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;
import com.dd.processbutton.funlock.SubmitProcessButton;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeDownloader extends AsyncTask {
    /**
     * retryCount is 1 once the single retry has been sent and 2 once that retry has failed too.
     */
    private int themeId = 0, retryCount = 0;
    private String coverUrl = null, localPath = null, responseBody = null;
    private int statusCode = -1;
    /**
     * Static and shared by all instances: processedCount counts handled images out of totalCount,
     * the size of the last parsed list.
     */
    public static int totalCount, processedCount;
    private SubmitProcessButton button = null;
    private DownloadProgressHandler progressListener = null;
    /**
     * silent suppresses preferences, progress updates and the empty-list toast. allDone is set
     * only when the last entry needed no download.
     */
    private boolean silent = true, allDone = false;
    /**
     * Holds the most recently constructed downloader.
     */
    public static ThemeDownloader instance = null;

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadThemeWS(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((String) result);
    }


    @Override
    protected void onProgressUpdate(Object[] values) {
        // Runs on the UI thread for each publishProgress sent from reportProgress.
        updateProgress((Integer[]) values);
    }

    protected void onResult(String result) {


    }


    public ThemeDownloader(int id, SubmitProcessButton btn,
                           DownloadProgressHandler handler, boolean silent1, String cover, String localCover) {

        instance = this;
        themeId = id;
        button = btn;
        progressListener = handler;
        silent = silent1;
        coverUrl = cover;
        localPath = localCover;
    }

    protected String downloadThemeWS(String... strings) {
        try {
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) return null;

            AnalyticsLogger.getInstance().clearAppCache();

            // Only visible downloads record the theme id and the in-progress flag in preferences.
            if (!silent) {
                AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", true);
                AnalyticsLogger.getInstance().saveInt("downloadingthemeId", themeId);
                AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", false);
            }


            String url = "https://api.lockscreen.example:8080/app/rest/theme/"+themeId;

            requestThemes(url);

            // requestThemes only enqueues, so this reset happens before either callback can reach
            // parseThemes.
            retryCount = 0;

        } catch (Exception ex) {
        }
        return null;
    }

    protected void updateProgress(Integer... values) {

        try {
            // The latest percentage is kept in GalleryState and in preferences, so it can be read
            // outside this task.
            GalleryState.downloadProgress = values[0];
            AnalyticsLogger.getInstance().saveInt("progressValue", GalleryState.downloadProgress);
            if (progressListener != null && button != null) {
                progressListener.updateDownloadProgress(button, values[0], true);
            }
            // Any value of 99 or more counts as finished: the theme id is stored as downloaded,
            // and the view, listener and cover references are dropped.
            if (GalleryState.downloadProgress >= 99) {
                AnalyticsLogger.getInstance().saveInt("downloadedthemeId", themeId);
                // Also when no progress handler (which does the same) follows this download.
                AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", false);
                AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", true);
                button = null;
                progressListener = null;
                localPath = null;
                coverUrl = null;
            }
        } catch (Exception ex) {
        }
    }

    private void requestThemes(String url) {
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
            jReq.setShouldCache(false);
            jReq.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jReq, "theme_images");

        } catch (Exception e) {

        }
    }

    private void handleResponse(NetworkResponse response) {
        if (response != null) {
            statusCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);

            // When a listener is set, progress moves to 3 as soon as the list arrives, before any
            // image is handled.
            if (progressListener != null) {
                GalleryState.downloadProgress = 3;
                progressListener.updateDownloadProgress(button, 3, true);
            }
        } else {
            // A null response becomes 204, which parseThemes treats as a failure.
            responseBody = null;
            statusCode = HttpURLConnection.HTTP_NO_CONTENT;
        }


        CoverDownloadTask updateTask = new CoverDownloadTask();
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Without a network response, the status stays at -1 from requestThemes, which parseThemes
     * also treats as a failure.
     */
    private void handleError(VolleyError error) {


        try {
            if (error != null) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    statusCode = networkResponse.statusCode;
                    responseBody = new String(networkResponse.data, "utf-8");
                }
            }

            CoverDownloadTask updateTask = new CoverDownloadTask();
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        } catch (Exception ex) {
        }
    }

    private void parseThemes() {
        try {

            /*If Response not available retry web service*/
            if (statusCode != HttpURLConnection.HTTP_OK || responseBody == null) {
                // First failure: one more request is sent and retryCount becomes 1. Second
                // failure: retryCount becomes 2, the progress, theme id and flags are reset, and
                // the button is shown at 0.
                if (retryCount < 1) {
                    retryCount++;
                    String url = "https://api.lockscreen.example:8080/app/rest/theme/"+themeId;
                    requestThemes(url);
                } else {
                    retryCount++;
                    GalleryState.downloadProgress = 0;
                    AnalyticsLogger.getInstance().saveInt("progressValue", 0);
                    AnalyticsLogger.getInstance().saveInt("downloadingthemeId", -1);
                    AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", false);
                    AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", true);
                    if (progressListener != null && button != null) {
                        progressListener.updateDownloadProgress(button, 0, true);
                    }
                }
                return;
            }


            JSONArray jsonArray = new JSONArray(responseBody);

            int size = jsonArray.length();

            // The static counters restart for each parsed list.
            processedCount = 0;
            totalCount = size;

            if (size == 0) {
                if (!silent) {
                    AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", false);
                    reportProgress(0);
                    // parseThemes runs on the cover task's thread, which has no looper for a toast.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.downloadtheme_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", true);
                }
                return;
            }

            // isenabled of this theme's poster row, or -1 when there is no row or the query fails.
            // Any positive value forces directDisplay on for every image.
            int disable = -1;
            try {
                disable = queryEnabled("themeId", themeId);
            } catch (Exception e) {
            }

            try {
                int i;
                for (i = 0; i < size; i++) {
                    try {

                        JSONObject result = jsonArray.optJSONObject(i);
                        if (result != null) {
                            int id = result.optInt("entryId");
                            String updatedTimeStamp = result.optString("updatedTimestamp");
                            // A positive status means the image is saved and downloaded; otherwise
                            // the else branch counts it.
                            int status = AnalyticsLogger.getInstance().compareUpdateTime(id, updatedTimeStamp, false);
                            if (status > 0) {

                                String themeName = result.optString("imageName");
                                String startDate = result.optString("imageStartDate");
                                String endDate = result.optString("imageEndDate");
                                String coverStr = result.optString("imageUrl");

                                boolean directDisplay = result.optBoolean("directDisplay");
                                if (disable > 0) {
                                    directDisplay = true;
                                }

                                // Throws IOException for a name that leaves the image folder; the
                                // catch below then counts the entry as processed.
                                String local = localFilePath(AppConfig.themeImagesPath, id + themeName + ".jpg");
                                AppDatabase.getInstance().saveBgThemeImage(themeId, id, coverStr, -1, local, updatedTimeStamp, directDisplay ? 1 : 0, 1, 1,
                                        startDate, endDate);
                                // The image download starts only while GalleryState.showDefaults
                                // is set; CoverDownloadTask sets it after each parse.
                                if (coverStr != null && local != null && coverStr.length() > 5 && GalleryState.showDefaults) {
                                    AnalyticsLogger.getInstance().downloadImage(coverStr, local, id, themeId, false);
                                }

                                // An entry that needs a download leaves processedCount unchanged
                                // here and clears allDone.
                                allDone = false;

                            } else {
                                // up-to-date images count as done right away
                                processedCount++;
                                if (i >= size - 1) {
                                    allDone = true;
                                }
                                // 3 handled of 4 gives 3 * 100 / 4 = 75.
                                reportProgress(processedCount * 100 / totalCount);
                            }
                        }
                    } catch (Exception ex) {
                        // A failed entry still counts as processed, so progress advances.
                        processedCount++;
                        if (i >= size - 1) {
                            allDone = true;
                        }
                        reportProgress(processedCount * 100 / totalCount);
                    }
                }
            } catch (Exception ex) {
            } finally {
                responseBody = null;
            }

            // Completion is recorded only when this loop counted every entry and the last one set
            // allDone. With four up-to-date images, processedCount reaches 4 and allDone is true
            // after index 3.
            if (processedCount >= totalCount && allDone) {
                AnalyticsLogger.getInstance().updateDownloadStatus(1, themeId, true);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * This check matches the poster task: it returns base + name only when the canonical path
     * stays inside the canonical folder of base, and throws IOException otherwise.
     */
    private static String localFilePath(String base, String name) throws IOException {
        File folder = new File(base + "x").getCanonicalFile().getParentFile();
        File file = new File(base + name).getCanonicalFile();
        if (folder == null) {
            throw new IOException("Invalid file name: " + name);
        }
        String prefix = folder.getPath().endsWith(File.separator) ? folder.getPath() : folder.getPath() + File.separator;
        if (!file.getPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return base + name;
    }

    /**
     * Silent downloads never publish, so updateProgress and its preferences are never reached for
     * them.
     */
    public void reportProgress(int progress) {
        try {
            if (!silent) {
                publishProgress(new Integer[]{progress});
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Returns the isenabled value of the first bgtheme_posters row whose column equals the value,
     * or -1. The cursor is closed in every case.
     */
    private int queryEnabled(String columnName, int columnValue) {

        int ret = -1;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = AppDatabase.getInstance().ensureReadable(null);
            cursor = db.rawQuery("Select isenabled FROM bgtheme_posters where " + columnName + " = '"
                    + columnValue + "'", null);
            int size = cursor.getCount();
            if (cursor.moveToFirst() && size != 0) {
                ret = cursor.getInt(cursor.getColumnIndex("isenabled"));
            }
        } catch (SQLiteException e) {

        } catch (Exception e) {

        } finally {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    private class CoverDownloadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return downlaodCover(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDownload((String) result);
        }

        ;

        /**
         * Parses first, then downloads the theme's own cover when both strings are longer than
         * four characters and the file does not exist.
         */
        protected String downlaodCover(String... strings) {

            parseThemes();

            try {
                if (coverUrl != null && localPath != null &&
                        localPath.length() > 4 && coverUrl.length() > 4) {
                    File bgFile = new File(localPath);
                    if (bgFile != null && !bgFile.exists()) {
                        AnalyticsLogger.getInstance().downloadImage(coverUrl, localPath, themeId, themeId, true);
                    }
                }

            } catch (Exception e) {
            }

            // Set after every run, including one that failed or sent a retry.
            GalleryState.showDefaults = true;
            return null;
        }

        protected void finishDownload(String resut) {
            // After the first failure parseThemes has sent the one retry, which needs the theme id,
            // the cover and the count: only the second failure (or a first-try result) resets them.
            if (retryCount == 1) return;

            try {
                // Progress is 0 here after the second failure has reset it, so the error toast
                // appears only once the retry has failed too.
                if (retryCount > 1 && GalleryState.downloadProgress == 0) {
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.error_msg),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
            } finally {
                // Clearing themeId and retryCount means that a later run starts with no retry
                // pending.
                responseBody = null;
                coverUrl = null;
                localPath = null;
                statusCode = 0;
                themeId = 0;
                retryCount = 0;
            }
        }
    }
}
