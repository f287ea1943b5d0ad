/*
 * Reacts to screen, boot, package and unlock broadcasts by showing a lock screen activity,
 * starting app scans or notifying UnlockJob. Each call first reads the stored "isDND" flag; when
 * it is set, the receiver unregisters itself and UnlockJob's receiver and stops. Otherwise the
 * work runs only for a logged-in user outside the configured quiet-hours window. Screen events in
 * offline mode first reconcile that mode with the lock screen's task state. The static fields are
 * shared across broadcasts, while pendingLockIntent lives only for one onReceive call.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.seltera.apps.AppScanTask;
import app.seltera.com.jobs.UnlockJob;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UnlockReceiver extends BroadcastReceiver
{
    /**
     * Refreshed from storage on every broadcast before anything else is decided.
     */
    public static boolean isDnd = false;
    public static boolean dndEnabled = false;
    /**
     * Compared against the stored "screen_running_count" on offline-mode screen events, and reset
     * to 0 there together with it.
     */
    public static int screenCount = 0;
    /**
     * Set by a screen event handled in offline mode; the next USER_PRESENT then skips onUnlock
     * once and clears the flag.
     */
    public static boolean userPresentPending = false;

    /**
     * Built per broadcast only when a lock may be shown, and cleared in the finally block so it
     * never carries over into the next broadcast.
     */
    private Intent pendingLockIntent = null;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // AppConfig.appContext is filled here if it is still null, because code below reads the
        // application context from it.
        if(AppConfig.appContext == null)
        {
            if(context != null)
            {
                AppConfig.appContext = context.getApplicationContext();
            }
        }

        isDnd = AnalyticsLogger.getInstance().getBoolean("isDND", false);
        if(!isDnd)
        {
            //not dnd
        }
        else
        {
            //dnd
            try
            {
                // unregisterReceiver throws when this instance was not registered dynamically; the
                // empty catch lets the second unregister still run.
                context.getApplicationContext().unregisterReceiver(this);
            }
            catch(Exception e){}

            try
            {
                if(UnlockJob.receiver != null)
                {
                    context.getApplicationContext().unregisterReceiver(UnlockJob.receiver);
                }
            }
            catch(Exception e){}

            // While DND is on, the broadcast is dropped before any lock or scan logic.
            return;
        }

        try
        {
            // isDndTimeAllowed returns true when the lock screen may be shown now, so a logged-out
            // user or a time inside the quiet window skips everything below.
            if((!isDnd) && (AnalyticsLogger.getInstance().isUserLoggedIn()) && isDndTimeAllowed(context))
            {
                try
                {
                    // On SCREEN_ON the offline flag is refreshed: it stays set only if
                    // LockScreenActivity has a live instance that reports itself running in a
                    // task.
                    if((AppConfig.isOfflineMode) && intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON))
                    {
                        if(LockScreenActivity.instance == null)
                        {
                            AppConfig.isOfflineMode = false;
                        }
                        else
                        {
                            AppConfig.isOfflineMode = LockScreenActivity.instance.isRunningInTask();
                        }
                    }

                    if((AppConfig.isOfflineMode) && (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON) || (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF))))
                    {
                        userPresentPending = true;
                        int screenCountPreference = AnalyticsLogger.getInstance().getInt("screen_running_count", 0);
                        // Example: with screenCount 2 and a stored count of 5, 2 <= 5, so offline
                        // mode ends and the activity reference is dropped; with screenCount 6 the
                        // mode stays on. Either way both counters then go back to 0.
                        if(screenCount <= screenCountPreference)
                        {
                            AppConfig.isOfflineMode = false;
                            LockScreenActivity.instance = null;
                        }

                        //Reset Screen Count
                        screenCount = 0;
                        AnalyticsLogger.getInstance().saveInt("screen_running_count", 0);
                    }
                }
                catch(Exception e)
                {
                    // Any failure while reconciling falls back to normal, non-offline handling.
                    AppConfig.isOfflineMode = false;
                    LockScreenActivity.instance = null;
                }

                // No lock intent is built for SCREEN_ON or while offline, and the later branches
                // start it only when non-null, so in those cases no lock screen opens.
                if((!intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) && (!AppConfig.isOfflineMode))
                {
                    pendingLockIntent = new Intent( context, LockScreenActivity.class );
                    pendingLockIntent.putExtra("lock", 1);
                    pendingLockIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    pendingLockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingLockIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
                }

                // Both the system screen-off action and the app's own screen-off action trigger
                // the lock screen; matching is case-insensitive.
                if
                (
                        intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF) ||
                        intent.getAction().equalsIgnoreCase("app.seltera.com.Screen_OFF")
                )
                {
                    Crashlytics.log(Log.INFO, "lockscreen", "screen_off");
                    //Trigger LockScreen
                    if(pendingLockIntent != null)
                    {
                        // The powerOff extra marks a lock started by screen-off, unlike the one
                        // started at boot.
                        pendingLockIntent.putExtra("powerOff", true);
                        context.startActivity( pendingLockIntent );
                    }

                    //Screen Has been Turned Off, Hence Reset All Stored Download Related VALUES
                    AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", true);
                }
                else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON))
                {
                    Crashlytics.log(Log.INFO, "lockscreen", "screen_on");
                }
                else
                {
                    // At boot the same lock intent is started, without the powerOff extra.
                    if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) && pendingLockIntent != null)
                    {
                        context.startActivity( pendingLockIntent );
                    }
                    else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
                    {
                        // A newly added package triggers a scan only with network access and when
                        // no AppScanTask is already running. The package URI string, or null, is
                        // passed with true as the second argument.
                        if((AnalyticsLogger.getInstance().isNetworkAvailable()) && (!AppScanTask.running))
                        {
                            Uri packageUri = intent.getData();

                            String packageStr = null;
                            if(packageUri != null)
                            {
                                packageStr = packageUri.toString();
                            }

                            AppScanTask task = new AppScanTask(packageStr, true, false, null);

                            // THREAD_POOL_EXECUTOR lets the scan run alongside other AsyncTasks
                            // instead of queuing on the default serial executor.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    }
                    else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
                    {
                        // Removal needs no network check and passes false as the second argument.
                        if(!AppScanTask.running)
                        {
                            Uri packageUri = intent.getData();

                            String packageStr = null;
                            if(packageUri != null)
                            {
                                packageStr = packageUri.toString();
                            }

                            AppScanTask task = new AppScanTask(packageStr, false, false, null);

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    }
                    else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT))
                    {
                        // onUnlock runs only when offline mode is off and no offline screen event
                        // came before this unlock; the pending flag is cleared either way.
                        if((!AppConfig.isOfflineMode) && (!userPresentPending))
                        {
                            onUserPresent();
                        }

                        userPresentPending = false;
                    }
                    else
                    {
                        //Action Has NOT Been Handled
                    }
                }
            }
            else
            {
                //Do Nothing
            }
        }
        catch(Exception e){}
        finally
        {
            pendingLockIntent = null;
        }
    }

    private void onUserPresent()
    {
        UnlockJob.onUnlock();

        return;
    }

    /**
     * Returns true when time-based DND is off or any stored bound is missing (the -1 default).
     * Otherwise it returns the result of isTimeInRange, which is false inside the window.
     */
    private boolean isDndTimeAllowed(Context appContext)
    {
        boolean isDndTime = AnalyticsLogger.getInstance().getBoolean("isTimeDND", false);

        if(isDndTime)
        {
            int fromHour = AnalyticsLogger.getInstance().getInt("fromHour_dnd", -1);
            int fromMinute = AnalyticsLogger.getInstance().getInt("fromMinute_dnd", -1);

            int toHour = AnalyticsLogger.getInstance().getInt("toHour_dnd", -1);
            int toMinute = AnalyticsLogger.getInstance().getInt("toMinute_dnd", -1);

            if((fromHour < 0) || (fromMinute < 0) || (toHour < 0) || (toMinute < 0))
            {
               //Invalid Values Received For DND Time
                isDndTime = true;
            }
            else
            {
                isDndTime = isTimeInRange(fromHour, fromMinute, toHour, toMinute, false);
            }
        }
        else
        {
            //Do Nothing, Continue Execution
            isDndTime = true;
        }

        return isDndTime;
    }

    /**
     * Decides whether the current time lies inside the from-to window and returns false inside it
     * and true outside; isRange inverts that. A to time that is not after the from time is read as
     * a window crossing midnight.
     */
    public boolean isTimeInRange(int fromHour, int fromMinute, int toHour, int toMinute, boolean isRange)
    {
        // Starts as true, so a parse exception allows the lock screen.
        boolean allowLockScreen = true;

        try
        {
            // Formatting and reparsing at minute precision drops seconds and milliseconds, so all
            // three dates compare as whole minutes of the same day.
            SimpleDateFormat mSDF = new SimpleDateFormat("dd/MMMM/yyyy, HH:mm");
            Calendar mCal = Calendar.getInstance();

            Date currentDate = mSDF.parse(mSDF.format(mCal.getTime()));

            // The same Calendar is moved to the from time and then to the to time, keeping today's
            // date.
            mCal.set(Calendar.HOUR_OF_DAY, fromHour);
            mCal.set(Calendar.MINUTE, fromMinute);

            Date fromDate = mSDF.parse(mSDF.format(mCal.getTime()));

            mCal.set(Calendar.HOUR_OF_DAY, toHour);
            mCal.set(Calendar.MINUTE, toMinute);
            Date toDate = mSDF.parse(mSDF.format(mCal.getTime()));

            // Example: for 09:00-17:00 at 12:30 the time lies between the bounds, so the result is
            // false; at 18:00 it is true.
            if (toDate.compareTo(fromDate) > 0)
            {
                if (currentDate.compareTo(fromDate) >= 0 && currentDate.compareTo(toDate) <= 0)
                {
                    allowLockScreen = false;
                }
            }
            else
            {
                // Example: for 22:00-06:00 at 23:15 the time is after the start, so false; at
                // 07:00 it is after the end and before the start, so true. Equal bounds land here
                // and match every time.
                if (currentDate.compareTo(fromDate) >= 0 || currentDate.compareTo(toDate) <= 0)
                {
                    allowLockScreen = false;
                }
            }
        }
        catch(Exception e) {}
        finally {}

        if(isRange)
        {
            return !allowLockScreen;
        }

        return allowLockScreen;
    }
}
