/*
 * Fetches the list of cashout partner options and turns it into database rows. When a dialog is
 * requested, it also rebuilds the in-memory AppConfig.partnerIds and AppConfig.redeemGifts.
 * doInBackground checks the network, restores the session if needed, queues an authenticated
 * Volley GET and returns null without waiting. The Volley callback stores statusCode and response
 * and calls parseOptions directly, which writes each option, refreshes RedeemCoinsActivity and
 * then dismisses the progress dialog. showDialog decides both whether a dialog appears and whether
 * the shared lists are rebuilt.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.redeemucoins.PartnerOption;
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
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerOptionLoader extends AsyncTask<String, String, String> {

    /**
     * Cleared after notifyRedeemActivity or handleError, so later lookups see null and fall back
     * to the static activity.
     */
    private Context context;
    private boolean showDialog;
    private Dialog progressDialog;
    private String response = null;       //api response
    private int statusCode = -1;          //api status code

    public PartnerOptionLoader(Context context, boolean showDialog) {
        this.context = context;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        // Once the request is queued, the dialog is dismissed at the end of parseOptions, which
        // runs for success and error replies alike.
        if (showDialog) {
            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_rewards);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        if (AppConfig.appContext == null && context != null)
            AppConfig.appContext = context.getApplicationContext();

        //Check for Network Connectivity
        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
            // With no network the request is never queued, so a dialog shown in onPreExecute is
            // never dismissed by parseOptions and is dismissed here instead.
            if (progressDialog != null)
                progressDialog.dismiss();
            return null;
        }

        try {
            // A localeName under five characters, or equal to the text null, reloads the session
            // from the database before it is used as the Authorization header.
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 ||
                    AppConfig.localeName.equalsIgnoreCase("null")) {             //Session Data is cleared; Load From Database
                AppDatabase.getInstance().loadUserSession();
            }

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gpo));

            // The URL has no query, so the full option list is requested on every run.
            String reqUrl = "https://backend.example:8080/app/rest/cashout/allPartnerOptions";

            requestOptions(reqUrl);

        } catch (Exception e) {
        } finally {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs once the request is queued, not once options are parsed, and always receives null.
        onTaskFinished(result);
    }

    private void requestOptions(String reqUrl) {
        // A localeName under ten characters triggers requestAuthentication; getHeaders reads
        // localeName again when Volley builds the request headers.
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 ||
                AppConfig.localeName.equalsIgnoreCase("null"))
            AnalyticsLogger.getInstance().requestAuthentication();

        // Cleared so that a callback leaving a field unset does not cause values from an earlier
        // run to be parsed.
        statusCode = -1; response = null;

        try {
            //Cashout Service Call
            String reqTag = "GET: JSON OBJ";
            RawResponseRequest redeemCoinsOptions = new RawResponseRequest(Request.Method.GET, reqUrl,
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
            redeemCoinsOptions.setShouldCache(false);
            redeemCoinsOptions.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(redeemCoinsOptions, reqTag);
        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * Parses inside the callback itself rather than in another task. A null response becomes 204
     * with no body, and parseOptions logs it as a failure with the text Null.
     */
    private void handleResponse(NetworkResponse res) {
        if (res != null) {
            statusCode = res.statusCode;
            response = RawResponseRequest.decodeBody(res);
        } else {
            response = null; statusCode = HttpStatus.SC_NO_CONTENT;
        }
        parseOptions();
    }

    /**
     * An HTTP error keeps its status and UTF-8 body for the error log. A timeout with no response
     * leaves statusCode at -1 and response null, so parseOptions logs Null. context is cleared
     * after parseOptions, which may already have cleared it.
     */
    private void handleError(VolleyError volleyError) {
        try {
            if (volleyError != null) {
                NetworkResponse errRes = volleyError.networkResponse;
                if (errRes != null) {
                    statusCode = errRes.statusCode;
                    this.response = new String(errRes.data, "utf-8");
                } else {
                    Class exType = volleyError.getClass();
                    if (exType.equals(TimeoutError.class) || exType.equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gpo));
                    }
                }
            }
            parseOptions();
        } catch (Exception e) {
        } finally {
            context = null;
        }
    }

    private void parseOptions() {
        try {
            if (response != null && statusCode == HttpStatus.SC_OK) {
                // These are the values used by records that come before the first
                // partnerId_categoryId entry: partner 0 and category -1.
                int imgPartnerId = 0, categoryId = -1;
                // The shared lists are replaced only when a dialog is shown; otherwise records go
                // to the database alone and the existing lists stay as they are.
                if (showDialog) {
                    AppConfig.partnerIds = new ArrayList<Integer>();
                    AppConfig.redeemGifts = new SparseArray<ArrayList<PartnerOption>>();
                }

                // The array is parsed outside the inner try, so a malformed body skips the success
                // log and goes straight to the dialog cleanup.
                JSONArray partnerOptions = new JSONArray(response);
                int j, recordCnt = partnerOptions.length();
                try {
                    AppDatabase.getInstance().createPopTable(null);
                    JSONObject partnerOption;
                    for (j = 0; j < recordCnt; j++) {
                        partnerOption = partnerOptions.getJSONObject(j);
                        //Carries over the previous record's category when none is given
                        int PartnerCategoryId = categoryId;
                        String catRef = partnerOption.optString("partnerOptions");

                        // Example: 5_3 gives partner 5 and category 3. A record without an
                        // underscore reuses both the partner and the category of the record before
                        // it.
                        if (catRef != null && catRef.contains("_")) {
                            //catRef is in the format partnerId_categoryId
                            String[] catArray = catRef.split("_");
                            imgPartnerId = Integer.parseInt(catArray[0]);
                            PartnerCategoryId = Integer.parseInt(catArray[1]);
                        }
                        int amount = partnerOption.optInt("amount");
                        int uPrice = partnerOption.optInt("uPrice");
                        // firstTime is stored globally for each record, so after the loop it holds
                        // the last record's value.
                        AppConfig.firstTime = partnerOption.optInt("firstTime");
                        int coupons = partnerOption.optInt("coupons");


                        if (showDialog) {
                            // partnerIds collects each category id once, in the order first seen.
                            if (!AppConfig.partnerIds.contains(PartnerCategoryId))
                                AppConfig.partnerIds.add(PartnerCategoryId);

                            PartnerOption option = new PartnerOption();
                            option.setId(partnerOption.optInt("id"));
                            option.setPartnerId(imgPartnerId);
                            option.setCategoryId(PartnerCategoryId);
                            option.setAmount(amount);
                            option.setUPrice(uPrice);
                            option.setFirstTime(AppConfig.firstTime);
                            option.setCoupons(coupons);

                            if (AppConfig.redeemGifts == null)
                                AppConfig.redeemGifts = new SparseArray<ArrayList<PartnerOption>>();

                            // Options are grouped by partner id. An option already in the list, as
                            // judged by PartnerOption's equals, is not added again.
                            ArrayList<PartnerOption> options = AppConfig.redeemGifts.get(imgPartnerId, null);
                            if (options == null)
                                options = new ArrayList<PartnerOption>();

                            if (!options.contains(option))
                                options.add(option);

                            AppConfig.redeemGifts.put(imgPartnerId, options);
                        }
                        try {
                            // Each record is inserted even when no dialog is shown; a failed
                            // insert skips only that row.
                            AnalyticsLogger.getInstance().insertPartnerOption(imgPartnerId,
                                    PartnerCategoryId, amount, uPrice, AppConfig.firstTime, coupons);
                        } catch (Exception e) {
                        } finally {
                        }
                        categoryId = PartnerCategoryId;
                    }
                    // The activity is refreshed only if every record was read without an
                    // exception.
                    if (showDialog)
                        notifyRedeemActivity();

                } catch (Exception e) {
                } finally {
                }
                // Success is logged even if the loop stopped early.
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gpo));
            } else if (response != null) {
                String errCode = null, errMsg = null;
                // Error bodies are tried with responseCode and responseMsg first, then with
                // errorCode and errorMsg.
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
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gpo),
                        errCode + ", " + errMsg);
            } else {
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gpo), "Null");
            }
        } catch (Exception e) {
        }
        // Reached for every outcome, including error replies and parse failures, so the dialog
        // shown in onPreExecute is closed once a callback runs parseOptions.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
        }
    }

    /**
     * Uses the task's context if it is a RedeemCoinsActivity, otherwise the static activity, and
     * calls initUcoinSection. context is cleared either way.
     */
    private void notifyRedeemActivity() {
        try {
            RedeemCoinsActivity redeemActivity = null;
            if (context instanceof RedeemCoinsActivity) {
                redeemActivity = (RedeemCoinsActivity) context;
            } else if (RedeemCoinsActivity.activity != null) {
                redeemActivity = (RedeemCoinsActivity) RedeemCoinsActivity.activity;
            }
            if (redeemActivity != null) {
                redeemActivity.initUcoinSection();
            }
        } catch (Exception ex) {
        } finally {
            context = null;
        }
    }

    /**
     * Hook for subclasses. It receives null and runs before the reply is handled.
     */
    protected void onTaskFinished(String result) {}
}
