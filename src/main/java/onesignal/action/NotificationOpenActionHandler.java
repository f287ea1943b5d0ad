/*
 * Routes a user who opens a OneSignal notification, using the payload's additionalData. When
 * actionSelected is present, it picks the behaviour: "__DEFAULT__" deep-links by activity name or
 * opens the url, "listen" starts the TTS service, "share" builds share text into static fields,
 * "view" opens the url, and "turnoff_all" disables notifications. Without actionSelected, activity
 * "content" or "lock" opens LockScreenActivity with optional channel and campaign ids. Any other
 * name deep-links, and a payload with no activity opens its url. An activity name missing from
 * activityClasses falls back to the splash screen. Every launch goes through AppConfig.appContext
 * with FLAG_ACTIVITY_NEW_TASK, which Android needs when starting an activity from a non-activity
 * context.
 */
package onesignal.action;

import android.content.Intent;
import android.os.Handler;

import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.AppLaunchActivity;
import app.seltera.com.BaseActivity;
import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.seltera.settings.SettingsActivity;
import app.seltera.webview.WebActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.WeakHashMap;

import org.json.JSONObject;

public class NotificationOpenActionHandler implements OneSignal.NotificationOpenedHandler {
    private final String shareKey = "share";
    private final String viewKey = "view";
    private final String listenKey = "listen";
    private final String actionSelectedKey = "actionSelected";
    private final String activityKey = "activity";
    private final String turnOffAllKey = "turnoff_all";
    /**
     * Reset to false on every open that carries data and set true only after the share branch
     * rebuilds shareText; shareText otherwise keeps its last value, and TTS speaks whatever it
     * holds.
     */
    public static boolean shareReady = false;
    public static String shareText = null;

    /**
     * deep-link names mapped to the activities they open
     **/
    private WeakHashMap<String, Class<? extends BaseActivity>> activityClasses;

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        final JSONObject data = result.notification.payload.additionalData;

        if (data != null) {
            data.optString("customkey", null);
        }

