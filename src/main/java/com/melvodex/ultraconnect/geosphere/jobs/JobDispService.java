/*
 * Firebase JobDispatcher job that listens for location provider changes while it runs: onCreate
 * creates one receiver, onStartJob registers it for PROVIDERS_CHANGED_ACTION and onStopJob
 * unregisters it.
 */
package com.melvodex.ultraconnect.geosphere.jobs;

import android.content.IntentFilter;
import android.location.LocationManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.melvodex.ultraconnect.geosphere.receivers.LocationProviderChgReceiver;
import com.melvodex.ultraconnect.utils.Trace;

public class JobDispService extends JobService {
    private final String TAG = JobDispService.class.getSimpleName();

    private LocationProviderChgReceiver locationProviderChgReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Trace.d(TAG, "<<<onCreate: <JobDisp> service created...");


        locationProviderChgReceiver = new LocationProviderChgReceiver();
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        Trace.d(TAG, "<<<onStartJob: <JobDisp> job started...");

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        // Returning true tells the dispatcher the work goes on after this method returns, so the
        // job and the registration stay alive.
        registerReceiver(locationProviderChgReceiver, filter);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Trace.d(TAG, "<<<onStopJob: <JobDisp> job cancelled before completion...");

        unregisterReceiver(locationProviderChgReceiver);

        // Returning true asks the dispatcher to reschedule the job, which registers the listener
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Trace.d(TAG, "<<<onDestroy: <JobDisp> service destroyed...");
    }
}
