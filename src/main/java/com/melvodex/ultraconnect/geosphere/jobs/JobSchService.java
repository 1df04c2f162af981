package com.melvodex.ultraconnect.geosphere.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.melvodex.ultraconnect.geosphere.receivers.LocationProviderChgReceiver;
import com.melvodex.ultraconnect.utils.Trace;

/**
 * Platform JobScheduler version of JobDispService, with the same receiver lifecycle.
 */
public class JobSchService extends JobService {
    private final String TAG = JobSchService.class.getSimpleName();

    private LocationProviderChgReceiver locationProviderChgReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Trace.d(TAG, "<<<onCreate: <JobSch> service created...");

        locationProviderChgReceiver = new LocationProviderChgReceiver();
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        Trace.d(TAG, "<<<onStartJob: <JobSch> job started...");

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        // Each start registers the receiver again; it is unregistered only in onStopJob.
        registerReceiver(locationProviderChgReceiver, filter);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Trace.d(TAG, "<<<onStopJob: <JobSch> job stopped before completion...");

        unregisterReceiver(locationProviderChgReceiver);

        // Returning true asks the scheduler to reschedule the job after it is stopped.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Trace.d(TAG, "<<<onDestroy: <JobSch> service destroyed...");
    }
}
