/*
 * Maps job tags to jobs for the job library: the immediate and periodic tags both build an
 * UnlockJob, and any other tag yields null.
 */
package app.seltera.com.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "immediate_job_tag":
                return new UnlockJob();
            case "periodic_job_tag":
                return new UnlockJob();
            default:
                return null;
        }
    }
}
