/*
 * Runs the cash-out flow for one redeem option. show() builds a confirmation dialog with the price
 * line and partner logo, plus a prepaid/postpaid choice for partner 12. The confirm button goes
 * through validateAndCashOut() and requestCashOut() to a CashOutTask, which posts the request on a
 * background thread and then lowers the shared balance in RedeemCoinsActivity. The manager is a
 * process-wide singleton that holds the first context passed to getInstance. The partnerId, amount
 * and postPaid fields set by show() and the radio group are read later by the task. reset() or
 * dismiss() clears the singleton so the next getInstance binds a new context.
 */
package app.seltera.redeemucoins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.campaign.MessageDialog;
import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.seltera.settings.RateAppDialog;
import app.seltera.settings.VerifyDialog;
import app.utils.AccountVerifier;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.network.api.ApiClient;
import com.network.api.ApiResult;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.firebase.crash.FirebaseCrash;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

public class CashOutManager {

    /**
     * The confirmation dialog; every dismissal path sets it to null, so later isShowing checks are
     * skipped.
     */
    AlertDialog dialog;
    private View dialogView=null;
    private int partnerId;
    private int amount;
    /**
     * Operator type for partner 12: "N" for prepaid, "Y" for postpaid. It starts as "N", so a
     * request made without touching the radio group is sent as prepaid; reset() sets it to null.
     */
    private String postPaid="N";
    private AlertDialog.Builder dialogBuilder;
    /**
     * Network error dialog, kept so reset() can dismiss it.
     */
    MessageDialog pendingRequest=null;
    public static CashOutManager instance = null;
    Context context;
    private View drsView;

    private CashOutManager(Context ctx){
        context=ctx;
    }
    /**
     * Returns the existing instance even when a different context is passed; ctx is used only when
     * no instance exists, so dialogs keep opening on the first context until reset() or dismiss()
     * clears instance.
     */
    public static CashOutManager getInstance(Context ctx){

        if(instance==null) {
            instance = new CashOutManager(ctx);
        }
        return  instance;
    }

