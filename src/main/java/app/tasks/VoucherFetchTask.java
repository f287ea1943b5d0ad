/*
 * Downloads the voucher list with an Authorization header and stores each voucher through
 * AnalyticsLogger.insertVoucher after splitting its coupon text into a gift-card id and pin.
 * Execute, success and failure events are logged. onPreExecute may show a blocking progress
 * dialog, and doInBackground makes sure an app context and token exist before queueing the
 * request. The Volley listeners fill the shared status and body fields and call parseVouchers
 * directly. With showProgress set, the task also rebuilds AppConfig.redeemHistory, a per-partner
 * voucher map, and asks RedeemCoinsActivity to redraw its voucher section before the dialog is
 * dismissed.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.seltera.redeemucoins.Voucher2;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherFetchTask extends AsyncTask<String, Void, String> {

    /**
     * Marker pairs for the coupon formats parseVouchers recognises: each pair's prefix is removed
     * and its suffix becomes the ";" separator. Pairs are tried in declaration order and the first
     * whose both parts occur wins, so giftCardIdKeyPrefix and giftCardIdEqPrefix, which hold the
     * same text, are told apart only by their suffix.
     */
    private final String cardIdPrefix = "Gift Card Id = ";
    private final String cardCodeSuffix = " Gift Card Code = ";
    private final String voucherIdPrefix = "Voucher ID = ";
    private final String voucherPinSuffix = " Voucher Pin = ";
    private final String giftCardIdKeyPrefix = "Gift Card ID = ";
    private final String giftCardPinSuffix = " Gift Card Pin = ";
    private final String voucherNumberPrefix = "Voucher Number=";
    private final String voucherPinEqSuffix = " Voucher Pin=";
    private final String voucherCodePrefix = "Voucher Code=";
    private final String voucherPinUpperSuffix = " Voucher PIN=";

    private final String giftCardIdColonPrefix = "Gift Card ID: ";
    private final String giftCardCodeColonSuffix = " Gift Card Code: ";

    private final String giftCardIdEqPrefix = "Gift Card ID = ";
    private final String giftCardCodeEqSuffix = " Gift Card Code = ";

    private final String giftCardIdNoSpacePrefix = "Gift Card ID= ";
    private final String giftCardCodeNoSpaceSuffix = " Gift Card Code= ";


    /**
     * Latest reply status and body, set by the listeners and consumed by parseVouchers; -1 and
     * null mean no server response.
     */
    private String responseBody = null;
    private int responseCode = -1;

    /**
     * When true, the task shows the dialog, rebuilds AppConfig.redeemHistory and refreshes the
     * redeem screen; when false, it only stores vouchers and logs.
     */
    private boolean showProgress;
    /**
     * Used for the dialog, as a fallback source of AppConfig.appContext and as the preferred
     * refresh target; parseVouchers sets it to null when it finishes.
     */
    private Context context;
    private Dialog progressDialog;


    public VoucherFetchTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }


    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // Runs on the UI thread before doInBackground; the user cannot cancel the dialog,
            // which stays until the no-network path or parseVouchers dismisses it.
            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_rewards);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    @Override
    protected String doInBackground(String... params) {
        return requestVouchers(params);
    }


    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }


    protected String requestVouchers(String... params) {
        try {
            // The logging calls below read string resources through AppConfig.appContext, so it is
            // filled from the task's context when still unset.
            if (AppConfig.appContext == null && context != null) {
                AppConfig.appContext = context.getApplicationContext();
            }

            // Without network the dialog is closed here and nothing is queued or logged.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return null;
            }

            // A token shorter than five characters, or the literal text "null", counts as missing,
            // and the stored session is loaded first.
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 || AppConfig.localeName.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }
            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gpo));
            sendVoucherRequest("https://api.example:8080/service/rest/cashout/myVouchers");
        } catch (Exception e) {
        }
        return null;
    }


    private void sendVoucherRequest(String requestUrl) {
        // The threshold here is ten characters, so a seven-character value skips loadUserSession
        // in requestVouchers but still triggers requestAuthentication here.
        if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null")) {
            AnalyticsLogger.getInstance().requestAuthentication();
        }

        RawResponseRequest jsonObjectRequest;
        // Reset so an error without a network response reaches parseVouchers as -1 and null and is
        // logged as a "Null" failure.
        responseCode = -1;
        responseBody = null;

        try {
            jsonObjectRequest = new RawResponseRequest(0, requestUrl,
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
                    WeakHashMap<String, String> headers = new WeakHashMap<>();
                    headers.put("content-type", "application/json; charset=UTF-8");
                    // AppConfig.localeName is read when Volley builds the headers, not when the
                    // request object is created.
                    headers.put("Authorization", AppConfig.localeName);
                    return headers;
                }
            };

            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(jsonObjectRequest, "GET: JSON OBJ");
        } catch (Exception e) {
        }
    }


    private void handleResponse(NetworkResponse response) {
        if (response != null) {
            responseCode = response.statusCode;
            responseBody = RawResponseRequest.decodeBody(response);
        } else {
            responseBody = null;
            // A missing response counts as 204 with no body, which parseVouchers logs as a "Null"
            // failure.
            responseCode = 204;
        }

        // Parsing, database inserts and the dialog dismissal all run inside this listener
        // callback.
        parseVouchers();
    }


    private void handleError(VolleyError error) {
        try {
            if (error != null) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    responseCode = response.statusCode;
                    // If decoding throws, the catch skips parseVouchers, so nothing is logged and
                    // its closing dialog dismissal does not run.
                    responseBody = new String(response.data, "utf-8");
                } else {
                    // Timeouts without a server response get this extra logWebService event before
                    // parseVouchers logs the "Null" failure.
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {
                        AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gpo));
                    }
                }
            }
            parseVouchers();
        } catch (Exception e) {
        }
    }


    private void parseVouchers() {
        try {
            int partnerId;
            int voucherValue;
            int transactionId;
            String validityDate;
            String couponCode;
            JSONArray jsonArray;
            JSONObject jsonObject;

            // Only a 200 reply with a body is parsed; any other status goes to the error branch
            // even when a body is present.
            if (responseBody != null && responseCode == 200) {
                if (showProgress) {
                    AppConfig.redeemHistory = new SparseArray<>();
                }

                // A body that is not a JSON array throws here and the outer catch ends parsing
                // with nothing logged; an empty array also skips the inserts and the success log.
                jsonArray = new JSONArray(responseBody);
                if (jsonArray != null && jsonArray.length() >= 1) {
                    try {
                        AppDatabase.getInstance().createVouchersTable();
                    } catch (Exception e) {
                    }

                    for (int i = 0, cnt = jsonArray.length(); i < cnt; i++) {
                        String voucherGiftCardId = "";
                        String voucherGiftCardPin = "";
                        jsonObject = jsonArray.getJSONObject(i);

                        // optInt and optString return 0 and "" for missing keys, so a voucher
                        // without partnerId is grouped under partner 0.
                        transactionId = jsonObject.optInt("transactionId");
                        partnerId = jsonObject.optInt("partnerId");
                        voucherValue = jsonObject.optInt("denomination");
                        couponCode = jsonObject.optString("couponCode");
                        validityDate = jsonObject.optString("validity");

                        try {
                            // validity is expected as epoch milliseconds; if it is not a number,
                            // parseLong throws and validityDate keeps the raw text.
                            validityDate = formatDate(Long.parseLong(validityDate));
                        } catch (Exception e) {
                        }

                        try {
                            // Codes of zero or one character keep an empty id and pin.
                            if (couponCode != null && couponCode.length() > 1) {
                                // Bring the known coupon formats into the form "id;pin"
                                String voucherData = couponCode;
                                if (couponCode.contains(cardIdPrefix) && couponCode.contains(cardCodeSuffix)) {
                                    voucherData = couponCode.replace(cardIdPrefix, "").replace(cardCodeSuffix, ";");
                                } else if (couponCode.contains(voucherIdPrefix) && couponCode.contains(voucherPinSuffix)) {
                                    voucherData = couponCode.replace(voucherIdPrefix, "").replace(voucherPinSuffix, ";");
                                } else if (couponCode.contains(giftCardIdKeyPrefix) && couponCode.contains(giftCardPinSuffix)) {
                                    voucherData = couponCode.replace(giftCardIdKeyPrefix, "").replace(giftCardPinSuffix, ";");
                                } else if (couponCode.contains(voucherNumberPrefix) && couponCode.contains(voucherPinEqSuffix)) {
                                    voucherData = couponCode.replace(voucherNumberPrefix, "").replace(voucherPinEqSuffix, ";");
                                } else if (couponCode.contains(voucherCodePrefix) && couponCode.contains(voucherPinUpperSuffix)) {
                                    voucherData = couponCode.replace(voucherCodePrefix, "").replace(voucherPinUpperSuffix, ";");
                                } else if (couponCode.contains(giftCardIdColonPrefix) && couponCode.contains(giftCardCodeColonSuffix)) {
                                    voucherData = couponCode.replace(giftCardIdColonPrefix, "").replace(giftCardCodeColonSuffix, ";");
                                } else if (couponCode.contains(giftCardIdEqPrefix) && couponCode.contains(giftCardCodeEqSuffix)) {
                                    voucherData = couponCode.replace(giftCardIdEqPrefix, "").replace(giftCardCodeEqSuffix, ";");
                                } else if (couponCode.contains(giftCardIdNoSpacePrefix) && couponCode.contains(giftCardCodeNoSpaceSuffix)) {
                                    voucherData = couponCode.replace(giftCardIdNoSpacePrefix, "").replace(giftCardCodeNoSpaceSuffix, ";");
                                }

                                // A code that matches no marker pair is used as it is, so one
                                // already written as "id;pin" is split directly. Example: "Voucher
                                // Code=AB12 Voucher PIN=9876" becomes "AB12;9876", giving id
                                // "AB12" and pin "9876".
                                if (voucherData != null && voucherData.contains(";")) {
                                    String gData[] = voucherData.split(";");
                                    // Exactly two parts are required: "A;B;C" yields three and
                                    // "A;" yields one because split drops trailing empty strings,
                                    // and both leave id and pin empty.
                                    if (gData != null && gData.length == 2) {
                                        try {
                                            voucherGiftCardId = gData[0];
                                            voucherGiftCardPin = gData[1];

                                            if (voucherGiftCardId != null && voucherGiftCardId.length() > 0) {
                                                voucherGiftCardId = voucherGiftCardId.trim();
                                            } else {
                                                voucherGiftCardId = "";
                                            }

                                            if (voucherGiftCardPin != null && voucherGiftCardPin.length() > 0) {
                                                voucherGiftCardPin = voucherGiftCardPin.trim();
                                            } else {
                                                voucherGiftCardPin = "";
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                        if (showProgress) {
                            // Voucher2's equals decides what counts as a duplicate within a
                            // partner's list; putting the list back each time also registers a
                            // newly created one.
                            Voucher2 vouch = new Voucher2(transactionId, partnerId, voucherValue, couponCode, validityDate, voucherGiftCardId, voucherGiftCardPin);
                            if (AppConfig.redeemHistory == null) {
                                AppConfig.redeemHistory = new SparseArray<>();
                            }
                            ArrayList<Voucher2> pVouchers = AppConfig.redeemHistory.get(partnerId, null);
                            if (pVouchers == null) {
                                pVouchers = new ArrayList<Voucher2>();
                            }
                            if (!pVouchers.contains(vouch)) {
                                pVouchers.add(vouch);
                            }
                            AppConfig.redeemHistory.put(partnerId, pVouchers);
                        }

                        try {
                            // Every voucher is stored whether or not showProgress is set; a
                            // failing insert is skipped without stopping the loop.
                            AnalyticsLogger.getInstance().insertVoucher(transactionId, partnerId, voucherValue, couponCode, validityDate, voucherGiftCardId, voucherGiftCardPin);
                        } catch (Exception e) {
                        }
                    }

                    if (showProgress) {
                        // The map built in the loop is replaced by what
                        // AnalyticsLogger.getVouchers returns, and the screen is refreshed only if
                        // that holds at least one partner.
                        AppConfig.redeemHistory = AnalyticsLogger.getInstance().getVouchers();
                        if (AppConfig.redeemHistory != null && AppConfig.redeemHistory.size() >= 1) {
                            refreshRedeemScreen();
                        }
                    }

                    AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gpo));
                }
            } else {
                if (responseBody != null) {
                    // Error text is extracted as in the category task: responseCode and
                    // responseMsg first, then errorCode and errorMsg with "" defaults, and "null,
                    // null" for a body that is not JSON.
                    String errorCode = null;
                    String errorMessage;
                    jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseBody);
                        errorCode = jsonObject.getString("responseCode");
                        errorMessage = jsonObject.getString("responseMsg");
                    } catch (Exception e) {
                        try {
                            errorCode = jsonObject.optString("errorCode");
                            errorMessage = jsonObject.optString("errorMsg");
                        } catch (Exception e1) {
                            errorMessage = null;
                        }
                    }

                    String responseString = errorCode + ", " + errorMessage;

                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gpo), responseString);
                } else {
                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gpo), "Null");
                }
            }
        } catch (Exception e) {
        } finally {
            // Because context is cleared here, refreshRedeemScreen has to run inside the try
            // above, before this finally.
            context = null;
            responseBody = null;
        }

        // The dialog is dismissed after success and failure alike, and a failing dismiss still
        // clears the reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
        }
    }


    private void refreshRedeemScreen() {
        try {
            RedeemCoinsActivity redeemCoinsActivity;

            // The task's own context is preferred; otherwise the static
            // RedeemCoinsActivity.activity is used, and with neither available the refresh is
            // skipped.
            if (context instanceof RedeemCoinsActivity) {
                redeemCoinsActivity = (RedeemCoinsActivity) context;
            } else if (RedeemCoinsActivity.activity != null) {
                redeemCoinsActivity = (RedeemCoinsActivity) RedeemCoinsActivity.activity;
            } else {
                redeemCoinsActivity = null;
            }

            if (redeemCoinsActivity != null) {
                redeemCoinsActivity.initVoucherSection();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Formats in the default time zone and locale; 0 gives 1970-01-01 in UTC. If formatting
     * throws, the millisecond value is returned as text.
     */
    private String formatDate(long timeInMillis) {
        SimpleDateFormat myDateFormat;
        Calendar calendar;

        try {
            myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);

            return myDateFormat.format(calendar.getTime());
        } catch (Exception e) {
        }
        return "" + timeInMillis;
    }


    /**
     * Hook for subclasses; its argument is always null because requestVouchers returns nothing
     * else.
     */
    protected void deliverResult(String result) {
    }
}
