/*
 * Platform JobScheduler version of the same listener: schedule() queues a persisted job,
 * onStartJob registers a LocationProviderChgReceiver for location provider changes and onStopJob
 * removes it.
 */
package com.melvodex.ultraconnect.geosphere.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.melvodex.ultraconnect.geosphere.receivers.LocationProviderChgReceiver;
import com.melvodex.ultraconnect.utils.Trace;

public class JobSchService extends JobService {
    private final String TAG = JobSchService.class.getSimpleName();

    private LocationProviderChgReceiver locationProviderChgReceiver;

    /**
     * Schedules this job to run at once and again after reboots. Its id 144 stays apart from
     * GeofenceJobIntentService's 143; scheduling again replaces the job.
     */
    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // setOverrideDeadline(0) lets the job run as soon as possible without waiting for
        // conditions; setPersisted(true) needs the RECEIVE_BOOT_COMPLETED permission, or schedule
        // throws.
        jobScheduler.schedule(new JobInfo.Builder(144, new ComponentName(context, JobSchService.class))
                .setPersisted(true)
                .setOverrideDeadline(0)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Trace.d(TAG, "<<<onCreate: <JobSch> service created...");

        // Created once per service instance so that the same receiver object is registered in
        // onStartJob and unregistered in onStopJob; unregistering an instance that was never
        // registered throws.
        locationProviderChgReceiver = new LocationProviderChgReceiver();
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        Trace.d(TAG, "<<<onStartJob: <JobSch> job started...");

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        registerReceiver(locationProviderChgReceiver, filter);

        // true keeps the job running after this returns, so the receiver stays registered until
        // the system stops the job.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Trace.d(TAG, "<<<onStopJob: <JobSch> job stopped before completion...");

        unregisterReceiver(locationProviderChgReceiver);

        // true asks JobScheduler to reschedule the job after the stop.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Trace.d(TAG, "<<<onDestroy: <JobSch> service destroyed...");
    }
}
