package app.seltera.com.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import app.receiver.UnlockReceiver;
import app.utils.AnalyticsLogger;

/**
 * Runs for both tags of AppJobCreator. Every run (re)registers the run-time receiver for the
 * screen and user-present broadcasts, which the manifest cannot deliver; the immediate run, started
 * by onUnlock, also counts the unlock.
 */
public class UnlockJob extends Job {

    /**
     * The receiver registered at run time; UnlockReceiver unregisters it when do-not-disturb is on.
     */
    public static BroadcastReceiver receiver = null;

    @Override
    protected Result onRunJob(Params params) {
        try {
            // The receiver is registered on the application context, so it stays registered after
            // this run ends.
            Context context = getContext().getApplicationContext();
            // Unregistering first means that repeated runs never leave two receivers registered at
            // once.
            if (receiver != null) {
                try {
                    // unregisterReceiver throws when the receiver is no longer registered; that
                    // case is ignored.
                    context.unregisterReceiver(receiver);
                } catch (Exception e) {
                }
                receiver = null;
            }
            // With do-not-disturb on, no receiver is registered. Screen events then go unseen
            // until a later run finds the flag off.
            if (!AnalyticsLogger.getInstance().getBoolean("isDND", false)) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                receiver = new UnlockReceiver();
                context.registerReceiver(receiver, filter);
            }
            // Only the immediate run counts an unlock, so periodic runs never change the count.
            if ("immediate_job_tag".equals(params.getTag())) {
                AnalyticsLogger.getInstance().incrementUnlockCount();
            }
        } catch (Exception e) {
            return Result.FAILURE;
        }
        return Result.SUCCESS;
    }

    /**
     * Reports a device unlock: the count is kept by the immediate job, off the receiver's thread.
     */
    public static void onUnlock() {
        try {
            new JobRequest.Builder("immediate_job_tag").startNow().build().schedule();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the receiver registered across process restarts; the current schedule is replaced.
     */
    public static void schedulePeriodic() {
        try {
            // MIN_INTERVAL is the shortest period the job library accepts.
            new JobRequest.Builder("periodic_job_tag").setPeriodic(JobRequest.MIN_INTERVAL).setUpdateCurrent(true).build().schedule();
        } catch (Exception e) {
        }
    }
}
