/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Runs the jobs it is started with: {@link #onStartJob(JobParameters)} on the main thread; the
 * service stops once no job runs, either at once or when {@link #jobFinished} is called, from any
 * thread.
 */
public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private int mRunningJobs;
    private int mLastStartId;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            mRunningJobs++;
            boolean moreWork = onStartJob(new JobParameters() {
                @Override
                public String getTag() {
                    return tag;
                }

                @Override
                public Bundle getExtras() {
                    return extras;
                }
            });
            if (!moreWork) mRunningJobs--;
        }
        if (mRunningJobs == 0) stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * needsReschedule is ignored. The library would run the job again later, but this stub never
     * does.
     */
    public final synchronized void jobFinished(JobParameters job, boolean needsReschedule) {
        if (--mRunningJobs == 0) stopSelf(mLastStartId);
    }
}