    /**
     * Stores partnerId and amount for the later request, so calling show() again replaces what a
     * pending confirmation will send. value is the rupee price and type 2 marks a donation option;
     * any failure while building is swallowed and no dialog appears.
     */
    @SuppressLint("DefaultLocale")
    public void show(int partnerId, int value, int amount, Bitmap bitmap,int type){

        try {
            this.partnerId=partnerId;
            this.amount=amount;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.dialog_cashoutconfirmation,null);
            TextView confirmText=(TextView)dialogView.findViewById(R.id.cashout_confirmtext);
            View tabview = dialogView.findViewById(R.id.tab_view);
            TextView text = (TextView) tabview.findViewById(R.id.text_rupeeVal);
            ImageView image = (ImageView) tabview.findViewById(R.id.image);
            drsView = dialogView.findViewById(R.id.drs_view);
            // Fallback used when either number is negative, e.g. amount -1 gives "-1 uCoins". With
            // value 100, amount 1000 and type 1 the line reads "₹ 100 for 1000 uCoins"; type 2
            // prefixes "Donate".
            String strRupee = amount + " uCoins";
            if (value >= 0 && amount >= 0) {
                if(type==2) {
                    strRupee = String.format("Donate ₹ %d for %d uCoins", value, amount);
                }else{
                    strRupee = String.format("₹ %d for %d uCoins", value, amount);
                }
            }
            // Only partner 12 gets the operator-type radio group; for every other partner it is
            // hidden.
            if(partnerId==12) {
                setDrsVisible(partnerId, true);
            } else {
                setDrsVisible(partnerId, false);
            }
            confirmText.setText(AppConfig.appContext.getString(R.string.cashout_confirmation));
            AnalyticsLogger.getInstance().applyFont(confirmText,"MyriadPro-Regular.otf");
            text.setText(strRupee);
            AnalyticsLogger.getInstance().applyFont(text,"MyriadPro-Regular.otf");
            image.setImageBitmap(bitmap);
            dialogBuilder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle_Rewards);
            dialogBuilder.setView(dialogView);
            // The listeners are null here and the real handlers are attached in onShow, because
            // the buttons exist only once the dialog is shown. A listener set directly on the
            // button replaces the dialog's own click handling, so dismissal is done explicitly
            // below.
            dialogBuilder.setPositiveButton(AppConfig.appContext.getString(R.string.confirm), null);
            dialogBuilder.setNegativeButton(AppConfig.appContext.getString(R.string.cancel), null);
            dialog = dialogBuilder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The network is checked here and again in requestCashOut; when
                                // offline, an error dialog is stored in pendingRequest and nothing
                                // is sent.
                                if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                                    validateAndCashOut();
                                } else {
                                    pendingRequest = AnalyticsLogger.getInstance().createErrorDialog(context, "Cashout");
                                }
                                // Runs whether or not validation passed, so an
                                // insufficient-balance toast still closes the dialog. When the
                                // task was started, its onPreExecute has already dismissed and
                                // nulled dialog, so this check is then skipped.
                                if (dialog != null && dialog.isShowing()) {
                                    try {
                                        dialog.dismiss();
                                        dialog = null;
                                    } catch (IllegalArgumentException e) {

                                    } catch (Exception e) {

                                    } finally {
                                        dialog = null;
                                    }
                                }
                            }catch (Exception ex){}

                        }
                    });

                    Button negtivebtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(negtivebtn);
                    negtivebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    try {
                                        dialog.dismiss();
                                        dialog = null;
                                    } catch (IllegalArgumentException e) {

                                    } catch (Exception e) {

                                    } finally {
                                        dialog = null;
                                    }
                                }
                                // Cancel only dismisses the dialog and logs the cancel event; no
                                // request is sent.
                                AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_cashout_cancel));
                            }catch (Exception ex){}
                        }
                    });

                }
            });

            dialog.show();
        }catch (Exception ex){}

    }

    // Partner 12 asks for the prepaid/postpaid operator type
    private void setDrsVisible(int partnerId, boolean b) {
        // For partner 12 the group is shown and wired only when the network is up; otherwise its
        // visibility is left as the layout set it. Other partners get it hidden.
        if(drsView!=null) {
            if (partnerId == 12) {
                if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                    initDrsRadio();
                }
            } else {
                drsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the group visible and keeps postPaid in step with the checked button, greying the
     * unchecked one. The listener fires only on a change, so postPaid keeps its starting "N" until
     * the user picks.
     */
    private void initDrsRadio() {
        try {
            drsView.setVisibility(View.VISIBLE);
            RadioGroup drsradioGroup = (RadioGroup) drsView.findViewById(R.id.drsRadioGroup);

            drsradioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.pre) {
                        postPaid = "N";
                        try {
                            RadioButton preButton = (RadioButton) group.findViewById(R.id.pre);
                            if (preButton != null) {
                                preButton.setTextColor(Color.BLACK);
                            }
                            RadioButton postButton = (RadioButton) group.findViewById(R.id.post);
                            if (postButton != null) {
                                postButton.setTextColor(context.getResources().getColor(R.color.color_disable_text));
                            }
                        } catch (Exception e) {

                        }
                    } else if (checkedId == R.id.post) {
                        postPaid = "Y";
                        try {
                            RadioButton preButton = (RadioButton) group.findViewById(R.id.pre);
                            if (preButton != null) {
                                preButton.setTextColor(context.getResources().getColor(R.color.color_disable_text));
                            }
                            RadioButton postButton = (RadioButton) group.findViewById(R.id.post);
                            if (postButton != null) {
                                postButton.setTextColor(Color.BLACK);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both branches refuse the request when amount exceeds the balance held in
     * RedeemCoinsActivity.availableUcoinCount. Partner 12 also needs a non-null postPaid.
     */
    public void validateAndCashOut() {

        if(partnerId == 12) {
            // The balance is the static count in RedeemCoinsActivity; an amount equal to the
            // balance passes, e.g. 1000 against 1000.
            if(amount> RedeemCoinsActivity.availableUcoinCount) {
                Toast.makeText(context, R.string.insufficient_amount, Toast.LENGTH_LONG).show();
            } else if(postPaid == null) {
                Toast.makeText(context,"Please select your Operator Type",Toast.LENGTH_LONG).show();
            } else {
                requestCashOut();
            }
        } else {
            if(amount> RedeemCoinsActivity.availableUcoinCount) {
                Toast.makeText(context, R.string.insufficient_amount, Toast.LENGTH_LONG).show();
            } else {
                requestCashOut();
            }
        }
    }

    private void requestCashOut() {

        // Repeats the network check, since validateAndCashOut is public and can reach here without
        // going through the click handler.
        if (AnalyticsLogger.getInstance().isNetworkAvailable()) {

            // When an app update is required, the account verifier dialog is shown instead and no
            // request is made.
            if (AnalyticsLogger.getInstance().isUpdateRequired(false)) {
                AccountVerifier.getInstance(context).show(2);
            } else {
                FirebaseCrash.log("("+AppConfig.countryName+") Request CashOut");

                // Checkout analytics record the uCoin amount as an INR price with one item.
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(amount))
                        .putCurrency(Currency.getInstance("INR"))
                        .putItemCount(1));

                // Runs on the thread-pool executor; onPreExecute runs synchronously on this thread
                // before the background work starts.
                new CashOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            pendingRequest = AnalyticsLogger.getInstance().createErrorDialog(context, "Cashout");
        }
    }

    /**
     * Full teardown: dismisses the pending error dialog, releases the dialog views and nulls every
     * reference, including context and instance. This object must not be used afterwards, and
     * getInstance creates a new one. Failures in dismiss or release are swallowed, but the finally
     * block still clears the fields.
     */
    public void reset() {
        try {
            if (pendingRequest != null) {
                pendingRequest.dismiss();
                pendingRequest = null;
            }
            if (dialogView != null) {
                AnalyticsLogger.getInstance().releaseViews(dialogView);
            }
        } catch (Exception e) {

        } finally {
            dialogBuilder = null;
            dialog=null;
            drsView=null;
            dialogView = null;
            postPaid=null;
            instance=null;
            context=null;
        }
    }

    /**
     * Closes the confirmation dialog and drops the singleton, but unlike reset() keeps context and
     * the other fields on this object.
     */
    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog=null;
            }
        } catch (Exception e) {

        } finally {
           instance=null;
        }
    }
    /**
     * Posts the cash-out and reports the result. It is started with no parameters, so uri is
     * empty. The httpStatus, responseCode and responseMsg fields carry the outcome from the
     * background thread to handleResponse.
     */
    private class CashOutTask extends AsyncTask<String, String, String> {
        private Dialog progressDialog;
        /**
         * Stays 0 when the request throws before a status is read, which handleResponse treats as
         * a failure.
         */
        private int httpStatus;
        private String responseCode,responseMsg;
        @Override
        protected String doInBackground(String... uri) {
            return sendRequest(uri);
        }
        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            // Closes the confirmation dialog, then shows a progress dialog that cannot be
            // cancelled with back while the request runs.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (Exception e) {

                } finally {
                    dialog = null;
                }
            }
            progressDialog = new Dialog(context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
        protected String sendRequest(String... uri) {

            String responseStr = null;
            JSONObject requestObj = new JSONObject();
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                String userAgent = AnalyticsLogger.getInstance().getUserAgent();
                String andId = AnalyticsLogger.getInstance().getAndroidId();
                // Reloads the user session when the stored locale name looks unset: null, shorter
                // than five characters, or the text "null".
                if(AppConfig.localeName==null || AppConfig.localeName.length()<5 || AppConfig.localeName.equalsIgnoreCase("null")){
                       AppDatabase.getInstance().loadUserSession();
                }
                requestObj.put("amountToWithdraw",amount);
                requestObj.put("partnerId",(partnerId));
                requestObj.put("appVersion", version);
                requestObj.put("androidId", andId);
                requestObj.put("userAgent", userAgent);
                requestObj.put("versionCode", versionCode);

                // isPostPaid is sent only for partner 12.
                if(partnerId == 12) {
                    requestObj.put("isPostPaid",postPaid);
                }
                AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_r));
                // Synchronous POST to "/cashout" on the background thread; its body and status
                // code drive handleResponse.
                ApiResult result = ApiClient.getInstance().postAuthorized("/cashout", requestObj, AppConfig.appContext.getString(R.string.ws_r));
                responseStr = result.getBody();
                httpStatus = result.getStatusCode();
                JSONObject respObj=null;
                // Bodies normally carry responseCode and responseMsg. If either is missing,
                // getString throws and the catch reads errorCode and errorMsg with optString,
                // which gives an empty string when absent. A body that is not JSON leaves both
                // null.
                try {
                    respObj = new JSONObject(responseStr);
                    responseCode = respObj.getString("responseCode");
                    responseMsg = respObj.getString("responseMsg");

                }catch (Exception ex){

                    responseCode = respObj.optString("errorCode");
                    responseMsg = respObj.optString("errorMsg");
                }

            } catch (Exception ex) {

            }

            // Failures above are swallowed; responseStr stays null when the request itself failed,
            // which handleResponse reports as a server error.
            return responseStr;
        }
        /**
         * Runs on the UI thread from onPostExecute. It closes both dialogs first, then branches on
         * the body: null gives a server-error toast, and anything else is judged by httpStatus,
         * not by responseCode.
         */
        protected void handleResponse(String response) {

            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (Exception e) {

                } finally {
                    dialog = null;
                }
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {

                } finally {
                    progressDialog = null;
                }
            }

            if (response == null) {

                    Toast.makeText(context, R.string.server_error_messg, Toast.LENGTH_LONG).show();

            } else {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // context must be an Activity for the cast above; because this already
                        // runs on the UI thread, runOnUiThread runs the block at once.
                        try {
                            // Only HTTP 200 counts as success. The local balance is then reduced
                            // by amount, and the activity's texts are refreshed if context is a
                            // RedeemCoinsActivity.
                            if (httpStatus == 200) {
                                Toast.makeText(context, responseMsg, Toast.LENGTH_LONG).show();
                                try {
                                    AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_r));
                                    // tempCount is computed from the balance before it is reduced.
                                    // With sessionCount 5000, availableUcoinCount 3000 and amount
                                    // 1000, tempCount is 3000 and the balance becomes 2000.
                                    RedeemCoinsActivity.tempCount=(RedeemCoinsActivity.sessionCount-RedeemCoinsActivity.availableUcoinCount)+amount;
                                    RedeemCoinsActivity.availableUcoinCount = RedeemCoinsActivity.availableUcoinCount - amount;
                                    if(context instanceof RedeemCoinsActivity){
                                        ((RedeemCoinsActivity)context).updateUcoinTexts();
                                    }
                                    FirebaseCrash.log("("+AppConfig.countryName+") Redeem UCoin");
                                    Answers.getInstance().logPurchase(new PurchaseEvent()
                                            .putItemPrice(BigDecimal.valueOf(amount))
                                            .putCurrency(Currency.getInstance("INR"))
                                            .putItemId(partnerId+"")
                                            .putSuccess(true));
                                }catch(Exception ex){}
                                // When partnerIndex is 0, the rate dialog opens one second after a
                                // successful cash-out.
                                if(AppConfig.partnerIndex==0){
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                                    RateAppDialog.getInstance(context).show(1, AppConfig.appContext.getString(R.string.firstsuccessfulcashout));
                                        }
                                    }, 1000);
                                }
                                    try{
                                        AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_cashout_confirm));
                                        AnalyticsLogger.getInstance().logCashoutInit(partnerId,amount);
                                    }catch(Exception ex){}

                            } else {
                                    // Failures are routed by substring of responseMsg: an
                                    // unverified mobile opens the verify dialog, and an
                                    // outdated-version notice opens the update dialog. Any other
                                    // non-null message is toasted; a null message shows nothing.
                                    if (responseMsg != null && (responseMsg.contains("Mobile number is not verified"))){
                                        VerifyDialog.getInstance(context).show(2, AppConfig.deviceToken);
                                    }else if(responseMsg!=null && responseMsg.contains("Outdated Version Notice: Please update from Playstore")){
                                        AccountVerifier.getInstance(context).show(2);
                                    }else if(responseMsg!=null){
                                        Toast.makeText(context, responseMsg, Toast.LENGTH_LONG).show();
                                    }
                            }
                            // Every non-200 result is logged, with "Null" when there is no
                            // message.
                            if(httpStatus != 200) {
                                if(responseMsg != null) {
                                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_r), responseCode+", "+responseMsg);
                                } else {
                                    AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_r), "Null");
                                }
                            }
                        }catch (Exception ex){

                        }
                    }
                });
            }
        }
    }


}
