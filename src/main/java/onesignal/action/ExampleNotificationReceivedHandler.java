/*
 * Handles incoming push notifications through two entry points: an Android broadcast (onReceive)
 * and the OneSignal received callback (notificationReceived). Both parse the payload's "custom"
 * JSON and take an action object from its "a" key, which may be an embedded object or a string
 * holding JSON. If the action's content_type is "theme" and the network is fast, both paths save
 * the themes through AnalyticsLogger. Only the callback path also honours run_service, which
 * starts at most one background AsyncTask chosen by runAction. State is shared through the static
 * AppConfig.appContext, which onReceive fills once and runAction passes to the tasks. Any
 * exception ends handling without effect.
 */
package onesignal.action;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import app.tasks.CategoryFetchTask;
import app.tasks.CampaignLoader;
import app.tasks.ChannelIconTask;
import app.tasks.PartnerImageLoader;
import app.tasks.PartnerOptionLoader;
import app.tasks.PosterDownloader;
import app.tasks.ReferralTask;
import app.tasks.SubCategoryTask;
import app.tasks.UuidUpdateTask;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class ExampleNotificationReceivedHandler extends WakefulBroadcastReceiver implements OneSignal.NotificationReceivedHandler {

    /**
     * content_type and run_service are keys read from the action object; "theme" is the only
     * content_type value acted on.
     */
    private final String contentTypeKey = "content_type";
    private final String themeKey = "theme";
    private final String runServiceKey = "run_service";
    /**
     * Action names are matched with contains in runAction, so a run_service value only needs to
     * include one of these names, not equal it.
     */
    private final String campaignAction = "getCampaign";
    private final String channelAction = "getChannel";
    private final String channelImagesAction = "getChannelImages";
    private final String themeAction = "getTheme";
    private final String contentCategoryAction = "getContentCategory";
    private final String authIdAction = "updateAuthId";
    private final String cashOutPartnerAction = "getCashOutPartner";
    private final String cashOutPartnerImageAction = "getCashOutPartnerImage";
    private final String referralStatusAction = "getReferralStatus";


    @Override
    public void onReceive(Context context, Intent intent) {
        // The first non-null context is cached as the application context; later broadcasts never
        // replace it.
        if (AppConfig.appContext == null && context != null) {
            AppConfig.appContext = context.getApplicationContext();
        }
        Bundle extras = intent.getBundleExtra("data");
        String registrationId = intent.getStringExtra("registration_id");
        // Registration broadcasts whose id contains "|ID|" are ignored before any payload parsing.
        if (registrationId != null && registrationId.contains("|ID|"))
            return;
        if (extras != null) {
            try {
                // "custom" must hold a JSON object string; a malformed value throws and the catch
                // below ends handling.
                JSONObject dataJson = new JSONObject(extras.getString("custom"));

                if (dataJson != null && dataJson.length() > 0 && dataJson.has("a")) {
                    // optJSONObject returns null when "a" is a string, so the fallback parses the
                    // string form, e.g. {"a":"{\"content_type\":\"theme\"}"}; a string that is not
                    // JSON throws into the catch.
                    JSONObject actionJson = dataJson.optJSONObject("a");
                    if (actionJson == null) {
                        String strAction = dataJson.optString("a");
                        if (strAction != null) {
                            JSONObject json = new JSONObject(strAction);
                            if (json != null && json.length() > 0)
                                actionJson = json;
                        }
                    }
                    if (actionJson != null && actionJson.length() > 0) {
                        if (actionJson.has(this.contentTypeKey)) {
                            String contentType = actionJson.optString(this.contentTypeKey);
                            // Matching ignores case, so "Theme" works too; on a network that is
                            // not fast the theme payload is dropped rather than kept for later.
                            if (contentType != null && contentType.length() > 1 && contentType.equalsIgnoreCase(this.themeKey)
                                    && AnalyticsLogger.getInstance().isFastNetwork()) {
                                AnalyticsLogger.getInstance().saveThemesFromJson(actionJson, false);
                            }
                        }
                    }

                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Called when a notification is received; handles theme content and service actions from its payload.
     *
     * @param notification the received notification
     */
    @Override
    public void notificationReceived(OSNotification notification) {
        // rawPayload is the whole push as a JSON string; getString("custom") throws when the key
        // is missing, which also skips the customkey logging further down.
        String extrasStr = notification.payload.rawPayload;
        try {
            JSONObject extrasJson = new JSONObject(extrasStr);
            if (extrasJson == null)
                return;
            String dataBundle = extrasJson.getString("custom");
            JSONObject dataJson = new JSONObject(dataBundle);
            if (dataJson != null && dataJson.length() > 0 && dataJson.has("a")) {
                JSONObject actionJson = dataJson.optJSONObject("a");
                if (actionJson == null) {
                    String strAction = dataJson.optString("a");
                    if (strAction != null) {
                        JSONObject json = new JSONObject(strAction);
                        if (json != null && json.length() > 0)
                            actionJson = json;
                    }
                }
                if (actionJson != null && actionJson.length() > 0) {
                    // content_type wins: an action carrying both keys never reaches run_service,
                    // even when the theme conditions fail.
                    if (actionJson.has(this.contentTypeKey)) {
                        String contentType = actionJson.optString(this.contentTypeKey);
                        if (contentType != null && contentType.length() > 1 && contentType.equalsIgnoreCase(this.themeKey)
                                && AnalyticsLogger.getInstance().isFastNetwork()) {
                            AnalyticsLogger.getInstance().saveThemesFromJson(actionJson, false);
                        }
                    } else if (actionJson.has(this.runServiceKey)) {
                        // A value such as "getCampaign" is handed to runAction; values shorter
                        // than two characters are ignored.
                        String runServiceVal = actionJson.optString(this.runServiceKey);
                        if (runServiceVal != null && runServiceVal.length() > 1) {
                            this.runAction(runServiceVal);
                        }
                    }
                }

            }
            // customkey is read from the top-level payload, not from "custom"; the null default
            // means the log line appears only when the key is present.
            String customkey = extrasJson.optString("customkey", null);
            if (customkey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customkey);
        } catch (Exception e) {

        }
    }

    // Starts the background task named by the run_service value
    private void runAction(String action) {
        try {
            // Without a network no task starts, and the request is not kept for later.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable())
                return;

            // Only the first matching branch runs, so one task per notification. Longer names are
            // tested before the names they contain: "getChannelImages" before "getChannel" and
            // "getCashOutPartnerImage" before "getCashOutPartner"; swapping the order would send
            // image requests to the wrong task.
            if (action.contains(this.campaignAction)) {
                CampaignLoader campaignLoader = new CampaignLoader();
                // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of waiting on
                // AsyncTask's serial default executor.
                campaignLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
            } else if (action.contains(this.channelImagesAction)) {
                ChannelIconTask channelIconTask = new ChannelIconTask(AppConfig.appContext, true, false);
                channelIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.contains(this.channelAction)) {
                SubCategoryTask subCategoryTask = new SubCategoryTask(AppConfig.appContext, false);
                subCategoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.contains(this.themeAction)) {
                PosterDownloader downloader = new PosterDownloader(null, false);
                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.contains(this.contentCategoryAction)) {
                CategoryFetchTask fetchTask = new CategoryFetchTask();
                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.contains(this.authIdAction)) {
                // getImei runs on the calling thread before the update task is queued; its return
                // value is not used here.
                AnalyticsLogger.getInstance().getImei();
                UuidUpdateTask uuidUpdateTask = new UuidUpdateTask();
                uuidUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.contains(this.cashOutPartnerImageAction)) {

                PartnerImageLoader partnerImageLoader = new PartnerImageLoader(AppConfig.appContext, false, null);
                partnerImageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.contains(this.cashOutPartnerAction)) {
                PartnerOptionLoader partnerOptionLoader = new PartnerOptionLoader(AppConfig.appContext, false);
                partnerOptionLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.contains(this.referralStatusAction)) {

                ReferralTask referralTask = new ReferralTask();
                referralTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        } catch (Exception e) {

        }
    }


}
