/*
 * Fetches the status of the user's last cash-out request and shows it in RedeemCoinsActivity.
 * doInBackground makes an authorized call through ApiClient, keeps the status code in
 * lastStatusCode and returns the body. onPostExecute runs on the UI thread and reads both to pick
 * one of four outcomes. Known status strings are replaced by localized labels before being passed
 * to setLastTxnStatus.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.network.api.ApiClient;
import com.network.api.ApiResult;

import org.json.JSONObject;

/**
 * Task to fetch status for last cash out request issued by user.
 */
public class PayoutHistoryTask extends AsyncTask<String, Void, String> {
    private Context context;
    /**
     * Stays 0 when the call throws before a result is stored, which leads to the final failure
     * branch.
     */
    private int lastStatusCode;

    public PayoutHistoryTask(Context context) {
        this.context = context;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        if (AppConfig.appContext == null && context != null) {
            AppConfig.appContext = context.getApplicationContext();
        }

        String lastPayoutStatusResponse = null;

        try {
            // Loads the session when localeName is null, the text "null", or shorter than 5
            // characters.
            if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 || AppConfig.localeName.equalsIgnoreCase("null")) {
                AppDatabase.getInstance().loadUserSession();
            }

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_lr));
            ApiResult lastPayoutRequestResult = ApiClient.getInstance().getAuthorized("/cashout/lastPayoutHistory", AppConfig.appContext.getString(R.string.ws_lr));

            lastStatusCode = lastPayoutRequestResult.getStatusCode();
            lastPayoutStatusResponse = lastPayoutRequestResult.getBody();

        } catch (Exception ex) {
        }

        return lastPayoutStatusResponse;
    }

    @Override
    protected void onPostExecute(String response) {

        try {
            // A 200 with a body reads the status field. optString yields "" when the field is
            // missing, and an empty status leaves the screen unchanged.
            if (response != null && (lastStatusCode == 200)) {

                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_lr));

                String lastStatus = null;

                try {
                    lastStatus = new JSONObject(response).optString("status");

                } catch (Exception e) {
                }

                if (lastStatus != null && lastStatus.length() > 0) {

                    // Three server values map to localized labels. Any other value, such as
                    // "REJECTED", is passed on as received.
                    if (lastStatus.equalsIgnoreCase("APPROVEDCOMPLETED")) {
                        lastStatus = AppConfig.appContext.getString(R.string.Successful);
                    } else if (lastStatus.equalsIgnoreCase("CANCELLEDCOMPLETED")) {
                        lastStatus = AppConfig.appContext.getString(R.string.cancelled);
                    } else if (lastStatus.equalsIgnoreCase("PENDING")) {
                        lastStatus = AppConfig.appContext.getString(R.string.pending);
                    }

                    if (context instanceof RedeemCoinsActivity && lastStatus != null) {
                        ((RedeemCoinsActivity) context).setLastTxnStatus(lastStatus);
                    }
                }
            } else if (lastStatusCode == 204) {

                // A 204 is logged as success and the screen shows "N/A", whether or not a body
                // came back.
                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_lr));
                if (context instanceof RedeemCoinsActivity) {
                    ((RedeemCoinsActivity) context).setLastTxnStatus("N/A");
                }

            } else if (response != null && (lastStatusCode != 200)) {
                JSONObject last_status_response = null;

                String code = null, message = null;

                try {

                    // getString throws on a missing key, which falls back to errorCode/errorMsg. A
                    // body that is not JSON leaves both null and logs "null, null".
                    last_status_response = new JSONObject(response);

                    code = last_status_response.getString("responseCode");
                    message = last_status_response.getString("responseMsg");

                } catch (Exception e) {
                    // fall back to the error fields
                    try {
                        code = last_status_response.optString("errorCode");
                        message = last_status_response.optString("errorMsg");
                    } catch (Exception e2) {
                    }
                }

                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_lr), code + ", " + message);
            } else {
                // Reached with a null body, such as a 200 without a body or a failed call that
                // left lastStatusCode at 0. Only this branch shows a toast, and only when the
                // context is an Activity.
                AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_lr), "Null");

                if (context instanceof Activity) {
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
        } finally {

            // Drops the activity reference once the result has been handled.
            context = null;
        }
    }
}