        try {
            // AppConfig.appContext must already be set; if it is null, the Throwable catch ends
            // handling and nothing opens.
            AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_notification_received));
            if (data != null) {
                NotificationOpenActionHandler.shareReady = false;
                String selectedAction;
                // Must run before the lookups and openSplashActivity, both of which read this map.
                this.initActivityClasses();
                if (data.has(this.actionSelectedKey)) {
                    selectedAction = data.getString(this.actionSelectedKey);
                    // The default action routes like the no-button branch below, except that
                    // "content" and "lock" get no lock-screen handling and the launch is delayed
                    // by 500 ms.
                    if (selectedAction == null || selectedAction.equals("__DEFAULT__")) {
                        if (data.has(this.activityKey)) {
                            final String activityName = data.getString(this.activityKey);
                            if (this.activityClasses != null && this.activityClasses.containsKey
                                    (activityName)) {
                                //get class from activityClasses
                                final Class activityClass = this.activityClasses.get(activityName);
                                if (activityClass != null) {
                                    // A no-argument Handler posts to the calling thread's Looper,
                                    // so this thread must have one.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent deeplinkIntent = new Intent(Intent.ACTION_MAIN);
                                            deeplinkIntent.setClass(AppConfig.appContext, activityClass);
                                            deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            // is_dl=true is passed to the target, as openUrl does;
                                            // openSplashActivity does not add it.
                                            deeplinkIntent.putExtra("is_dl", true);
                                            AppConfig.appContext.startActivity(deeplinkIntent);
                                        }
                                    }, 500);
                                } else {
                                    openSplashActivity();
                                }
                            } else {
                                openSplashActivity();
                            }
                        } else {
                            //open URL and return
                            if (data.has("url")) {
                                String url = data.getString("url");
                                if (url != null && url.length() > 7) {
                                    openUrl(url);
                                }
                            }
                        }
                    } else if ((selectedAction.equalsIgnoreCase(this.listenKey))) {
                        // TTS speaks NotificationOpenActionHandler.shareText as it currently
                        // stands; this branch does not set it.
                        AppConfig.appContext.startService(new Intent(AppConfig.appContext, TTS.class));
                    } else if (selectedAction.equalsIgnoreCase(this.shareKey)) {
                        StringBuilder out = new StringBuilder();
                        if (data.has("url")) {
                            final String url = data.getString("url");
                            if (url != null && url.length() > 7) {
                                out.append("\nSee More: " + url);
                            }
                        }
                        out.append("\nCheckout Seltera App: " + AppConfig.appContext.getString(R.string.playstore_url));
                        NotificationOpenActionHandler.shareText = out.toString();
                        NotificationOpenActionHandler.shareReady = true;
                    } else if (selectedAction.equalsIgnoreCase(this.viewKey)) {
                        if (data.has("url")) {
                            String url = data.getString("url");
                            if (url != null && url.length() > 7) {
                                openUrl(url);
                            }
                        }
                    } else if (selectedAction.equalsIgnoreCase(this.turnOffAllKey)) {
                        // Only disables notifications through AnalyticsLogger; no activity is
                        // opened.
                        AnalyticsLogger.getInstance().setNotificationEnabled(false);
                    }

                } else {
                    if (data.has("activity")) {
                        final String activityName = data.getString("activity");
                        boolean isFromlock = false;
                        // "content" and "lock" are compared ignoring case, unlike the exact map
                        // lookup used for other names.
                        if (activityName.equalsIgnoreCase("content") || activityName.equalsIgnoreCase("lock")) {
                            isFromlock = true;
                        }
                        if (!(isFromlock)) {
                            if (this.activityClasses != null && this.activityClasses.containsKey
                                    (activityName)) {
                                //get class from activityClasses
                                final Class activityClass = this.activityClasses.get(activityName);
                                if (activityClass != null) {
                                    Intent deeplinkIntent = new Intent(Intent.ACTION_MAIN);
                                    deeplinkIntent.setClass(AppConfig.appContext, activityClass);
                                    deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    deeplinkIntent.putExtra("is_dl", true);
                                    AppConfig.appContext.startActivity(deeplinkIntent);

                                } else {
                                    openSplashActivity();
                                }
                            } else {
                                openSplashActivity();
                            }

                        } else {
                            // Both ids default to -1 and are added only when greater than 0, so
                            // zero or negative ids are dropped; a non-numeric id makes getInt
                            // throw into the catch.
                            int channelId = -1, campaignId = -1;
                            if (data.has("channelid")) {
                                channelId = data.getInt("channelid");
                            }
                            if (data.has("campaignid")) {
                                campaignId = data.getInt("campaignid");
                            }
                            Intent lockIntent = new Intent(AppConfig.appContext, LockScreenActivity.class);
                            // The flag is passed as the int 1, not a boolean.
                            lockIntent.putExtra("isFromlock", 1);
                            if (channelId > 0) {
                                lockIntent.putExtra("dl_channelid", channelId);
                            }
                            if (campaignId > 0) {
                                lockIntent.putExtra("dl_campaignid", campaignId);
                            }
                            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            AppConfig.appContext.startActivity(lockIntent);
                        }
                    } else {
                        //open URL and return
                        if (data.has("url")) {
                            String url = data.getString("url");
                            if (url != null && url.length() > 7) {
                                openUrl(url);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means any failure, including a missing context, ends handling
            // after a stack trace, with no fallback screen.
            t.printStackTrace();
        }
    }

    private void initActivityClasses() {
        // Capacity 4 matches the four entries added below.
        this.activityClasses = new WeakHashMap<>(4);
        this.activityClasses.put("splash", AppLaunchActivity.class);
        this.activityClasses.put("redeem", RedeemCoinsActivity.class);
        this.activityClasses.put("settings", SettingsActivity.class);
        this.activityClasses.put("channels", NewChannelsActivity.class);
    }

    private void openSplashActivity() {
        try {
            // Reads the map filled by initActivityClasses; the launch carries no is_dl extra, and
            // any exception is ignored.
            Class activityClass = this.activityClasses.get("splash");
            if (activityClass != null) {
                Intent deeplinkIntent = new Intent(Intent.ACTION_MAIN);
                deeplinkIntent.setClass(AppConfig.appContext, activityClass);
                deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                AppConfig.appContext.startActivity(deeplinkIntent);
            }
        } catch (Exception e) {
        }
    }

    private void openUrl(final String url) {
        try {
            // Posts to the calling thread's Looper and opens WebActivity 100 ms later, carrying
            // the url and is_dl=true.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent urlIntent = new Intent(AppConfig.appContext, WebActivity.class);
                    urlIntent.putExtra("url", url);
                    urlIntent.putExtra("is_dl", true);
                    urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    AppConfig.appContext.startActivity(urlIntent);
                }
            }, 100);

        } catch (Exception e) {

        }
    }
}
