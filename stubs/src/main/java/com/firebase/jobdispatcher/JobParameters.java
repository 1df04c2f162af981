package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's JobParameters (not served by any registry): the job handed
 * to JobService.onStartJob/onStopJob. The app reads none of its members. Plain stand-in.
 */
public class JobParameters {
}
