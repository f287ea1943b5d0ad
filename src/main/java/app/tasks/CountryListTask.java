/*
 * Downloads the country master list into the local database, optionally behind a progress dialog
 * that the user cannot cancel. The outer task's background step only checks the network and queues
 * a Volley GET request. The response and error callbacks record the status code and body in shared
 * fields, then start a DismissDialogTask. That helper parses and stores the result on a background
 * thread, then closes the dialog on the UI thread and clears the shared state. The no-network,
 * failed-enqueue, response and non-null error paths each start the helper, so each of them closes
 * the dialog.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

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

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryListTask extends AsyncTask<String, String, String> {

    // Member Variables
    private Context context;
    private Dialog progressDialog;
    /**
     * When true, onPreExecute shows the dialog and the helper calls
     * AppSettings.onCountryListUpdated after dismissing it.
     */
    private boolean showProgress = false;
    /**
     * Written by the Volley callbacks and read by handleResponse on the helper's background
     * thread; null means no body was received.
     */
    private String responseBody;
    private int responseCode;


    /*
     * constructor
     */
    public CountryListTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }


    /*
     * onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // The dialog cannot be cancelled by the user; only onDismissFinished closes it.
        if (this.showProgress) {
            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_settings);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    /*
    * doInBackground()
    */
    @Override
    protected String doInBackground(String... params) {
        // Always returns null; the real result arrives later through the Volley callbacks.
        return fetchCountries(params);
    }


    /*
     * onPostExecute(...)
     */
    @Override
    protected void onPostExecute(String result) {
        // result is always null because fetchCountries returns null, and the country data is
        // handled by DismissDialogTask, not by this hook.
        onFetchFinished(result);
    }


    /*
     * fetchCountries()
     */
    protected String fetchCountries(String... params) {
        // assign application context if it is missing
        if (AppConfig.appContext == null) {
            // Fills AppConfig.appContext from the task's context so the getString calls below and
            // in handleResponse have a context to use.
            if (context != null) {
                AppConfig.appContext = context.getApplicationContext();
            }
        }

        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
            // Without network the helper still runs: handleResponse sees a null body and logs a
            // "Null" failure, then the dialog is dismissed.
            new DismissDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return null;
        }

        try {
            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gcl));
            requestCountries("https://backend.example:8080/app/rest/masterData/gCountries");
        } catch (Exception ignore) {
            // Any exception here, such as a null AppConfig.appContext when no context was passed,
            // still routes through the helper so the dialog closes.
            new DismissDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } finally {
        }
        return null;
    }


    /*
     * requestCountries(...)
     */
    private void requestCountries(String requestUrl) {
        // Reset so that a callback with no data leaves values handleResponse treats as failure,
        // instead of values from an earlier run; -1 never equals 200.
        responseCode = -1;
        responseBody = null;

        try {
            RawResponseRequest request = new RawResponseRequest(
                    Request.Method.GET,
                    requestUrl,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            onCountriesResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onCountriesError(error);
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    WeakHashMap<String, String> headerMap = new WeakHashMap<>();
                    // Only a content-type header is sent; unlike the referral request, there is no
                    // Authorization header.
                    headerMap.put("content-type", "application/json; charset=UTF-8");
                    return headerMap;
                }
            };
            // Caching is off, so each run reaches the server instead of replaying an old list.
            request.setShouldCache(false);
            request.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(request, "GET: JSON OBJ");

        } catch (Exception ignore) {
            new DismissDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } finally {
        }
    }


    /*
     * onCountriesResponse(...)
     */
    private void onCountriesResponse(NetworkResponse response) {
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        }
        else {
            responseBody = null;
            // A null response is recorded as 204 with no body, which handleResponse logs as a
            // "Null" failure.
            responseCode = HttpURLConnection.HTTP_NO_CONTENT;
        }
        new DismissDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onCountriesError(VolleyError error) {
        try {
            if (error != null) {
                if (error.networkResponse != null) {
                    responseCode = error.networkResponse.statusCode;
                    // The error body is decoded as UTF-8 so handleResponse can pull the server's
                    // error code and message out of it.
                    responseBody = new String(error.networkResponse.data, "utf-8");
                }
                else if (error.getClass().equals(TimeoutError.class)
                        || error.getClass().equals(SocketTimeoutException.class)) {
                    // A timeout leaves the body null, so after this extra log handleResponse also
                    // logs a "Null" failure.
                    AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gcl));
                }
                // Only started when error is non-null; a null error leaves the dialog showing.
                new DismissDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception ignore) {
        } finally {
        }
    }


    /*
     * handleResponse()
     */
    private void handleResponse() {
        try {
            // Checked before the status code, so timeout and no-network runs are logged as "Null"
            // whatever the code is.
            if (responseBody == null) {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gcl), "Null");
                return;
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gcl));

                // save countries list in local db
                storeCountries();
                return;
            }

            String errorNo = null, errorMsg = null;
            JSONObject errorJsonObj = null;

            try {
                // Two error shapes are tried: responseCode/responseMsg first, then
                // errorCode/errorMsg through optString, which gives "" for a missing key. Example:
                // {"errorCode":"E7","errorMsg":"bad"} makes getString throw, and the log reads
                // "E7, bad". A non-JSON body leaves errorJsonObj null, the fallback throws as
                // well, and the log reads "null, null".
                errorJsonObj = new JSONObject(responseBody);
                errorNo = errorJsonObj.getString("responseCode");
                errorMsg = errorJsonObj.getString("responseMsg");
            } catch (Exception ignore) {
                try {
                    errorNo = errorJsonObj.optString("errorCode");
                    errorMsg = errorJsonObj.optString("errorMsg");
                } catch (Exception ignore1) {
                }
            }

            AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gcl), errorNo + ", " + errorMsg);

        } catch (Exception ignore) {
        } finally {
        }
    }


    /*
     * storeCountries()
     */
    public void storeCountries() {
        try {
            JSONArray countriesArray = new JSONArray(responseBody);
            int countriesCount = countriesArray.length();

            // An empty array returns before createCountriesTable, so the stored data and
            // geoCountry are left as they were.
            if (countriesCount == 0)
                return;

            // create new countries table in db
            AppDatabase.getInstance().createCountriesTable();

            // loop thru countries and save them to db
            String countryCode, countryName, regionName;
            // Fallback name saved as geoCountry when no entry's code matches
            // AppConfig.countryCode. Example: with a stored geoCountryCode of "FR", the entry
            // {"countryCode":"FR","country":"France"} saves "France"; with no match, "India" is
            // saved.
            String lastLoggedCountry = "India";
            // Also overwrites the global AppConfig.countryCode with the stored code, which
            // defaults to "IN".
            AppConfig.countryCode = AnalyticsLogger.getInstance().getString("geoCountryCode", "IN");

            for (int i = 0; i < countriesCount; i++) {
                // getJSONObject throws for an element that is not an object. The outer catch then
                // ends the loop and skips saving geoCountry, while rows already saved stay in
                // place.
                JSONObject obj = countriesArray.getJSONObject(i);
                if (obj != null) {
                    // get country code, name and region name
                    countryCode = obj.optString("countryCode");
                    countryName = obj.optString("country");
                    regionName = obj.optString("region");

                    // remember the name of the current country
                    if (countryCode != null && countryCode.equals(AppConfig.countryCode))
                        lastLoggedCountry = countryName;

                    // save the country
                    AppDatabase.getInstance().saveCountry(countryCode, countryName, regionName);
                }
            }

            // update new country name
            AnalyticsLogger.getInstance().saveString("geoCountry", lastLoggedCountry);

        } catch (Exception ignore) {
        } finally {
        }

    }


    /*
     * onFetchFinished(...)
     */
    protected void onFetchFinished(String result) {
    }


    /*
    *
    * class DismissDialogTask
    *
    * */
    private class DismissDialogTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs on the thread pool, so the parsing and database writes in handleResponse stay
            // off the UI thread.
            return runHandleResponse(params);
        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread only after handleResponse has finished, so the dialog closes
            // once storing is done.
            onDismissFinished(result);
        }


        protected String runHandleResponse(String... params) {
            handleResponse();
            return null;
        }


        protected void onDismissFinished(String result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        // Dismiss errors, for example from a window that is already gone, are
                        // swallowed; the reference is nulled either way.
                        progressDialog.dismiss();

                    } catch (IllegalArgumentException ignore) {
                    } catch (Exception ignore) {
                    } finally {
                        progressDialog = null;
                    }
                }
                // Listeners are notified only for runs that showed the dialog.
                if (CountryListTask.this.showProgress)
                    AppSettings.getInstance(context).onCountryListUpdated();

            } catch (Exception ignore) {
            } finally {
                // Drops the dialog, context and body once handling ends; later code on this
                // instance finds context null.
                progressDialog = null;
                context = null;
                responseBody = null;
            }
        }
    }

}
