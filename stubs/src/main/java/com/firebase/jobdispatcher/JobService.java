package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's JobService (not served by any registry): a Service that runs
 * onStartJob() when started with ACTION_EXECUTE; a job that is still running when the service is
 * destroyed is stopped through onStopJob(). Plain stand-in; no dispatcher schedules it.
 */
public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    private JobParameters runningJob;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction()) && runningJob == null) {
            JobParameters job = new JobParameters();
            if (onStartJob(job)) {
                runningJob = job; // more work is still going on
            } else {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningJob != null) {
            onStopJob(runningJob);
            runningJob = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // started with ACTION_EXECUTE, never bound
    }
}
