/*
 * Keeps the process working through one JobScheduler job that stays active while lockOwners is
 * non-empty. startJob schedules the job under a fixed id, and the job callbacks ask to keep
 * running or to be rescheduled only while owners exist. stopJob clears the owners before it
 * cancels, so neither callback asks to continue.
 */
package ru.pelraro.notify.core.utils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.ConcurrentHashMap;

import lanrabex.session.Logger;

/**
 * A job that keeps running, and so keeps the process awake, while any owner holds the lock.
 * DefaultLockService uses it on API 26 and later.
 */
@RequiresApi(26)
public class VerificationJobService extends JobService {

    private static final String TAG = "VerificationJobService";
    /**
     * A fixed id derived from the class name, so every call schedules, finds and cancels the same
     * single job.
     */
    private static final int JOB_ID = VerificationJobService.class.getName().hashCode();

    /**
     * The owners holding the lock; DefaultLockService adds and removes them.
     */
    public static final ConcurrentHashMap<Object, Object> lockOwners = new ConcurrentHashMap<>();

    /**
     * Schedules the job unless it is already there. False when the job could not be scheduled.
     */
    public static boolean startJob(@NonNull Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        // A pending job with this id means the job was already scheduled; scheduling again under
        // the same id would replace it.
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return true;
        }
        // A zero override deadline lets the job run at once instead of waiting for any constraint.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, VerificationJobService.class))
                .setOverrideDeadline(0)
                .build();
        boolean scheduled = scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
        Logger.logDebugFormat(TAG, "start job: %s", scheduled);
        return scheduled;
    }

    /**
     * Drops every owner and cancels the job. False when there is no job scheduler.
     */
    public static boolean stopJob(@NonNull Context context) {
        // The owners are cleared first, so onStopJob, which is called when cancel stops a running
        // job, returns false and the job is not rescheduled.
        lockOwners.clear();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        scheduler.cancel(JOB_ID);
        Logger.logDebug(TAG, "stop job");
        return true;
    }

    /**
     * The job stays running until stopJob cancels it, unless the owners are already gone.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true keeps the job running as ongoing work. With no owners it returns false,
        // and the job ends at once.
        return !lockOwners.isEmpty();
    }

    /**
     * Stopped by the system while owners still hold the lock, the job is run again later.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return !lockOwners.isEmpty();
    }
}
