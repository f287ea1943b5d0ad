/*
 * Fetches the cashout partner image list and stores it. The task prepares session state, queues an
 * authenticated Volley GET and returns at once, so onPostExecute and onTaskFinished run with null
 * before any reply arrives. The Volley success or error callback writes statusCode and response
 * into the shared fields and starts an ImageLoadFinisher. The finisher runs parseImages in the
 * background and then settles the progress dialog. parseImages saves one database row per image
 * through savePartner, starts each download and records the server's lastUpdated value in
 * AppConfig.selectedCountry for the next request. handleResponse or handleError must therefore
 * fill the fields before parseImages reads them.
 */
package app.tasks;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import org.apache.http.HttpStatus;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class PartnerImageLoader extends AsyncTask<String, String, String> {

    private Context context;
    /**
     * dbReady holds the last result of createCashoutTable; while it is false, savePartner tries to
     * create the table again before inserting.
     */
    private boolean showDialog, dbReady = false;
    private Dialog progressDialog;
    private String response = null;       //api response
    /**
     * The value stays -1 after an error that carries no network response, and parseImages then
     * takes the failure branch.
     */
    private int statusCode = -1;          //api status code

    /**
     * A dialog passed in that is already showing is reused; onPreExecute builds a new one only
     * when none is showing and showDialog is true.
     */
    public PartnerImageLoader(Context context, boolean showDialog, Dialog progressDialog) {
        this.context = context;
        this.showDialog = showDialog;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        if ((progressDialog == null || !progressDialog.isShowing()) && showDialog) {
            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_rewards);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // appContext is needed later to read the web-service name strings used in every
            // logging call.
            if (AppConfig.appContext == null && context != null)
                AppConfig.appContext = context.getApplicationContext();

            // A localeName shorter than five characters, or equal to the text null, is treated as
            // a cleared session and reloaded before it is sent as the Authorization header.
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 ||
                    AppConfig.localeName.equalsIgnoreCase("null")) {             //Session Data is cleared; Load From Database
                AppDatabase.getInstance().loadUserSession();
            }

            //Check whether the partners directory is populated or not?
            if (!AnalyticsLogger.getInstance().isDirectoryPopulated(AppConfig.partnersPath)) {
                // With no images on disk, selectedCountry is cleared, and string concatenation
                // then sends the literal text null as the lastUpdated query value.
                AppConfig.selectedCountry = null;
            }

            AnalyticsLogger.getInstance().clearAppCache();

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gpi));

            String reqUrl = "https://backend.example:8080/app/rest/cashout/allPartnerImages?lastUpdated=" +
                    AppConfig.selectedCountry;

            requestUrl(reqUrl);

        } catch (Exception e) {
        } finally {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        onTaskFinished(result);
    }

    /**
     * Inserts one row into unlokar_cashoutpartners per call. The imageUrl column is added first if
     * the table lacks it, so older tables still accept the row. Any exception drops only this
     * partner's row.
     */
    private void savePartner(int pId, String pName, String imageUrl, String filePath) {
        try {
            if (!dbReady)
                dbReady = AppDatabase.getInstance().createCashoutTable();

            SQLiteDatabase db = AppDatabase.getInstance().ensureWritable(null);
            AnalyticsLogger.getInstance().addColumnIfMissing(db, "unlokar_cashoutpartners", "imageUrl", false);
            ContentValues cv = new ContentValues();

            cv.put("partnerid", pId);
            cv.put("partnername", pName);
            cv.put("filePath", filePath);
            cv.put("imageUrl", imageUrl);
            db.insert("unlokar_cashoutpartners", null, cv);
        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * A localeName shorter than ten characters triggers requestAuthentication first. getHeaders
     * reads AppConfig.localeName again when Volley asks for headers, so the value current at that
     * moment is the one sent.
     */
    private void requestUrl(String reqUrl) {
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 ||
                AppConfig.localeName.equalsIgnoreCase("null"))
            AnalyticsLogger.getInstance().requestAuthentication();

        // Reset so that a callback that leaves a field unset, as handleError does when there is no
        // network response, does not cause values from an earlier run to be parsed.
        statusCode = -1; response = null;

        try {
            //Cashout Service Call
            String reqTag = "GET: JSON OBJ";
            RawResponseRequest imageFeedsByCC = new RawResponseRequest(Request.Method.GET, reqUrl,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse res) {
                            handleResponse(res);
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            handleError(volleyError);
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    WeakHashMap<String, String> headers = new WeakHashMap<String, String>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    headers.put("Authorization", AppConfig.localeName);
                    return headers;
                }
            };
            // With caching off, each run gets its reply from the server instead of a stored copy.
            imageFeedsByCC.setShouldCache(false);
            imageFeedsByCC.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(imageFeedsByCC, reqTag);

        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * A null response is recorded as 204 with no body, and parseImages logs that as a failure with
     * the text Null. Parsing moves to a new thread-pool task so that the database writes and
     * downloads run in the background.
     */
    private void handleResponse(NetworkResponse res) {
        if (res != null) {
            statusCode = res.statusCode;
            response = RawResponseRequest.decodeBody(res);
        } else {
            response = null; statusCode = HttpStatus.SC_NO_CONTENT;
        }
        new ImageLoadFinisher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An HTTP error keeps its status and UTF-8 body so that parseImages can log the server's error
     * code and message. A timeout with no response is logged separately and leaves statusCode at
     * -1. The finisher starts in both cases so that the dialog is still handled.
     */
    private void handleError(VolleyError volleyError) {
        try {
            if (volleyError != null) {
                NetworkResponse errRes = volleyError.networkResponse;
                if (errRes != null) {
                    statusCode = errRes.statusCode;
                    response = new String(errRes.data, "utf-8");
                } else {
                    Class exType = volleyError.getClass();
                    if (exType.equals(TimeoutError.class) || exType.equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gpi));
                    }
                }
            }
            new ImageLoadFinisher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * Second background step: it parses the stored reply, then in onPostExecute either dismisses
     * the dialog after a delay and refreshes the activity, or dismisses it at once.
     */
    private class ImageLoadFinisher extends AsyncTask<String, String, String> {

        protected String doInBackground(String... params) {
            parseImages();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onImagesLoaded(result);
        }

        protected void onImagesLoaded(String result) {
            try {
                // Only a 200 reply with a dialog requested refreshes the activity. The dialog
                // stays up for 4000 ms first, and the Handler is bound to the thread running
                // onPostExecute.
                if (showDialog && statusCode == HttpStatus.SC_OK) {
                    final android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();

                            } catch (Exception e) {
                            } finally {
                                progressDialog = null;
                            }
                            notifyRedeemActivity();
                        }
                    }, 4000);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        } finally {
                            progressDialog = null;
                        }
                    } else {
                        // With no dialog showing, the context is dropped here;
                        // notifyRedeemActivity is not reached on this path, so the activity is not
                        // refreshed.
                        context = null;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the statusCode and response set by a callback. The finally block clears response so
     * that the same body is not parsed again.
     */
    private void parseImages() {
        try {
            if (statusCode == HttpStatus.SC_OK) {
                if (response != null) {
                    String baseUrl, imgCSV, lastUpdated, nameCSV;
                    try {
                        JSONObject imageObject = new JSONObject(response);
                        baseUrl = imageObject.optString("baseUrl");
                        imgCSV = imageObject.optString("images");
                        lastUpdated = imageObject.optString("lastUpdated");
                        nameCSV = imageObject.optString("names");

                        // optString returns the text null for a JSON null, so both fields must
                        // hold something else before any row is written; an empty string for a
                        // missing key still passes.
                        if (!baseUrl.equalsIgnoreCase("null") && !imgCSV.equalsIgnoreCase("null")) {

                            //First create the table
                            dbReady = AppDatabase.getInstance().createCashoutTable();

                            // Image files and partner names are paired by position. Example:
                            // images "12.png,7.jpg" with names "A,B" saves partner 12 named A and
                            // partner 7 named B, each with baseUrl plus its file name.
                            String[] cropArray = imgCSV.split(",");
                            String[] nameArray = nameCSV.split(",");
                            List<Integer> idList = new ArrayList<Integer>();
                            try {
                                for (int k = 0; k < cropArray.length; k++) {
                                    // The partner id is the text before the last dot. A name with
                                    // no dot, or with a non-numeric prefix, throws and ends the
                                    // loop, which skips the lastUpdated update and the stale-image
                                    // cleanup.
                                    int dotIndx = cropArray[k].lastIndexOf(".");
                                    int partnerId = Integer.parseInt(cropArray[k].substring(0, dotIndx));

                                    // Ids of zero or below are still saved and downloaded but are
                                    // left out of idList.
                                    if (partnerId > 0)
                                        idList.add(partnerId);

                                    // If there are fewer names than images, nameArray[k] throws at
                                    // the first unmatched image, which has the same effect as a
                                    // bad file name.
                                    savePartner(partnerId, nameArray[k], baseUrl + cropArray[k],
                                            AnalyticsLogger.getInstance().buildThemeImagePath(cropArray[k], partnerId));
                                    AnalyticsLogger.getInstance().downloadImage(baseUrl + cropArray[k], partnerId, "Cashout");
                                }
                                // selectedCountry changes only after every image in the list was
                                // handled without an exception.
                                AppConfig.selectedCountry = lastUpdated;
                                //Delete Stale Images from Directory
                                AnalyticsLogger.getInstance().deleteStaleImages(idList);
                            } catch (Exception e) {
                            } finally {
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                    }
                    // Success is logged for any 200 reply with a body, even when its JSON did not
                    // parse.
                    AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gpi));
                } else {
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gpi), "Null");
                }
            } else {
                // responseCode and responseMsg are read with getString, which throws if either is
                // missing, and then errorCode and errorMsg are tried. If the body is not JSON at
                // all, the logged text is null, null.
                if (response != null) {
                    String errCode = null, errMsg = null;
                    try {
                        JSONObject errObject = new JSONObject(response);
                        errCode = errObject.getString("responseCode");
                        errMsg = errObject.getString("responseMsg");
                    } catch (Exception e) {
                        try {
                            JSONObject errObject = new JSONObject(response);
                            errCode = errObject.optString("errorCode");
                            errMsg = errObject.optString("errorMsg");
                        } catch (Exception ex) {
                        }
                    }
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gpi), errCode +
                            ", " + errMsg);
                } else {
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gpi), "Null");
                }
            }
        } catch (Exception e) {
        } finally {
            response = null;
        }
    }

    /**
     * Prefers the task's own context when it is a RedeemCoinsActivity and falls back to the static
     * RedeemCoinsActivity.activity. The context is cleared afterwards either way.
     */
    private void notifyRedeemActivity() {
        try {
            RedeemCoinsActivity redeemActivity = null;
            if (context instanceof RedeemCoinsActivity) {
                redeemActivity = (RedeemCoinsActivity) context;
            } else if (RedeemCoinsActivity.activity != null) {
                redeemActivity = (RedeemCoinsActivity) RedeemCoinsActivity.activity;
            }
            if (redeemActivity != null)
                redeemActivity.setupUcoinAdapter();
        } catch (Exception ex) {
        } finally {
            context = null;
        }
    }

    /**
     * Hook for subclasses. It receives null and is called after doInBackground returns, which does
     * not wait for the reply or the parse.
     */
    protected void onTaskFinished(String result) {}
}
