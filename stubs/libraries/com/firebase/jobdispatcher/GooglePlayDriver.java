/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Google Play services is not rebuilt: this driver starts the job's own {@link JobService} in this
 * app at once, with the job's tag and extras.
 */
public class GooglePlayDriver implements Driver {

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(mContext, job.getService())
                .putExtra(JobService.EXTRA_TAG, job.getTag())
                .putExtra(JobService.EXTRA_EXTRAS, job.getExtras());
        return mContext.startService(intent) != null ? SCHEDULE_RESULT_SUCCESS : SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
    }
}
